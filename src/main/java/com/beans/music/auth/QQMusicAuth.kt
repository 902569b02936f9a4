package com.beans.music.auth

import com.beans.music.api.QQMusicApi
import com.beans.music.core.ApiException
import com.beans.music.core.Prefs
import com.beans.music.core.jsonOf
import com.beans.music.core.long_
import com.beans.music.core.str
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * QQMusicAuth.
 *
 * Owns the QQ Music login: the web login cookies (uin, qm_keyst / qqmusic_key, p_skey,
 * refresh_key, …) plus nickname and VIP badge, kept in Prefs key "beans.qq.login" (JSON).
 * Login: the QQ login screen captures the cookies → [completeLogin], which checks them
 * against the profile endpoint. The music key is renewed through music.login.LoginServer
 * ([recoverIfExpired], [keepAlive]).
 */
object QQMusicAuth {
    private const val LOGIN_KEY = "beans.qq.login"

    @Serializable
    data class Login(val cookies: Map<String, String>, val nickname: String = "", val vipBadge: String = "")

    @Volatile private var login: Login? = null

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _nickname = MutableStateFlow("")
    val nickname: StateFlow<String> = _nickname.asStateFlow()

    /** "VIP" / "SVIP"，非会员为空。 */
    private val _vipBadge = MutableStateFlow("")
    val vipBadge: StateFlow<String> = _vipBadge.asStateFlow()

    /** 登录已失效（续期被服务器拒绝），重新登录前一直为 true。 */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** Emits once whenever the login changes (login, logout). */
    private val _loginDidUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginDidUpdate = _loginDidUpdate.asSharedFlow()

    init {
        Prefs.string(LOGIN_KEY)?.let { s ->
            runCatching { Prefs.json.decodeFromString(Login.serializer(), s) }.getOrNull()?.let { publish(it) }
        }
    }

    // ---- 登录字段 ----

    private fun cookie(name: String): String? = login?.cookies?.get(name)?.takeIf { it.isNotEmpty() }

    fun hasCookie(name: String): Boolean = cookie(name) != null

    val loggedIn: Boolean get() = login != null

    /** Cookie 里的原始 uin，如 "o0012345678"。 */
    val rawUin: String get() = cookie("uin") ?: cookie("p_uin") ?: cookie("wxuin") ?: ""

    /** 数字 uin；未登录为 "0"。 */
    val uin: String get() = digits(rawUin).ifEmpty { "0" }

    /** 音乐登录 key（authst）。 */
    val loginKey: String get() = cookie("qm_keyst") ?: cookie("qqmusic_key") ?: cookie("music_key") ?: ""

    /** g_tk：对 p_skey（没有时 skey / 音乐 key）做的 5381 哈希。 */
    val gtk: Int
        get() {
            var h = 5381
            for (c in cookie("p_skey") ?: cookie("skey") ?: loginKey) h += (h shl 5) + c.code
            return h and 0x7fffffff
        }

    val cookieHeader: String? get() = login?.cookies?.entries?.joinToString("; ") { "${it.key}=${it.value}" }

    fun isWeChatLogin(): Boolean = cookie("login_type") == "2" || hasCookie("wxopenid")

    val playlistUin: String get() = uin

    /** 查歌单时可用的身份：uin、p_uin、wxuin 的数字形式（去重，去掉 0）。 */
    val playlistIdentityCandidates: List<String>
        get() = listOfNotNull(cookie("uin"), cookie("p_uin"), cookie("wxuin"))
            .map(::digits).filter { it.isNotEmpty() && it != "0" }.distinct()

    private fun digits(raw: String) = raw.filter { it.isDigit() }.trimStart('0')

    // ---- 流程 ----

