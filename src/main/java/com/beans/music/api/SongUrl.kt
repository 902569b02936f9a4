/*
 * Builds a direct playback link by passing login credentials, the device guid and the resolved
 * media mid to vkeyURL.
 */
package com.beans.music.api

/** 获取播放直链，按 br 选码率。 */
internal suspend fun songURL(songmid: String, mediaMid: String?, br: String): String? {
    val loggedIn = QQMusicApi.auth.loggedIn
    // Without a login, the request uses uin "0" and an empty cookie key.
    val uin = if (loggedIn) QQMusicApi.auth.uin else "0"
    val cookieKey = if (loggedIn) QQMusicApi.auth.loginKey else ""
    val guid = QQMusicApi.deviceGuid
    val media = QQMusicApi.resolveMediaMid(songmid, mediaMid)
    return QQMusicApi.vkeyURL(songmid, media, br, uin, cookieKey, guid)
}
