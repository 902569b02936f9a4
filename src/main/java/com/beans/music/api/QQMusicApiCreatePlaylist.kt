package com.beans.music.api

/**
 * Creates a QQ playlist owned by the signed-in user.
 *
 * Observable wire format:
 * - request: POST splcloud/fcgi-bin/create_playlist.fcg with Cookie header,
 *   name, show=1, formsender=1, loginUin, hostUin, g_tk, uin, format=json
 * - response: JSON with a `code`; 0 means the playlist was created.
 */
internal suspend fun QQMusicApi.createPlaylist(name: String): Boolean {
    // Without a logged-in session nothing is sent and the result is false.
    val auth = auth.takeIf { it.loggedIn } ?: return false
    // The same g_tk value goes in both the query string and the form.
    val gtk = auth.gtk
    val url =
        "https://c.y.qq.com/splcloud/fcgi-bin/create_playlist.fcg" +
            "?g_tk=$gtk&format=json&inCharset=utf8&outCharset=utf-8"
    val form = linkedMapOf<String, Any>(
        "loginUin" to auth.rawUin,
        "hostUin" to 0,
        "format" to "json",
        "inCharset" to "utf8",
        "outCharset" to "utf-8",
        "notice" to 0,
        "platform" to "yqq",
        "needNewCode" to 0,
        "g_tk" to gtk,
        "uin" to auth.rawUin,
        "name" to name,
        "show" to 1,
        "formsender" to 1,
        "utf8" to 1,
        "qzreferrer" to "https://y.qq.com/portal/profile.html#sub=other&tab=create&",
    )
    val data = postForm(url, form, cookieHeader = auth.cookieHeader)
    // A response without a readable code counts as failure. Only code 0 means the playlist was
    // created.
    val code = extractCode(data) ?: return false
    return code == 0L
}
