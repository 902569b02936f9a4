/*
 * Deletes one playlist by posting a form to the server, authenticated by the account's cookie
 * header and by the g_tk token, which is sent in both the URL and the form.
 */
package com.beans.music.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Delete the user's playlist [dirid]. Returns false when logged out, otherwise
 * true iff the server answers code 0.
 * Backend: `c.y.qq.com/splcloud/fcgi-bin/fcg_fav_modsongdir.fcg`. */
internal suspend fun QQMusicApi.deletePlaylist(dirid: Long): Boolean = withContext(Dispatchers.IO) {
    // When logged out, no request is sent.
    if (!auth.loggedIn) return@withContext false
    val gtk = auth.gtk
    val url = "https://c.y.qq.com/splcloud/fcgi-bin/fcg_fav_modsongdir.fcg?g_tk=$gtk"
    // A delnum of 1 matches the single dirid passed in deldirids.
    val form = linkedMapOf<String, Any?>(
        "loginUin" to auth.rawUin,
        "hostUin" to 0,
        "format" to "fs",
        "inCharset" to "GB2312",
        "outCharset" to "gb2312",
        "notice" to 0,
        "platform" to "yqq",
        "needNewCode" to 0,
        "g_tk" to gtk,
        "uin" to auth.rawUin,
        "delnum" to 1,
        "deldirids" to dirid,
        "forcedel" to 1,
        "formsender" to 1,
        "source" to 103,
    )
    // A missing code is treated as -1, so an answer without one counts as failure.
    val json = QQMusicApi.postForm(url, form, cookieHeader = QQMusicApi.auth.cookieHeader)
    (QQMusicApi.n(json, "code") ?: -1L) == 0L
}
