/*
 * Keeps one authenticated WebSocket session to a list-sync server and exchanges JSON RPC messages
 * over it in both directions. Pairing first uses a connection code and an RSA key exchange over
 * HTTP (codeAuth); later connects reuse the stored AES key (keyAuth). Every entry point that
 * starts a session goes through connect, which bumps connectId under lock and closes the old
 * socket. openSocket and the listener callbacks then compare against connectId and socket, so late
 * events from superseded attempts change nothing. Outgoing calls wait in pending until
 * handleMessage routes the reply, and abnormal socket ends trigger scheduleReconnect with growing
 * delays.
 */
package com.beans.music.sync

import android.os.Build
import android.util.Base64
import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.store.LocalLibraryStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * LX Sync 客户端
 *
 * - REST 认证：AES-ECB + PKCS7
 * - WebSocket：/socket?i=&t=，超过 1024 字符的消息以 cg_ 前缀 gzip 发送
 * - 同步语义：RPC 接口保持 lx-server 面对 LX Music 的接口形状
 */
object LxSyncClient {
	const val HOST_KEY = "beans.lxsync.host"
	const val ENABLED_KEY = "beans.lxsync.enabled"
	private const val AUTH_KEYS_KEY = "beans.lxsync.authKeys"
	/**
	 * Every auth plaintext starts with this prefix: codeAuth follows it with a newline and further
	 * lines, while keyAuth appends the device name directly with no separator.
	 */
	private const val AUTH_MSG = "lx-music auth::"
	/**
	 * keyAuth accepts a stored key only when the server's /ah reply decrypts with that same key to
	 * exactly this string.
	 */
	internal const val HELLO = "Hello~::^-^::~v4~"
	private const val MSG_CONNECT = "lx-music connect"
	internal const val ID_PREFIX = "OjppZDo6"
	private const val CLOSE_NORMAL = 1000
	/**
	 * onSocketEnd treats this code like CLOSE_NORMAL: no reconnect, and the status tells the user
	 * to toggle sync off and on.
	 */
	private const val CLOSE_FAILED = 4100 // 自定义：同步失败，不重连
	/**
	 * askSyncMode waits at most 115 s for the user, which stays inside this limit.
	 */
	private const val CALL_TIMEOUT_MS = 120_000L

	/**
	 * Generation counter, changed only under lock. Each connect or disconnect increments it, so
	 * delayed work carrying an older id (openSocket, a scheduled reconnect) returns without
	 * effect.
	 */
	internal var connectId = 0
	internal var hostInfo: HostInfo? = null
	internal var keyInfo: KeyInfo? = null
	/**
	 * Volatile because socket callbacks, cleanup and handleCall touch it from different threads.
	 * It is set by list_sync_finished and gates applying remote list actions.
	 */
	@Volatile
	internal var listReady = false
	/**
	 * Reset to 0 by onNetworkAvailable and by the server's "finished" call.
	 */
	internal var netFailures = 0
	internal var netRetryJob: Job? = null
	/**
	 * The single live socket, read and written under lock, with null meaning there is no session.
	 * isCurrent compares against it by identity.
	 */
	internal var socket: WebSocket? = null
	private var watchdogJob: Job? = null

	internal val _status = MutableStateFlow(SyncStatus())
	val status: StateFlow<SyncStatus> = _status.asStateFlow()
	internal val _needCode = MutableStateFlow(false)
	val needCode: StateFlow<Boolean> = _needCode.asStateFlow()

