/*
 * Exercises the NetEase and QQ login pages without loading real web pages. A cookie is written
 * through CookieManager, then the page's WebViewClient is told a page has finished, and that is
 * when the screens read cookies. open() must run before pageFinished, because pageFinished
 * searches the composed view tree for the WebView. setUp logs out both platforms and removes all
 * cookies, so a cookie from one test cannot log in another.
 */
package com.beans.music.ui

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.StandIns
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.AuthHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreensTest {

    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var nav: NavHostController

    @Before
    fun setUp() {
        StandIns.start()
        NetEaseAuth.logout()
        QQMusicAuth.logout()
        CookieManager.getInstance().removeAllCookies(null)
    }

    /** 从「home」打开登录页 [route]。 */
    private fun open(route: String) {
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("home") }
                composable("login/netease") { NetEaseLoginScreen(nav) }
                composable("login/qq") { QQLoginScreen(nav) }
            }
        }
        // The navigation runs on the UI thread after setContent. This leaves "home" beneath the
        // login page, so a test can tell that the screen returned.
        compose.runOnUiThread { nav.navigate(route) }
        compose.waitForIdle()
    }

    /** 登录页的 WebView 加载完 [url]（Cookie 已由页面写下）。 */
    private fun pageFinished(url: String) {
        compose.runOnUiThread {
            // find walks the view tree depth first and returns the first WebView it meets. The
            // `!!` fails the test if the page created none.
            fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
            val web = find(compose.activity.window.decorView)!!
            // Robolectric's shadow keeps the client the screen installed. Calling its
            // onPageFinished directly stands for the page loading, since nothing is fetched.
            shadowOf(web).webViewClient.onPageFinished(web, url)
        }
    }

    @Test
    fun netEasePageWithLoginCookieLogsInAndReturns() {
        open("login/netease")
        CookieManager.getInstance().setCookie("https://music.163.com", "MUSIC_U=9001")
        pageFinished("https://music.163.com/#/login")
        // Success shows as the login page popping itself back to "home" within 5 seconds.
        compose.waitUntil(5_000) { nav.currentDestination?.route == "home" }
        assertTrue(NetEaseAuth.isLoggedIn.value)
        assertEquals("小豆", NetEaseAuth.user.value?.nickname)
    }

    @Test
    fun qqLoginCountsOnlyOfficialPagesAndSaysWhyItFails() {
        open("login/qq")
        // 9001 是能登录的账号，但 Cookie 写在非官方 / 非 https 页面上：不算数
        for (url in listOf("https://qq.com.example/", "http://y.qq.com/")) {
            CookieManager.getInstance().setCookie(url, "uin=o9001")
            CookieManager.getInstance().setCookie(url, "qm_keyst=key")
            pageFinished(url)
        }
        // Neither page was accepted, so pressing 完成 makes the screen check by hand and report that
        // no login was found.
        compose.onNodeWithText("完成").performClick()
        compose.waitUntil(5_000) { shown("未检测到有效登录态，请先在网页中完成 QQ 音乐登录") }

        // 官方页面上的登录 Cookie 交去校验；账号不存在，被拒
        CookieManager.getInstance().setCookie("https://y.qq.com", "uin=o12345")
        CookieManager.getInstance().setCookie("https://y.qq.com", "qm_keyst=key")
        // This cookie sits on an accepted page, so it is sent for verification. The account is
        // refused, and the screen stays on login/qq with the user logged out.
        pageFinished("https://y.qq.com/")
        compose.waitUntil(5_000) { shown("QQ 音乐登录校验失败，请重新登录") }
        assertFalse(QQMusicAuth.isLoggedIn.value)
        assertEquals("login/qq", nav.currentDestination?.route)
        // 末尾带点的主机名是同一个主机
        assertTrue(AuthHosts.qqCookieAllowed(Uri.parse("https://c.y.qq.com./"), true))
        assertFalse(AuthHosts.kugouCookieAllowed(Uri.parse("https://www.kugou.com/"), false))
    }

    /**
     * Only checks that at least one matching node exists, so duplicate texts do not fail the wait
     * the way a single-node lookup would.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
