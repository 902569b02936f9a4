package com.beans.music.auth

import android.webkit.CookieManager
import com.beans.music.core.ApiException
import com.beans.music.core.parseCookieHeader

/**
 * 网易云网页登录：登录页在 WebView 里打开 [LOGIN_URL]，登录后 WebView 的 Cookie 里有 MUSIC_U，
 * [complete] 把这些 Cookie 交给 [NetEaseAuth.completeWebLogin]。
 */
object NetEaseWebLogin {
    const val LOGIN_URL = "https://music.163.com/#/login"
    private const val COOKIE_URL = "https://music.163.com"

    /** WebView 里 music.163.com 的 Cookie。 */
    fun webCookies(): Map<String, String> =
        parseCookieHeader(CookieManager.getInstance().getCookie(COOKIE_URL).orEmpty())

    /** 用 WebView 里的 Cookie 完成登录；没有 MUSIC_U 时抛 [ApiException]。 */
    @Throws(ApiException::class)
    suspend fun complete() = NetEaseAuth.completeWebLogin(webCookies())

    /** 让 WebView 里 music.163.com 的 Cookie 全部过期，下次网页登录不会沿用旧会话。 */
    fun clearWebCookies() {
        val manager = CookieManager.getInstance()
        webCookies().keys.forEach { name ->
            for (domain in listOf("", "; Domain=.music.163.com", "; Domain=.163.com")) {
                manager.setCookie(COOKIE_URL, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/$domain")
            }
        }
        manager.flush()
    }
}
