package com.beans.music.auth

import com.beans.music.api.KugouMusicApi
import com.beans.music.core.ApiException
import com.beans.music.core.Prefs
import com.beans.music.core.int_
import com.beans.music.core.str
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * KugouMusicAuth.
 *
 * 酷狗登录态：网页登录后带回的 Cookie（KuGoo 里含 KugooID 与 t）经 [completeLogin] 校验，
 * 连同昵称、VIP 标记存进 Prefs（"beans.kugou.login"，JSON），启动时恢复。
 */
object KugouMusicAuth {
    private const val LOGIN_KEY = "beans.kugou.login"

    @Serializable
    data class Login(
        val userid: String,
        val token: String,
        val cookies: Map<String, String>,
        val nickname: String = "",
        val vipBadge: String = "",
    )

    @Volatile
    private var login: Login? = null

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _nickname = MutableStateFlow("")
    val nickname: StateFlow<String> = _nickname.asStateFlow()

    /** "VIP" 或空串。 */
    private val _vipBadge = MutableStateFlow("")
    val vipBadge: StateFlow<String> = _vipBadge.asStateFlow()

    init {
        Prefs.string(LOGIN_KEY)?.let { s -> runCatching { Prefs.json.decodeFromString<Login>(s) }.getOrNull() }?.let(::publish)
    }

    internal val userid: String? get() = login?.userid
    internal val token: String? get() = login?.token

    /** 登录 Cookie 拼成的请求头；未登录为 null。 */
    val cookieHeader: String?
        get() = login?.cookies?.entries?.joinToString("; ") { "${it.key}=${it.value}" }

    /** 网页登录完成后调用：从 KuGoo Cookie 取 KugooID 与 t，向酷狗取到个人信息后保存登录态。 */
    @Throws(ApiException::class)
    suspend fun completeLogin(cookies: Map<String, String>) {
        val kugoo = cookies["KuGoo"].orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val userid = kugoo["KugooID"]
        val token = kugoo["t"]
        if (userid.isNullOrEmpty() || token.isNullOrEmpty()) {
            throw ApiException("未检测到有效登录态，请先在网页中完成酷狗登录")
        }
        val info = KugouMusicApi.myInfo(userid, token) ?: throw ApiException("酷狗登录已失效，请重新登录")
        val l = Login(
            userid, token, cookies,
            nickname = info.str("nickname").orEmpty(),
            vipBadge = if ((info.int_("vip_type") ?: 0) > 0) "VIP" else "",
        )
        Prefs.putString(LOGIN_KEY, Prefs.json.encodeToString(Login.serializer(), l))
        publish(l)
    }

    fun logout() {
        login = null
        _isLoggedIn.value = false
        _nickname.value = ""
        _vipBadge.value = ""
        Prefs.remove(LOGIN_KEY)
    }

    private fun publish(l: Login) {
        login = l
        _nickname.value = l.nickname
        _vipBadge.value = l.vipBadge
        _isLoggedIn.value = true
    }
}
