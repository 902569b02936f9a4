// Stand-in for an LX Music sync server (`beans.lxsync.host`): the server side of the protocol that
// sync.LxSyncClient speaks (v4): GET /hello, /id and /ah (code pairing with AES-ECB + RSA-OAEP, key
// auth), the WebSocket /socket?i=&t= with its JSON calls, the list sync on connect and list actions
// both ways. Its own small server on a loopback port (the JDK HttpServer has no WebSocket); it keeps
// the lists it is sent.
package com.beans.music.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Keeps client keys, list data and connections in this one object in memory only, so reset() or a
 * new process forgets every paired client, unlike an LX Music sync server, which keeps its paired
 * clients across restarts; every client shares one set of lists and the one connection code.
 */
object LxSyncStub {
    private const val HELLO = "Hello~::^-^::~v4~"
    private const val ID_PREFIX = "OjppZDo6"
    private const val AUTH_MSG = "lx-music auth::"
    private const val MSG_CONNECT = "lx-music connect"
    private const val CLOSE_FAILED = 4100
    const val SERVER_NAME = "本机同步服务"

    /** The connection code this server accepts for pairing (set by the test or the start command). */
    @Volatile
    var code: String? = null

    private val serverId = UUID.randomUUID().toString().replace("-", "")
    private val keys = ConcurrentHashMap<String, String>() // clientId → AES key (base64)
    private val synced = ConcurrentHashMap.newKeySet<String>() // clients whose lists were synced once
    private val sessions = CopyOnWriteArrayList<Session>()
    private var lists = Lists()
    private var server: ServerSocket? = null
    private val random = SecureRandom()

    lateinit var base: String
        private set

