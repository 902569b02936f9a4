/*
 * Keeps the signed-in user of an account server in prefs and in a StateFlow, and talks to that
 * server through JSON POSTs. Sign-in, registration and the other user actions all go through post.
 * It retries on the old address after network failures and turns any reply without ok=true into
 * AccountException. The results are written back through save, which keeps prefs and the flow in
 * step. Signing in as another user and logging out also reset the sync client and empty the local
 * lists. A server time recorded by refreshVip feeds trustedNow, and isVip checks vipUntil against
 * that time.
 */
package com.beans.music.account

import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import com.beans.music.BeansApp
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxSyncClient
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AccountManager {

    private const val KEY = "beans.account"

    private const val OLD_SERVER = "https://old-nas.example:9528"
    const val DEFAULT_SERVER = "https://accounts.example:8443"

    private const val SERVER_CLOCK_KEY = "beans.account.serverClock"

    /**
     * Stores "serverMillis,elapsedRealtime" so trustedNow can move the server time forward by the
     * time passed since it was read. Zero or negative values are ignored, which includes the 0
     * that optLong gives for a missing "now".
     */
    private fun recordServerNow(now: Long) {
        if (now > 0) {
            Prefs.putString(SERVER_CLOCK_KEY, "$now,${SystemClock.elapsedRealtime()}")
        }
    }

    // The later of the system time and the last server time advanced by the elapsed realtime since then.
    fun trustedNow(): Long {
        val systemNow = System.currentTimeMillis()
        val ref = Prefs.string(SERVER_CLOCK_KEY) ?: return systemNow
        val parts = ref.split(',')
        val serverAnchor = parts.getOrNull(0)?.toLongOrNull() ?: return systemNow
        // A missing elapsed part counts as 0, so the whole realtime since boot is added to the
        // server time.
        val elapsedAnchor = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        val elapsedNow = SystemClock.elapsedRealtime()
        // elapsedRealtime restarts at boot, so a value below the anchor adds nothing. Example:
        // server 5000 stored at elapsed 1000 gives 8000 at elapsed 4000, but only 5000 after a
        // reboot at elapsed 200.
        val sinceServer = if (elapsedNow >= elapsedAnchor) elapsedNow - elapsedAnchor else 0L
        // Because of the maximum, setting the device clock back never lowers the result below the
        // server-based time.
        return maxOf(systemNow, serverAnchor + sinceServer)
    }

    @Serializable
    data class Account(
        val username: String,
        val server: String,
        val token: String = "",
        val vipUntil: Long = 0L,
        val avatar: String? = null,
    ) {
        /**
         * Built from the current server property, not from this account's own server field.
         */
        val avatarUrl: String? get() = avatar?.let { "${AccountManager.server}/tuoz1/avatar/$it" }
    }

    const val LIFETIME = 4_102_444_800_000L

    /**
     * Trailing slashes are trimmed so that paths starting with "/" join with a single slash.
     */
    internal val server: String get() =
        Prefs.string("beans.account.server")?.trimEnd('/') ?: DEFAULT_SERVER

    private const val DEVICE_ID_KEY = "beans.account.deviceId"

    // Prefers ANDROID_ID; otherwise a random id that is kept in prefs.
    private fun deviceId(): String {
        val androidId = runCatching {
            Settings.Secure.getString(BeansApp.context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        // A failed lookup, a blank id, or the one excluded value falls back to the stored random
        // id. The "a:" and "r:" prefixes keep the two kinds of id apart.
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            return "a:$androidId"
        }
        // The random id is made once and reused until the pref is removed.
        return Prefs.string(DEVICE_ID_KEY) ?: run {
            val generated = "r:${UUID.randomUUID()}"
            Prefs.putString(DEVICE_ID_KEY, generated)
            generated
        }
    }

    /**
     * Runs when the object is first used, so old-server addresses are rewritten before the flow
     * holds its first value.
     */
    private val _account = MutableStateFlow(migrated(savedAccount()))

    // Moves stored addresses that still point at the old server over to the default one.
    private fun migrated(acc: Account?): Account? {
        // The sync host is rewritten even when no account is saved, and it keeps whatever followed
        // the old prefix.
        val lx = Prefs.string(LxSyncClient.HOST_KEY)
        if (lx != null && lx.startsWith(OLD_SERVER)) {
            Prefs.putString(LxSyncClient.HOST_KEY, DEFAULT_SERVER + lx.removePrefix(OLD_SERVER))
        }
        acc ?: return null
        if (!acc.server.startsWith(OLD_SERVER)) return acc
        // The rewritten account is stored at once, so the migration is not repeated on the next
        // start.
        return acc.copy(server = DEFAULT_SERVER)
            .also { Prefs.putString(KEY, Prefs.json.encodeToString(it)) }
    }

    /**
     * Missing or undecodable JSON gives null, which means signed out, and does not throw.
     */
    private fun savedAccount(): Account? = Prefs.string(KEY)?.let {
        runCatching { Prefs.json.decodeFromString<Account>(it) }.getOrNull()
    }

    val account: StateFlow<Account?> = _account.asStateFlow()

    /**
     * With no account, or with vipUntil 0, this is false.
     */
    fun isVip(): Boolean = (_account.value?.vipUntil ?: 0L) > trustedNow()

    /**
     * Throws when signed out. Sends the hash the caller already holds; an "unchanged" reply yields
     * null, and any other reply yields the new hash and script.
     */
    suspend fun builtinSource(have: String?): Pair<String, String>? {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        val resp = post(
            "/tuoz1/source",
            JSONObject().put("username", acc.username).put("token", acc.token).put("have", have),
        )
        if (resp.optBoolean("unchanged")) return null
        return resp.getString("sha") to resp.getString("script")
    }

    /**
     * Keeps the stored JSON and the flow value in step; a null account is written through the same
     * call.
     */
    private fun save(acc: Account?) {
        Prefs.putString(KEY, acc?.let { Prefs.json.encodeToString(it) })
        _account.value = acc
    }

    /**
     * beforeApply runs only after the server accepted the request, and before the account is
     * replaced, so the previous account is still current while it runs. The returned "code"
     * becomes the token.
     */
    suspend fun login(username: String, password: String, beforeApply: suspend () -> Unit = {}) {
        val resp = post(
            "/tuoz1/login",
            JSONObject().put("username", username.trim()).put("password", password),
        )
        beforeApply()
        onSignedIn(resp.getString("username"), resp.getString("code"), resp.optLong("vipUntil"), avatarOf(resp))
    }

    /**
     * Works the same as login, but also sends the device id.
     */
    suspend fun register(username: String, password: String, beforeApply: suspend () -> Unit = {}) {
        val resp = post(
            "/tuoz1/register",
            JSONObject().put("username", username.trim()).put("password", password).put("device", deviceId()),
        )
        beforeApply()
        onSignedIn(resp.getString("username"), resp.getString("code"), resp.optLong("vipUntil"), avatarOf(resp))
    }

    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val acc = _account.value ?: throw AccountException("还没有登录")
        val resp = post(
            "/tuoz1/password",
            JSONObject().put("username", acc.username).put("password", oldPassword).put("newPassword", newPassword),
        )
        // The token is replaced only when the response carries a new code; otherwise the old token
        // stays. A logout while the request ran is kept.
        resp.optString("code").takeIf { it.isNotEmpty() }?.let { code -> signedIn(acc)?.let { save(it.copy(token = code)) } }
    }

    /**
     * Order: sync is stopped, disabled and its keys dropped, then the local lists are emptied,
     * then the account is removed from prefs and from the flow.
     */
    fun logout() {
        LxSyncClient.disconnect()
        LxSyncClient.setEnabled(false)
        LxSyncClient.forgetKeys()
        clearLocalLists()
        Prefs.remove(KEY)
        _account.value = null
        BeansLogger.log("已退出账号", LogLevel.INFO)
    }

    /**
     * Only a change to a different username drops the sync keys and local lists; signing in again
     * as the same user keeps them. The account is saved with the current server before sync
     * connects with the new code.
     */
    private fun onSignedIn(username: String, code: String, vipUntil: Long, avatar: String?) {
        val prev = _account.value
        if (prev != null && prev.username != username) {
            LxSyncClient.disconnect()
            LxSyncClient.forgetKeys()
            clearLocalLists()
        }
        save(Account(username, server, code, vipUntil, avatar))
        LxSyncClient.connectWithCode(server, code)
        BeansLogger.log("已登录账号：$username", LogLevel.INFO)
    }

    private fun clearLocalLists() {
        LocalLibraryStore.actionListener = null
        LocalLibraryStore.overwriteFromRemote(JsonObject(mapOf(
            "defaultList" to JsonArray(emptyList()),
            "loveList" to JsonArray(emptyList()),
            "userList" to JsonArray(emptyList()),
        )))
    }

    // Retries on the old server when the default one cannot be reached.
    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // The fallback happens only when the configured server is the default and the error is a
        // network failure. Any other error, or a second failure, becomes the same AccountException
        // with status 0.
        val r = try {
            Http.execute(request(path, body, server), Http.withTimeout(20))
        } catch (e: Exception) {
            if (server == DEFAULT_SERVER && isNetworkFailure(e)) {
                try {
                    Http.execute(request(path, body, OLD_SERVER), Http.withTimeout(20))
                } catch (e2: Exception) {
                    throw AccountException("连不上账号服务器，请检查网络")
                }
            } else {
                throw AccountException("连不上账号服务器，请检查网络")
            }
        }
        // A body that is not JSON is reported by its HTTP status. 404 and 401 mean the endpoint is
        // missing; any other status is shown as a number.
        val j = runCatching { JSONObject(r.text) }.getOrNull()
            ?: throw AccountException(
                if (r.code == 404 || r.code == 401) "账号服务还没开通（服务器需要更新）"
                else "账号服务器返回异常（${r.code}）",
            )
        // Only here does the HTTP status reach the exception. Example: a 401 reply with
        // {"ok":false} carries status 401 and lets handleAuthFailure log out, while a 401 reply
        // that is not JSON does not.
        if (!j.optBoolean("ok")) throw AccountException(j.optString("message").ifEmpty { "操作失败（${r.code}）" }, r.code)
        j
    }

    /**
     * SocketTimeoutException counts only when its message mentions connect, so read timeouts are
     * not retried on the old server.
     */
    private fun isNetworkFailure(e: Exception): Boolean = when (e) {
        is ConnectException,
        is UnknownHostException,
        is NoRouteToHostException,
        is SSLHandshakeException -> true
        is SocketTimeoutException -> e.message?.contains("connect", ignoreCase = true) == true
        else -> false
    }

    private fun request(path: String, body: JSONObject, base: String): Request =
        Request.Builder().url(base + path)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()

    /**
     * An absent avatar, a JSON null and an empty string all give null.
     */
    private fun avatarOf(resp: JSONObject): String? =
        resp.takeUnless { it.isNull("avatar") }?.optString("avatar")?.takeIf { it.isNotEmpty() }

    // The account now signed in, if it is still the user a request was made for; a user action's
    // result is saved to it, so a logout while the request ran is not undone.
    private fun signedIn(acc: Account): Account? = _account.value?.takeIf { it.username == acc.username }

    suspend fun refreshVip() {
        // Returns quietly when signed out or when there is no token.
        val acc = _account.value ?: return
        if (acc.token.isEmpty()) return
        runCatching {
            post("/tuoz1/me", JSONObject().put("username", acc.username).put("token", acc.token))
        }.onSuccess {
            recordServerNow(it.optLong("now"))
            // The avatar is taken from the response, so a missing or empty avatar there clears the
            // stored one. A logout or avatar change while the request ran is kept, not overwritten.
            if (_account.value == acc) save(acc.copy(vipUntil = it.optLong("vipUntil"), avatar = avatarOf(it)))
        }.onFailure { e ->
            if (!handleAuthFailure(e)) BeansLogger.log("刷新会员状态失败：${e.message}", LogLevel.WARN)
        }
    }

    // Logs out when the server rejected the token; returns whether the failure was such a rejection.
    suspend fun handleAuthFailure(e: Throwable): Boolean {
        // Only a 401 AccountException while signed in counts as a rejected token.
        if (e !is AccountException || e.status != 401 || _account.value == null) return false
        withContext(Dispatchers.Main) {
            // Checked again on Main, so two failures that arrive together log out only once; both
            // calls still return true.
            if (_account.value == null) return@withContext
            BeansLogger.log("账号登录已失效（服务器拒绝了 token），退出登录", LogLevel.WARN)
            logout()
            ToastCenter.show("登录已失效，请重新登录账号")
        }
        return true
    }

    /**
     * Returns the days the server granted, or 0 if the reply has none. A missing vipUntil in the
     * reply stores 0.
     */
    suspend fun redeem(code: String): Int {
        val acc = _account.value
            ?: throw AccountException("请先登录账号")
        val resp = post(
            "/tuoz1/redeem",
            JSONObject()
                .put("username", acc.username)
                .put("token", acc.token)
                .put("redeem", code.trim()),
        )
        signedIn(acc)?.let { save(it.copy(vipUntil = resp.optLong("vipUntil"))) }
        return resp.optInt("days")
    }

    suspend fun uploadAvatar(jpeg: ByteArray) {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        // NO_WRAP keeps the base64 on one line. The log shows whole kilobytes, so 1500 bytes show
        // as 1KB.
        val image = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val resp = post(
            "/tuoz1/avatar",
            JSONObject()
                .put("username", acc.username).put("token", acc.token)
                .put("image", image),
        )
        signedIn(acc)?.let { save(it.copy(avatar = avatarOf(resp))) }
        BeansLogger.log("已更换头像（${jpeg.size / 1024}KB）", LogLevel.INFO)
    }

    suspend fun removeAvatar() {
        val acc = _account.value ?: throw AccountException("请先登录账号")
        post(
            "/tuoz1/avatar",
            JSONObject().put("username", acc.username).put("token", acc.token).put("remove", true),
        )
        // The local avatar is cleared only after the server accepted the removal.
        signedIn(acc)?.let { save(it.copy(avatar = null)) }
    }

    data class Plan(val days: Int, val title: String, val price: String)
    data class Shop(val plans: List<Plan>, val note: String, val contact: String, val qrImages: List<String>)

    /**
     * Unlike post, any GET failure on the default server falls back to the old one. A failure
     * there propagates as is, not as AccountException. A reply that is not JSON, or has no "shop",
     * throws JSONException.
     */
    suspend fun shop(): Shop = withContext(Dispatchers.IO) {
        val r = runCatching { Http.get("$server/tuoz1/shop") }
            .getOrElse { e ->
                if (server != DEFAULT_SERVER) throw e
                Http.get("$OLD_SERVER/tuoz1/shop")
            }
        val s = JSONObject(r.text).getJSONObject("shop")
        val plans = s.optJSONArray("plans")
        /**
         * A missing "plans" array gives an empty list, and entries that are not objects are
         * skipped.
         */
        val list = (0 until (plans?.length() ?: 0)).mapNotNull { i ->
            plans?.optJSONObject(i)?.let { Plan(it.optInt("days"), it.optString("title"), it.optString("price")) }
        }
        Shop(
            plans = list,
            note = s.optString("note"),
            contact = s.optString("contact"),
            qrImages = s.optJSONArray("qrImages")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() } }.orEmpty(),
        )
    }

    /**
     * status holds the HTTP code only for JSON replies without ok=true; in every other case it is
     * 0.
     */
    class AccountException(message: String, val status: Int = 0) : Exception(message)
}