    /** 登录页拿到 Cookie 后调用：要求 uin 与音乐 key，并向服务器校验（取昵称与会员）。 */
    @Throws(ApiException::class)
    suspend fun completeLogin(cookies: Map<String, String>) {
        val jar = cookies.filterValues { it.isNotEmpty() }
        val uin = digits(jar["uin"] ?: jar["p_uin"] ?: jar["wxuin"] ?: "")
        if (uin.isEmpty() || (jar["qm_keyst"] ?: jar["qqmusic_key"]).isNullOrEmpty()) {
            throw ApiException("未检测到有效登录态，请先在网页中完成 QQ 音乐登录")
        }
        val creator = profile(uin, jar.entries.joinToString("; ") { "${it.key}=${it.value}" })
            ?: throw ApiException("QQ 音乐登录校验失败，请重新登录")
        val vip = when {
            (creator.long_("svip") ?: 0L) > 0 -> "SVIP"
            (creator.long_("isvip") ?: 0L) > 0 -> "VIP"
            else -> ""
        }
        save(Login(jar, creator.str("nick").orEmpty(), vip))
        _loginDidUpdate.tryEmit(Unit)
    }

    /** 个人主页资料；登录态被拒（code 非 0）时返回 null，网络错误照常抛出。 */
    private suspend fun profile(uin: String, cookie: String?): JSONObject? {
        val root = QQMusicApi.get(
            "https://c.y.qq.com/rsc/fcgi-bin/fcg_get_profile_homepage.fcg?format=json&cid=205360838&userid=$uin&reqfrom=1",
            "https://y.qq.com/portal/profile.html",
            cookie,
        )
        return root.optJSONObject("data")?.optJSONObject("creator")?.takeIf { root.long_("code") == 0L }
    }

    /**
     * 续期音乐 key（music.login.LoginServer）。服务器给出新 key 时更新 Cookie 并返回 true；
     * 服务器拒绝时记为已过期；网络出错只返回 false。
     */
    suspend fun recoverIfExpired(): Boolean {
        val current = login ?: return false
        val musicid = uin.toLongOrNull() ?: 0L
        val body = jsonOf(
            "comm" to mapOf("ct" to 24, "cv" to 0, "format" to "json", "uin" to musicid, "g_tk" to gtk,
                "tmeLoginType" to if (isWeChatLogin()) "1" else "2"),
            "req_1" to mapOf(
                "module" to "music.login.LoginServer",
                "method" to "Login",
                "param" to mapOf(
                    "refresh_key" to cookie("refresh_key").orEmpty(),
                    "refresh_token" to cookie("refresh_token").orEmpty(),
                    "musickey" to loginKey,
                    "musicid" to musicid,
                ),
            ),
        )
        val req = try {
            QQMusicApi.musicu(body, cookieHeader).optJSONObject("req_1")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        val data = req?.takeIf { it.long_("code") == 0L }?.optJSONObject("data")
        val key = data?.str("musickey")?.takeIf { it.isNotEmpty() }
        // 登出或换号后到达的回包不再写回。
        if (login !== current) return false
        if (key == null) {
            _expired.value = true
            return false
        }
        val renewed = current.cookies + listOfNotNull(
            "qm_keyst" to key, "qqmusic_key" to key,
            data?.str("refresh_key")?.takeIf { it.isNotEmpty() }?.let { "refresh_key" to it },
        )
        save(current.copy(cookies = renewed))
        return true
    }

    /** 网络恢复时检查登录：仍有效就清掉过期标记，被拒则续期一次。 */
    suspend fun keepAlive() {
        if (!loggedIn) return
        val valid = try {
            profile(uin, cookieHeader) != null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return
        }
        if (valid) _expired.value = false else recoverIfExpired()
    }

    fun logout() {
        login = null
        Prefs.remove(LOGIN_KEY)
        _isLoggedIn.value = false
        _nickname.value = ""
        _vipBadge.value = ""
        _expired.value = false
        _loginDidUpdate.tryEmit(Unit)
    }

    private fun save(l: Login) {
        Prefs.putString(LOGIN_KEY, Prefs.json.encodeToString(Login.serializer(), l))
        publish(l)
        _expired.value = false
    }

    private fun publish(l: Login) {
        login = l
        _nickname.value = l.nickname
        _vipBadge.value = l.vipBadge
        _isLoggedIn.value = true
    }
}