    @Synchronized
    fun start(): String {
        server?.let { return base }
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        base = "http://127.0.0.1:${s.localPort}"
        thread("lx-sync-accept") {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: continue
                thread("lx-sync-conn") { runCatching { serve(c) }; runCatching { c.close() } }
            }
        }
        return base
    }

    /** Forgets paired clients and lists and drops every connection. */
    fun reset() {
        sessions.forEach { it.close(1000) }
        keys.clear()
        synced.clear()
        synchronized(this) { lists = Lists() }
    }

    /** The lists as this server keeps them (defaultList / loveList / userList). */
    @Synchronized
    fun listData(): JsonObject = lists.toJson()

    /** Paired clients (each code pairing adds one; a key login does not). */
    val pairedClients: Int get() = keys.size

    /** A list action from another device: kept, then sent to every connected client. */
    fun pushAction(action: JsonObject) {
        synchronized(this) { lists.apply(action) }
        sessions.forEach { it.notify(action) }
    }

    // ── HTTP ──

    private fun serve(c: Socket) {
        val input = c.getInputStream().buffered()
        val requestLine = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val l = readLine(input) ?: return
            if (l.isEmpty()) break
            headers[l.substringBefore(':').trim().lowercase()] = l.substringAfter(':').trim()
        }
        val target = requestLine.split(' ').getOrElse(1) { "/" }
        val path = target.substringBefore('?')
        val query = StubServer.parseQuery(target.substringAfter('?', ""))
        val out = c.getOutputStream()
        when (path) {
            "/hello" -> respond(out, 200, HELLO)
            "/id" -> respond(out, 200, ID_PREFIX + serverId)
            "/ah" -> {
                val reply = runCatching { auth(headers["i"], headers["m"].orEmpty()) }.getOrNull()
                if (reply == null) respond(out, 401, "Auth failed") else respond(out, 200, reply)
            }
            "/socket" -> {
                val clientId = query["i"].orEmpty()
                val key = keys[clientId]
                // Only the stored key for i, the t token and the upgrade header are checked;
                // Sec-WebSocket-Version and Connection, which a server following RFC 6455 must
                // check, are not looked at.
                val ok = key != null && runCatching { aesDecrypt(query["t"].orEmpty(), key) }.getOrNull() == MSG_CONNECT
                if (!ok || !headers["upgrade"].equals("websocket", true)) return respond(out, 401, "Unauthorized")
                val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                    "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
                out.flush()
                Session(c, input, out, clientId).run()
            }
            else -> respond(out, 404, "Not Found")
        }
    }

    /** Pairing with the code (m only) or login with the stored key (i and m); null: refused. */
    private fun auth(clientId: String?, m: String): String? {
        if (clientId != null) {
            val key = keys[clientId] ?: return null
            if (!aesDecrypt(m, key).startsWith(AUTH_MSG)) return null
            return aesEncrypt(HELLO, key)
        }
        val code = code ?: return null
        val codeKey = Base64.getEncoder().encodeToString(md5Hex(code).substring(0, 16).toByteArray(Charsets.US_ASCII))
        val lines = aesDecrypt(m, codeKey).split('\n')
        // Only the first two lines of the decrypted message are read, the auth text and the public
        // key; any further lines the client sends are ignored.
        if (lines.size < 2 || lines[0] != AUTH_MSG) return null
        val newId = UUID.randomUUID().toString().replace("-", "")
        val newKey = Base64.getEncoder().encodeToString(ByteArray(16).also { random.nextBytes(it) })
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(lines[1])))
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        val body = buildJsonObject { put("clientId", newId); put("key", newKey); put("serverName", SERVER_NAME) }
        keys[newId] = newKey
        return Base64.getEncoder().encodeToString(rsa.doFinal(body.toString().toByteArray()))
    }

    // ── WebSocket session: JSON calls both ways ──

    private class Session(val socket: Socket, val input: InputStream, val out: OutputStream, val clientId: String) {
        private val pending = ConcurrentHashMap<String, CompletableFuture<JsonElement>>()
        private val seq = AtomicLong()
        @Volatile private var open = true

        fun run() {
            sessions += this
            thread("lx-sync-session") { runCatching { greet() }.onFailure { close(CLOSE_FAILED) } }
            try {
                val text = ByteArrayOutputStream()
                while (open) {
                    val b0 = input.read()
                    if (b0 < 0) break
                    val payload = readPayload(input)
                    // Pong frames and unknown opcodes are skipped without a word, where RFC 6455
                    // has a server fail the connection on an unknown opcode; a continuation frame
                    // is also appended when no message was started.
                    when (b0 and 0x0f) {
                        0x0, 0x1 -> {
                            text.write(payload)
                            if (b0 and 0x80 != 0) { onText(text.toString("UTF-8")); text.reset() }
                        }
                        0x8 -> { close(1000); break }
                        0x9 -> write(0xA, payload)
                    }
                }
            } catch (_: Exception) {
            } finally {
                end()
            }
        }

        /** What the server does on connect: features, list sync, finished; then a heartbeat. */
        private fun greet() {
            val features = call("getEnabledFeatures", JsonPrimitive("server"), buildJsonObject { put("list", 1) })
            if ((features as? JsonObject)?.get("list") is JsonObject) syncList()
            call("finished")
            while (open) {
                Thread.sleep(30_000)
                if (open) write(0x1, "ping".toByteArray())
            }
        }

        private fun syncList() {
            val md5 = (call("list_sync_get_md5") as? JsonPrimitive)?.contentOrNull
            val first = clientId !in synced
            if (first || md5 != md5Hex(listData().toString())) {
                val local = Lists.from(call("list_sync_get_list_data") as? JsonObject)
                // The first sync asks the client how; later ones merge (the server's lists first).
                val mode = if (first) (call("list_sync_get_sync_mode") as? JsonPrimitive)?.contentOrNull else "merge_remote_local"
                val result = synchronized(LxSyncStub) {
                    val remote = lists
                    when (mode) {
                        "merge_local_remote" -> Lists.combine(local, remote, mergeSongs = true)
                        "merge_remote_local" -> Lists.combine(remote, local, mergeSongs = true)
                        "overwrite_local_remote" -> Lists.combine(local, remote, mergeSongs = false)
                        "overwrite_remote_local" -> Lists.combine(remote, local, mergeSongs = false)
                        "overwrite_local_remote_full" -> local
                        "overwrite_remote_local_full" -> remote
                        "none" -> return
                        else -> throw IllegalStateException("sync mode $mode")
                    }.also { lists = it }
                }
                val data = result.toJson()
                call("list_sync_set_list_data", data)
                sessions.filter { it !== this }.forEach {
                    it.notify(buildJsonObject { put("action", "list_data_overwrite"); put("data", data) })
                }
            }
            synced += clientId
            call("list_sync_finished")
        }

        fun call(fn: String, vararg args: JsonElement): JsonElement {
            val name = "${fn}__${seq.incrementAndGet()}"
            val f = CompletableFuture<JsonElement>()
            pending[name] = f
            send(buildJsonObject {
                put("name", name)
                put("path", JsonArray(listOf(JsonPrimitive(fn))))
                put("data", JsonArray(args.toList()))
            })
            return try { f.get(130, TimeUnit.SECONDS) } finally { pending.remove(name) }
        }

        /** Sends a list action to this client without waiting for its answer. */
        fun notify(action: JsonObject) {
            runCatching {
                send(buildJsonObject {
                    put("name", "onListSyncAction__${seq.incrementAndGet()}")
                    put("path", JsonArray(listOf(JsonPrimitive("onListSyncAction"))))
                    put("data", JsonArray(listOf(action)))
                })
            }
        }

        private fun onText(raw: String) {
            val msg = runCatching {
                Json.parseToJsonElement(if (raw.startsWith("cg_")) gunzip(raw.substring(3)) else raw).jsonObject
            }.getOrNull() ?: return
            val name = (msg["name"] as? JsonPrimitive)?.contentOrNull ?: return
            val path = msg["path"] as? JsonArray
            if (path.isNullOrEmpty()) {
                val f = pending.remove(name) ?: return
                val error = (msg["error"] as? JsonPrimitive)?.contentOrNull
                if (error != null) f.completeExceptionally(Exception(error)) else f.complete(msg["data"] ?: JsonNull)
                return
            }
            val fn = (path.last() as? JsonPrimitive)?.contentOrNull
            val reply = try {
                require(fn == "onListSyncAction") { "$fn is not defined" }
                val action = (msg["data"] as? JsonArray)?.getOrNull(0) as? JsonObject ?: error("no action")
                synchronized(LxSyncStub) { lists.apply(action) }
                sessions.filter { it !== this }.forEach { it.notify(action) }
                buildJsonObject { put("name", name); put("data", JsonNull) }
            } catch (e: Exception) {
                buildJsonObject { put("name", name); put("error", e.message ?: e.toString()) }
            }
            send(reply)
        }

        private fun send(o: JsonObject) {
            var s = o.toString()
            if (s.length > 1024) s = "cg_" + gzip(s)
            write(0x1, s.toByteArray())
        }

        private fun write(opcode: Int, payload: ByteArray) {
            val f = ByteArrayOutputStream()
            f.write(0x80 or opcode)
            val n = payload.size
            when {
                n < 126 -> f.write(n)
                n < 65536 -> { f.write(126); f.write(n shr 8); f.write(n and 0xff) }
                else -> { f.write(127); for (i in 7 downTo 0) f.write(((n.toLong() shr (8 * i)) and 0xff).toInt()) }
            }
            f.write(payload)
            synchronized(out) { out.write(f.toByteArray()); out.flush() }
        }

        fun close(code: Int) {
            if (!open) return
            open = false
            runCatching { write(0x8, byteArrayOf((code shr 8).toByte(), (code and 0xff).toByte())) }
            end()
        }

        private fun end() {
            open = false
            sessions -= this
            pending.values.forEach { it.completeExceptionally(Exception("closed")) }
            runCatching { socket.close() }
        }
    }

    // ── Lists as the server keeps them ──

    private class UserList(var info: JsonObject, val songs: MutableList<JsonObject>)

    private class Lists(
        val default: MutableList<JsonObject> = mutableListOf(),
        val love: MutableList<JsonObject> = mutableListOf(),
        val user: MutableList<UserList> = mutableListOf(),
    ) {
        fun toJson() = buildJsonObject {
            put("defaultList", JsonArray(default))
            put("loveList", JsonArray(love))
            put("userList", JsonArray(user.map { JsonObject(it.info + ("list" to JsonArray(it.songs))) }))
        }

        private fun songs(listId: String?): MutableList<JsonObject>? = when (listId) {
            "default" -> default
            "love" -> love
            else -> user.firstOrNull { it.info.s("id") == listId }?.songs
        }

        /** Applies one list action of the kinds LX clients send. */
        fun apply(action: JsonObject) {
            val d = action["data"]
            when (action.s("action")) {
                "list_data_overwrite" -> from(d as? JsonObject).let {
                    default.replace(it.default); love.replace(it.love); user.clear(); user += it.user
                }
                "list_create" -> {
                    d as JsonObject
                    var at = (d["position"] as? JsonPrimitive)?.intOrNull ?: -1
                    objects(d["listInfos"]).filter { i -> user.none { it.info.s("id") == i.s("id") } }.forEach {
                        val l = UserList(it, mutableListOf())
                        if (at in 0..user.size) user.add(at++, l) else user += l
                    }
                }
                "list_remove" -> {
                    val ids = strings(d)
                    user.removeAll { it.info.s("id") in ids }
                }
                "list_update" -> objects(d).forEach { i -> user.firstOrNull { it.info.s("id") == i.s("id") }?.info = i }
                "list_update_position" -> {
                    d as JsonObject
                    val ids = strings(d["ids"])
                    val moved = ids.mapNotNull { id -> user.firstOrNull { it.info.s("id") == id } }
                    user.removeAll(moved)
                    user.addAll(((d["position"] as? JsonPrimitive)?.intOrNull ?: 0).coerceIn(0, user.size), moved)
                }
                "list_music_add" -> {
                    d as JsonObject
                    val list = songs(d.s("id")) ?: return
                    val add = objects(d["musicInfos"]).filter { m -> list.none { it.s("id") == m.s("id") } }
                    if (d.s("addMusicLocationType") == "bottom") list.addAll(add) else list.addAll(0, add)
                }
                "list_music_remove" -> {
                    d as JsonObject
                    val ids = strings(d["ids"])
                    songs(d.s("listId"))?.removeAll { it.s("id") in ids }
                }
                "list_music_overwrite" -> {
                    d as JsonObject
                    songs(d.s("listId"))?.replace(objects(d["musicInfos"]))
                }
                "list_music_update_position" -> {
                    d as JsonObject
                    val list = songs(d.s("listId")) ?: return
                    val ids = strings(d["ids"])
                    val moved = ids.mapNotNull { id -> list.firstOrNull { it.s("id") == id } }
                    list.removeAll(moved)
                    list.addAll(((d["position"] as? JsonPrimitive)?.intOrNull ?: 0).coerceIn(0, list.size), moved)
                }
                else -> error("unknown list action ${action.s("action")}")
            }
        }

        companion object {
            fun from(o: JsonObject?) = Lists(
                objects(o?.get("defaultList")).toMutableList(),
                objects(o?.get("loveList")).toMutableList(),
                objects(o?.get("userList")).map { u ->
                    UserList(JsonObject(u - "list"), objects(u["list"]).toMutableList())
                }.toMutableList(),
            )

            /** [base]'s lists first, then what only [other] has; songs of same-id lists merged or not. */
            fun combine(base: Lists, other: Lists, mergeSongs: Boolean): Lists {
                fun merge(a: List<JsonObject>, b: List<JsonObject>?) =
                    (if (mergeSongs && b != null) a + b.filter { s -> a.none { it.s("id") == s.s("id") } } else a).toMutableList()
                val user = base.user.map { u ->
                    UserList(u.info, merge(u.songs, other.user.firstOrNull { it.info.s("id") == u.info.s("id") }?.songs))
                } + other.user.filter { o -> base.user.none { it.info.s("id") == o.info.s("id") } }
                return Lists(merge(base.default, other.default), merge(base.love, other.love), user.toMutableList())
            }
        }
    }

    // ── helpers ──

    private fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun objects(e: JsonElement?) = (e as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

    private fun strings(e: JsonElement?) = (e as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty().toSet()

    private fun <T> MutableList<T>.replace(items: List<T>) { clear(); addAll(items) }

    private fun thread(name: String, body: () -> Unit) =
        Thread(body, name).apply { isDaemon = true; start() }

    private fun readLine(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString("ISO-8859-1")
            if (c == '\n'.code) return b.toString("ISO-8859-1").trimEnd('\r')
            b.write(c)
        }
    }

    private fun respond(out: OutputStream, code: Int, body: String) {
        val bytes = body.toByteArray()
        out.write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: text/plain; charset=utf-8\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(bytes)
        out.flush()
    }

    /** Payload of one client frame (after its first byte): length, mask, unmasked data. */
    private fun readPayload(input: InputStream): ByteArray {
        fun byte(): Int = input.read().also { if (it < 0) throw java.io.EOFException() }
        val b1 = byte()
        var len = (b1 and 0x7f).toLong()
        if (len == 126L) len = ((byte() shl 8) or byte()).toLong()
        else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or byte().toLong() } }
        // Unmasked client frames are accepted and read as they are, where RFC 6455 has a server
        // close the connection on them.
        val mask = if (b1 and 0x80 != 0) ByteArray(4) { byte().toByte() } else null
        val data = ByteArray(len.toInt())
        var off = 0
        while (off < data.size) {
            val n = input.read(data, off, data.size - off)
            if (n < 0) throw java.io.EOFException()
            off += n
        }
        if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
        return data
    }

    private fun md5Hex(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun aesEncrypt(text: String, b64Key: String): String {
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(b64Key), "AES"))
        return Base64.getEncoder().encodeToString(c.doFinal(text.toByteArray()))
    }

    private fun aesDecrypt(b64: String, b64Key: String): String {
        val c = Cipher.getInstance("AES/ECB/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(b64Key), "AES"))
        return String(c.doFinal(Base64.getMimeDecoder().decode(b64)))
    }

    private fun gzip(s: String): String = ByteArrayOutputStream().let { bos ->
        GZIPOutputStream(bos).use { it.write(s.toByteArray()) }
        Base64.getEncoder().encodeToString(bos.toByteArray())
    }

    private fun gunzip(b64: String): String =
        GZIPInputStream(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64))).use { it.readBytes().toString(Charsets.UTF_8) }
}
