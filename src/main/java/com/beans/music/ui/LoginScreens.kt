/*
 * Three login screens share one WebView flow in WebLoginScreen. Each one supplies a start page, a
 * way to read a finished page's cookies, a test for the login cookie and a suspend call that
 * checks the result. Cookies from every finished page are merged into one map. Once the test
 * passes, the map is submitted on its own, and the 完成 button submits it on demand. On success a
 * toast shows and the screen pops back; a thrown exception shows its message above the page and
 * allows another try.
 */
package com.beans.music.ui

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseWebLogin
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.AuthHosts
import com.beans.music.core.ToastCenter
import com.beans.music.core.parseCookieHeader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Start pages for the two screens that read cookies through officialCookies; the WebView moves on
 * from here as the pages direct.
 */
private const val QQ_LOGIN_URL = "https://y.qq.com/"
private const val KUGOU_LOGIN_URL = "https://www.kugou.com/"

/**
 * pageCookies ignores the finished page's URL and complete ignores the collected map, so here the
 * map only feeds the MUSIC_U test.
 */
@Composable
fun NetEaseLoginScreen(nav: NavHostController) {
    // 网易云只认 music.163.com 的 Cookie，由 NetEaseWebLogin 自己读取。
    WebLoginScreen(
        nav, "登录网易云音乐", NetEaseWebLogin.LOGIN_URL,
        pageCookies = { NetEaseWebLogin.webCookies() },
        hasLogin = { !it["MUSIC_U"].isNullOrEmpty() },
        complete = { NetEaseWebLogin.complete() },
    )
}

@Composable
fun QQLoginScreen(nav: NavHostController) {
    // The test reads qm_keyst first and falls back to qqmusic_key only when qm_keyst is absent; a
    // present but empty qm_keyst counts as not logged in even when qqmusic_key is set.
    WebLoginScreen(
        nav, "登录 QQ 音乐", QQ_LOGIN_URL,
        pageCookies = { url -> officialCookies(url, AuthHosts::qqCookieAllowed) },
        hasLogin = { !(it["qm_keyst"] ?: it["qqmusic_key"]).isNullOrEmpty() },
        complete = { QQMusicAuth.completeLogin(it) },
    )
}

@Composable
fun KugouLoginScreen(nav: NavHostController) {
    // Logged in once a non-empty KuGoo cookie is collected; the whole map, with every other
    // accepted cookie, goes to completeLogin.
    WebLoginScreen(
        nav, "登录酷狗音乐", KUGOU_LOGIN_URL,
        pageCookies = { url -> officialCookies(url, AuthHosts::kugouCookieAllowed) },
        hasLogin = { !it["KuGoo"].isNullOrEmpty() },
        complete = { KugouMusicAuth.completeLogin(it) },
    )
}

/** 页面 [url] 的 Cookie；AuthHosts 不认这个页面时一个也不算。 */
private fun officialCookies(url: String?, allowed: (Uri?, Boolean) -> Boolean): Map<String, String> {
    // The true flag is passed to the AuthHosts predicate as is. A null URL or a rejected page adds
    // nothing, so cookies from pages the predicate refuses stay out of the jar.
    if (url == null || !allowed(Uri.parse(url), true)) return emptyMap()
    // CookieManager gives null when it holds no cookies for the URL, and orEmpty turns that into
    // an empty header.
    return parseCookieHeader(CookieManager.getInstance().getCookie(url).orEmpty())
}

/**
 * 网页登录：WebView 打开平台登录页，每个页面加载完就收下它的 Cookie（[pageCookies]）；
 * 收到登录 Cookie（[hasLogin]）时交给 [complete] 校验，成功后返回上一页。
 * 「完成」按钮把已收下的 Cookie 直接交去校验；没有登录态或被拒时在页面上方说明原因。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WebLoginScreen(
    nav: NavHostController,
    title: String,
    url: String,
    pageCookies: (String?) -> Map<String, String>,
    hasLogin: (Map<String, String>) -> Boolean,
    complete: suspend (Map<String, String>) -> Unit,
) {
    // Bound to this composition, so leaving the screen cancels a check still running.
    val scope = rememberCoroutineScope()
    // A plain map, not state, so filling it causes no recomposition; putAll lets a later page
    // overwrite a cookie of the same name.
    val jar = remember { LinkedHashMap<String, String>() }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both the button and onPageFinished call this; busy stops a second submission from starting
    // while one is running.
    val submit: () -> Unit = {
        if (!busy) {
            busy = true
            error = null
            scope.launch {
                try {
                    // toMap hands complete a copy, so pages that finish during the check cannot
                    // change what it sees.
                    complete(jar.toMap())
                    ToastCenter.show("登录成功")
                    nav.popBackStack()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it is not shown as a login error.
                    throw e
                } catch (e: Exception) {
                    // 成功后保持 busy，之后加载完的页面不会再交一次、再退一页。
                    error = e.message ?: "登录失败"
                    // Clearing busy turns the button back on, and the next finished page resubmits
                    // if the login cookie is still in the jar.
                    busy = false
                }
            }
        }
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            },
            actions = { TextButton(onClick = submit, enabled = !busy) { Text("完成") } },
        )
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        AndroidView(
            modifier = Modifier.fillMaxWidth().weight(1f),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Third-party cookies are accepted for this WebView, so cookies that the login
                    // pages set for other domains are stored too.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, pageUrl: String?) {
                            jar.putAll(pageCookies(pageUrl))
                            // The test runs on everything gathered so far, not only this page's
                            // cookies.
                            if (hasLogin(jar)) submit()
                        }
                    }
                    // The factory runs when the view is created, so the start page loads once
                    // rather than on each recomposition.
                    loadUrl(url)
                }
            },
        )
    }
}