	/**
	 * SupervisorJob keeps one failed child from cancelling the whole scope, and limitedParallelism
	 * caps this client at 4 IO threads.
	 */
	internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(4))
	/**
	 * A read timeout of 0 disables it, so an idle socket is not dropped by OkHttp; silence is
	 * policed instead by the 60-second watchdog.
	 */
	private val wsClient: OkHttpClient = Http.client.newBuilder()
		.readTimeout(0L, TimeUnit.MILLISECONDS)
		.connectTimeout(20L, TimeUnit.SECONDS)
		.build()
	/**
	 * Used only by httpGet for the /ah auth requests.
	 */
	private val httpClient: OkHttpClient = Http.withTimeout(10L)
	/**
	 * Guards connectId, socket, failedNum and the hostInfo/keyInfo snapshot taken in openSocket.
	 */
	internal val lock = Any()
	/**
	 * Maps a command name to its waiting caller. An entry is removed by a reply, by call's finally
	 * block, or failed in bulk by cleanupSession.
	 */
	private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement>>()
	/**
	 * Serialises outgoing onListSyncAction calls, so each action waits for the server's reply
	 * before the next one is sent.
	 */
	internal val listQueue = Mutex()

	val host: String get() = Prefs.string(HOST_KEY).orEmpty()
	val enabled: Boolean get() = Prefs.bool(ENABLED_KEY, false)

	/** 启动时按设置连接（未开启则什么都不做） */
	fun start() {
		// With no signed-in account, sync is switched off in prefs and nothing connects.
		if (AccountManager.account.value == null) {
			if (enabled) Prefs.putBool(ENABLED_KEY, false)
			return
		}
		if (enabled && host.isNotEmpty()) connect(host, null)
	}

	fun reconnect() {
		// Forces sync on, but does nothing when no host has been saved.
		if (host.isEmpty()) return
		Prefs.putBool(ENABLED_KEY, true)
		connect(host, null)
	}

	/** 网络恢复回调：已开启但未连接时补连一次 */
	fun onNetworkAvailable() {
		if (AccountManager.account.value == null) return
		// During a reconnect delay socket is null, so this starts a fresh connect, which cancels
		// that pending retry.
		if (!enabled || host.isEmpty() || status.value.connected || socket != null) return
		netFailures = 0
		connect(host, null)
	}

	fun setEnabled(on: Boolean) {
		Prefs.putBool(ENABLED_KEY, on)
		// Turning sync on with an empty host still calls connect, which then reports the address
		// as invalid through status.
		if (on) connect(host, null) else disconnect()
	}

	/** 保存地址；返回 null 表示成功，否则返回错误文案 */
	fun saveHost(raw: String): String? {
		val url = normalizeHost(raw) ?: return "地址需要以「http://」或「https://」开头！"
		// Saving the same address does nothing, so a live session is not dropped.
		if (url != host) {
			Prefs.putString(HOST_KEY, url)
			if (enabled) connect(url, null)
		}
		return null
	}

	private fun normalizeHost(raw: String): String? {
		val t = raw.trim()
		if (!Regex("^https?://\\S+", RegexOption.IGNORE_CASE).matches(t)) return null
		return t.removeSuffix("/")
	}

	fun connectWithCode(rawHost: String, code: String) {
		// An invalid rawHost leaves the previously stored host in place, and connect then uses
		// that one.
		normalizeHost(rawHost)?.let { Prefs.putString(HOST_KEY, it) }
		Prefs.putBool(ENABLED_KEY, true)
		_needCode.value = false
		connect(host, code)
	}

	fun submitCode(code: String) {
		_needCode.value = false
		connect(host, code)
	}

	fun dismissCode() {
		_needCode.value = false
	}

	fun answerMode(mode: String) {
		// Completing the deferred resumes askSyncMode with the user's choice; clearing the flow
		// hides the request.
		_modeRequest.value?.result?.complete(mode)
		_modeRequest.value = null
	}

	fun disconnect() {
		synchronized(lock) {
			// Incrementing the id makes any openSocket already scheduled for an older attempt a
			// no-op.
			connectId++
			reconnectJob?.cancel()
			netRetryJob?.cancel()
			closeSocketLocked(CLOSE_NORMAL)
			failedNum = 0
		}
		_status.value = SyncStatus(false, "")
	}

	/** 清掉所有已配对密钥（下次连接需要重新输入连接码） */
	fun forgetKeys() {
		// The host and enabled flag stay, so keyAuth will find no key and raise askCode.
		Prefs.remove(AUTH_KEYS_KEY)
	}

	/* ── 内部 ────────────────────────────────────────────────────── */

	/** 解析后的 http / ws 基础地址 */
	internal data class HostInfo(val httpBase: String, val wsBase: String)

	/** 已配对服务器的密钥（serverName 仅用于展示） */
	@Serializable
	data class KeyInfo(val clientId: String, val key: String, val serverName: String = "")

	internal fun parseHost(href: String): HostInfo {
		val secure = href.startsWith("https:", true)
		val body = href.substringAfter("://")
		return HostInfo("${if (secure) "https" else "http"}://$body", "${if (secure) "wss" else "ws"}://$body")
	}

	/* ── 连接 ─────────────────────────────────────────────────────── */

	internal fun connect(rawHost: String, code: String?) {
		val url = normalizeHost(rawHost)
		if (url == null) {
			_status.value = SyncStatus(false, "同步服务地址无效")
			return
		}
		// closeSocketLocked nulls socket before closing it, so the old socket's later onSocketEnd
		// sees a mismatch and schedules no reconnect.
		val id = synchronized(lock) {
			connectId++
			reconnectJob?.cancel()
			closeSocketLocked(CLOSE_NORMAL)
			// Resets the backoff counter so the next failure starts again at the shortest delay.
			failedNum = 0
			connectId
		}
		_status.value = SyncStatus(false, "正在连接…")
		// The attempt runs off the caller's thread and carries id, so it can notice when a newer
		// connect has superseded it.
		scope.launch { connectAttempt(url, code, id) }
	}

	internal suspend fun httpGet(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
		val r = Http.get(url, headers, httpClient)
		return r.code to r.text
	}

	private fun deviceName(): String {
		val mf = Build.MANUFACTURER ?: ""
		val m = Build.MODEL ?: "Unknown"
		// Avoids repeating the maker when the model already starts with it, and capitalises the
		// first letter; for example "acme" plus "X1" gives "Acme X1".
		val name = if (m.startsWith(mf, true)) m else "$mf $m"
		val cap = name.replaceFirstChar { it.uppercase(Locale.ROOT) }
		return "DemoMusic $cap"
	}

	/** 连接码认证（首次配对），返回并持久化密钥 */
	internal suspend fun codeAuth(info: HostInfo, serverId: String, code: String): KeyInfo {
		// data = MD5(code).slice(0,16) 的 ASCII base64 → 16 字节 AES 密钥
		val codeKey = md5Hex(code).substring(0, 16)
		// The 16 hex characters are used as ASCII bytes, giving a 16-byte AES-128 key. It is
		// base64-encoded because aesEncrypt expects base64 keys.
		val data = Base64.encodeToString(codeKey.toByteArray(Charsets.US_ASCII), Base64.NO_WRAP)
		// A fresh RSA pair is made for each pairing; the server encrypts its reply to the public
		// half, and only this private key can decrypt it.
		val gen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
		val pair = gen.generateKeyPair()
		val publicKey = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP) // X.509 SPKI
		val message = "$AUTH_MSG\n$publicKey\n${deviceName()}\nlx_music_mobile"
		val encrypted = aesEncrypt(message, data)

		val (status, res) = httpGet("${info.httpBase}/ah", mapOf("m" to encrypted))
		// A blocked IP raises no code prompt (askCode false); a wrong code or a non-200 status
		// asks for the code again.
		if (res == "Blocked IP") throw SyncException("当前设备的 IP 已被服务端封禁！", false)
		if (res == "Auth failed" || status != 200) throw SyncException("连接码无效", true)
		// RSA_PKCS1_OAEP_PADDING（SHA-1）
		val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
		cipher.init(
			Cipher.DECRYPT_MODE, pair.private,
			javax.crypto.spec.OAEPParameterSpec(
				"SHA-1", "MGF1", java.security.spec.MGF1ParameterSpec.SHA1,
				javax.crypto.spec.PSource.PSpecified.DEFAULT,
			),
		)
		// Bad base64 or a failed decryption throws a plain exception rather than a SyncException.
		val plain = String(cipher.doFinal(Base64.decode(res, 0)), Charsets.UTF_8)
		val obj = LxMusicInfo.json.parseToJsonElement(plain).jsonObject
		val clientId = obj.str("clientId") ?: throw SyncException("认证返回数据无效", false)
		val key = obj.str("key") ?: throw SyncException("认证返回数据无效", false)
		val keyInfo = KeyInfo(clientId, key, obj.str("serverName") ?: "")

		// An unreadable stored map is treated as empty, so a corrupted pref is overwritten instead
		// of failing the pairing.
		val map = Prefs.string(AUTH_KEYS_KEY)?.let {
			runCatching {
				Prefs.json.decodeFromString(MapSerializer(String.serializer(), KeyInfo.serializer()), it)
			}.getOrNull()
		}.orEmpty().toMutableMap()
		// Keys are stored per serverId; pairing again with the same server replaces its old key.
		map[serverId] = keyInfo
		Prefs.putString(
			AUTH_KEYS_KEY,
			Prefs.json.encodeToString(MapSerializer(String.serializer(), KeyInfo.serializer()), map),
		)
		return keyInfo
	}

	/** 密钥认证（免输码直连）：密钥失效抛 SyncException(askCode=true) */
	internal suspend fun keyAuth(info: HostInfo, serverId: String): KeyInfo {
		val map = Prefs.string(AUTH_KEYS_KEY)?.let {
			runCatching {
				Prefs.json.decodeFromString(MapSerializer(String.serializer(), KeyInfo.serializer()), it)
			}.getOrNull()
		}.orEmpty()
		val keyInfo = map[serverId] ?: throw SyncException("首次连接需要输入连接码", true)

		val message = aesEncrypt("$AUTH_MSG${deviceName()}", keyInfo.key)
		val (status, res) = httpGet("${info.httpBase}/ah", mapOf("i" to keyInfo.clientId, "m" to message))
		if (res == "Blocked IP") throw SyncException("当前设备的 IP 已被服务端封禁！", false)
		// Any non-200 status, undecryptable body or mismatching text is treated as a stale key and
		// asks for a new code.
		if (status != 200 || runCatching { aesDecrypt(res, keyInfo.key) }.getOrNull() != HELLO) {
			throw SyncException("连接码已失效，请重新输入", true)
		}
		return keyInfo
	}

	internal fun openSocket(id: Int) {
		// Checks the id and snapshots host and key in one locked step, so a concurrent connect
		// cannot mix data from two attempts.
		val (info, keyInfo) = synchronized(lock) {
			if (id != connectId) return
			val i = hostInfo
			val k = keyInfo
			if (i == null || k == null) return
			i to k
		}
		// The token is the connect message AES-encrypted with the stored key, then URL-encoded
		// because base64 may contain +, / and =.
		val t = enc(aesEncrypt(MSG_CONNECT, keyInfo.key))
		val wsUrl = "${info.wsBase}/socket?i=${enc(keyInfo.clientId)}&t=$t"

		listReady = false
		val req = Request.Builder().url(wsUrl).build()
		val ws = wsClient.newWebSocket(req, object : WebSocketListener() {
			override fun onOpen(webSocket: WebSocket, response: Response) {
				// Every callback first checks isCurrent, so events from a replaced socket never
				// touch session state.
				if (isCurrent(webSocket)) resetWatchdog(webSocket)
			}

			override fun onMessage(webSocket: WebSocket, text: String) {
				if (!isCurrent(webSocket)) return
				resetWatchdog(webSocket)
				val msg = runCatching {
					// A "cg_" prefix marks a base64 gzip body. Frames that fail to decode or parse
					// are dropped silently, after the watchdog has already been reset.
					val raw = if (text.startsWith("cg_")) gunzip(text.substring(3)) else text
					LxMusicInfo.json.parseToJsonElement(raw).jsonObject
				}.getOrNull() ?: return
				handleMessage(webSocket, msg)
			}

			override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
				// Echoes the peer's close code to finish the close handshake; onClosed then
				// receives the final code.
				webSocket.close(code, null)
			}

			override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
				onSocketEnd(webSocket, code)
			}

			override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
				// Failures are mapped to 1006, the WebSocket abnormal-closure code, which leads to
				// a reconnect while sync is enabled.
				onSocketEnd(webSocket, 1006)
			}
		})
		// The socket is published only after newWebSocket returns; if a newer connect ran in the
		// meantime, this socket is cancelled instead.
		val current = synchronized(lock) {
			if (id != connectId) false else {
				socket = ws
				true
			}
		}
		if (!current) ws.cancel()
	}

	internal fun isCurrent(ws: WebSocket) = synchronized(lock) { socket === ws }

	internal fun onSocketEnd(ws: WebSocket, code: Int) {
		val shouldReconnect = synchronized(lock) {
			// Sockets that were already replaced or closed through closeSocketLocked end here
			// without effect.
			if (socket !== ws) return
			socket = null
			code != CLOSE_NORMAL && code != CLOSE_FAILED && enabled
		}
		cleanupSession()
		if (shouldReconnect) scheduleReconnect()
		else _status.value = SyncStatus(false, if (code == CLOSE_FAILED) "同步失败，请重新开关同步" else "已断开")
	}

	private fun cleanupSession() {
		listReady = false
		LocalLibraryStore.actionListener = null
		// Closing the outbox ends the drain loop started in onListReady.
		outbox?.close()
		outbox = null
		watchdogJob?.cancel()
		// Callers still waiting fail with "destroy", the same message call throws when there is no
		// socket.
		pending.values.forEach { it.completeExceptionally(Exception("destroy")) }
		pending.clear()
		// A pending mode request is answered with "cancel", which makes askSyncMode throw.
		_modeRequest.value?.result?.complete("cancel")
		_modeRequest.value = null
	}

	/**
	 * Must be called with lock held.
	 */
	private fun closeSocketLocked(code: Int) {
		val ws = socket ?: return
		socket = null
		ws.close(code, null)
		cleanupSession()
	}

	private var failedNum = 0
	private var reconnectJob: Job? = null

	private fun scheduleReconnect() {
		val id: Int
		val delayMs: Long
		synchronized(lock) {
			id = connectId
			// The delay is 2000 + (failedNum / 2) * 3000 ms, capped at 30000: failedNum 1 gives 2
			// s, 2 gives 5 s, 4 gives 8 s, and 20 would give 32 s, which is capped to 30 s.
			failedNum++
			delayMs = minOf(2000L + (failedNum / 2) * 3000L, 30_000L) // 2s, 5s, 5s, 8s, 8s, …，最多 30s
		}
		_status.value = SyncStatus(false, "正在重连…（$failedNum）")
		// If a connect or disconnect happens during the delay, openSocket sees a different
		// connectId and returns.
		reconnectJob = scope.launch {
			delay(delayMs)
			// Reuses hostInfo and keyInfo from the earlier auth, so no HTTP re-authentication
			// takes place.
			openSocket(id)
		}
	}

	/* ── 心跳看门狗 ───────────────────────────────────────────────── */

	internal fun resetWatchdog(ws: WebSocket) {
		// Each open and each received frame restarts the timer. After 60 s of silence the socket
		// is cancelled, and onFailure then ends it with 1006, which can lead to a reconnect.
		watchdogJob?.cancel()
		watchdogJob = scope.launch {
			delay(60_000L)
			if (isCurrent(ws)) ws.cancel()
		}
	}

	/* ── 消息封装：超过 1024 字符时 gzip ─────────────────────────────── */

	internal fun send(ws: WebSocket, obj: JsonObject) {
		var s = obj.toString()
		// The length is counted in characters: a 1025-character JSON string is sent as "cg_" plus
		// base64 gzip.
		if (s.length > 1024) s = "cg_" + gzip(s)
		ws.send(s)
	}

	/* ── 消息分发 ────────────────────────────────────────────────────── */

	internal fun handleMessage(ws: WebSocket, msg: JsonObject) {
		// The name pairs a request with its reply; frames without one are dropped.
		val cmdId = msg.str("name") ?: return
		val path = (msg["path"] as? JsonArray)
		// A non-empty path means the server is calling this client, with the method name as its
		// last element.
		if (path != null && path.isNotEmpty()) {
			// server 回调请求
			val action = (path.last() as? JsonPrimitive)?.content ?: return
			val args = msg["data"] as? JsonArray ?: JsonArray(emptyList())
			// Handled on scope so the listener thread is not blocked. Errors go back to the server
			// as an "error" field, and the reply is skipped if the socket was replaced meanwhile.
			scope.launch {
				val reply = try {
					val data = handleCall(action, args)
					buildJsonObject {
						put("name", cmdId)
						put("data", data ?: JsonNull)
					}
				} catch (e: Exception) {
					buildJsonObject {
						put("name", cmdId)
						put("error", e.message ?: e.toString())
					}
				}
				if (isCurrent(ws)) send(ws, reply)
			}
		} else {
			// 本端发出的 RPC 的回应
			val d = pending.remove(cmdId) ?: return
			// Replies with no waiting entry, such as late ones after a timeout, are ignored; an
			// "error" string fails the deferred.
			msg.str("error")?.let { d.completeExceptionally(Exception(it)) } ?: d.complete(msg["data"] ?: JsonNull)
		}
	}

	/** 调用服务端方法，超时 CALL_TIMEOUT_MS */
	internal suspend fun call(fn: String, args: Array<JsonElement>): JsonElement? {
		val s = synchronized(lock) { socket } ?: throw Exception("destroy")
		// A random 10-digit suffix, for example "onListSyncAction__4821937765", lets the reply
		// find this caller.
		val cmdId = fn + "__" + Random.Default.nextLong(1_000_000_000L, 9_999_999_999L)
		val d = CompletableDeferred<JsonElement>()
		// Registered before sending, so even a very fast reply finds its entry.
		pending[cmdId] = d
		send(s, buildJsonObject {
			put("name", cmdId)
			put("path", JsonArray(listOf(JsonPrimitive(fn))))
			put("data", JsonArray(args.toList()))
		})
		return try {
			// A timeout throws to the caller; finally removes the entry on every outcome.
			withTimeout(CALL_TIMEOUT_MS) { awaitCallResult(d) }
		} finally {
			pending.remove(cmdId)
		}
	}

	/** 处理 server 回调请求 */
	internal suspend fun handleCall(fn: String, args: JsonArray): JsonElement? = when (fn) {
		"list_sync_get_sync_mode" -> JsonPrimitive(askSyncMode())

		"getEnabledFeatures" -> {
			// list=1 时声明支持列表同步（skipSnapshot=false）
			val capabilities = args.getOrNull(1) as? JsonObject
			// Only "list" equal to 1 in the second argument yields
			// {"list":{"skipSnapshot":false}}; otherwise an empty object is returned.
			val listCapability = capabilities?.get("list") as? JsonPrimitive
			buildJsonObject {
				if (listCapability?.intOrNull == 1) put("list", buildJsonObject { put("skipSnapshot", false) })
			}
		}

		"finished" -> {
			// The server's "finished" call marks the session as working, so both failure counters
			// reset and the status shows connected.
			synchronized(lock) { failedNum = 0 }
			netFailures = 0
			_status.value = SyncStatus(true, "已连接")
			ToastCenter.show("歌单同步已连接")
			null
		}

		"list_sync_finished" -> { onListReady(); null }

		"onListSyncAction" -> {
			// Actions that arrive before list_sync_finished are dropped.
			if (listReady) (args.getOrNull(0) as? JsonObject)?.let { LocalLibraryStore.applyRemoteAction(it) }
			null
		}
		"list_sync_get_list_data" -> LocalLibraryStore.listData()
		"list_sync_set_list_data" -> {
			(args.getOrNull(0) as? JsonObject)?.let { LocalLibraryStore.overwriteFromRemote(it) }
			null
		}
		"list_sync_get_md5" -> JsonPrimitive(md5Hex(LocalLibraryStore.listData().toString()))

		else -> throw Exception("$fn is not defined")
	}

	/* ── 弹窗联动（已登录账号时自动选择合并）──────────── */

	class ModeRequest(val serverName: String, val result: CompletableDeferred<String>)

	/**
	 * Non-null while a mode choice waits for the UI, which answers through answerMode.
	 */
	private val _modeRequest = MutableStateFlow<ModeRequest?>(null)
	val modeRequest: StateFlow<ModeRequest?> = _modeRequest.asStateFlow()

	/* ── list 同步 ────────────────────── */

	private var outbox: kotlinx.coroutines.channels.Channel<JsonObject>? = null

	private suspend fun askSyncMode(): String {
		// With a signed-in account, merge is chosen without asking the user.
		if (AccountManager.account.value != null) {
			BeansLogger.log("首次同步：账号模式自动选择「远程列表 合并 本机列表」", LogLevel.INFO)
			return "merge_remote_local"
		}
		val request = ModeRequest(keyInfo?.serverName.orEmpty(), CompletableDeferred())
		_modeRequest.value = request
		// A timeout or any other failure counts as "cancel", which throws so that the server
		// receives an error reply.
		val mode = runCatching { withTimeout(115_000) { awaitSyncMode(request) } }.getOrDefault("cancel")
		// Cleared only if it is still this request, so a newer one is not wiped out.
		if (_modeRequest.value === request) _modeRequest.value = null
		if (mode == "cancel") throw Exception("cancel")
		return mode
	}

	private fun onListReady() {
		listReady = true
		// Unlimited capacity means trySend from the library listener never fails for lack of room.
		val outbox = kotlinx.coroutines.channels.Channel<JsonObject>(kotlinx.coroutines.channels.Channel.UNLIMITED)
		this.outbox?.close()
		this.outbox = outbox
		LocalLibraryStore.actionListener = { action -> outbox.trySend(action) }
		scope.launch {
			for (action in outbox) {
				listQueue.withLock {
					// A failed send is swallowed: that action is lost, but the loop carries on
					// with the next one.
					runCatching { call("onListSyncAction", arrayOf<JsonElement>(action)) }
				}
			}
		}
	}

	/* ── 工具 ────────────────────────────────────────────────────────────── */

	private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

	/**
	 * Lowercase hex with two digits per byte; the input is encoded as UTF-8.
	 */
	fun md5Hex(s: String): String = MessageDigest.getInstance("MD5")
		.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

	/**
	 * The decoded key length selects the AES size, for example 16 bytes for AES-128; ECB with
	 * PKCS5Padding here pads 16-byte blocks.
	 */
	fun aesEncrypt(text: String, b64Key: String): String {
		val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
		c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.decode(b64Key, Base64.DEFAULT), "AES"))
		return Base64.encodeToString(c.doFinal(text.toByteArray()), Base64.NO_WRAP)
	}

	fun aesDecrypt(b64: String, b64Key: String): String {
		val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
		c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.decode(b64Key, Base64.DEFAULT), "AES"))
		return String(c.doFinal(Base64.decode(b64, Base64.DEFAULT)))
	}

	/**
	 * Encoded as base64 without line breaks so the result fits in a single text frame.
	 */
	private fun gzip(s: String): String = ByteArrayOutputStream().let { bos ->
		GZIPOutputStream(bos).use { it.write(s.toByteArray()) }
		Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
	}

	internal fun gunzip(b64: String): String =
		GZIPInputStream(ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT))).use { it.readBytes().toString(Charsets.UTF_8) }

	/**
	 * askCode tells the caller whether to prompt the user for a connection code.
	 */
	internal class SyncException(message: String, val askCode: Boolean = false) : Exception(message)

	data class SyncStatus(val connected: Boolean = false, val message: String = "")
}
