/*
 * Gets a playable URL for one song by trying bitrates from the requested quality down through
 * F000, M800, M500 and C400, stopping at the first URL that vkeyURL returns. A success resets the
 * shared regionStrikes count and reports the bitrate used and every bitrate tried.
 */
package com.beans.music.api

import com.beans.music.model.BeansAudioQuality

internal suspend fun fetchSongUrlResult(songmid: String, mediaMid: String?, quality: BeansAudioQuality): QQMusicApi.SongURLResult? {
    val auth = QQMusicApi.auth
    val loggedIn = auth.loggedIn
    // Logged-out requests use uin "0" and an empty login key.
    val uin = if (loggedIn) auth.uin else "0"
    val loginKey = if (loggedIn) auth.loginKey else ""
    val guid = QQMusicApi.deviceGuid
    // Returns before any request is made.
    if (QQMusicApi.regionBlocked) return null
    val effectiveMediaMid = QQMusicApi.resolveMediaMid(songmid, mediaMid)
    val requestedBR = QQMusicApi.qqBR(quality)
    val ladder = QQMusicApi.distinctOrdered(listOf(requestedBR, "F000", "M800", "M500", "C400"))
    val tried = mutableListOf<String>()
    var i = 0
    while (i < ladder.size) {
        // Clearing lastVkeyResult means the check below sees only this call's result.
        tried += ladder[i]; QQMusicApi.lastVkeyResult = null
        QQMusicApi.vkeyURL(songmid, effectiveMediaMid, ladder[i], uin, loginKey, guid)?.let { QQMusicApi.regionStrikes = 0; return QQMusicApi.SongURLResult(it, ladder[i], tried.toList()) }
        // Any other failure drops to the next, lower bitrate.
        if (QQMusicApi.lastVkeyResult != "104003") { i++; continue }
        // Result 104003: refresh an expired login once and retry this bitrate with the new key
        if (!loggedIn || QQMusicApi.expiryChecked) return QQMusicApi.noteRegionRefusal().let { null }
        QQMusicApi.expiryChecked = true; val before = auth.loginKey; val refreshed = auth.recoverIfExpired()
        // The refresh counts as failed if it returns false or leaves the key unchanged.
        if (!refreshed || auth.loginKey == before) return QQMusicApi.noteRegionRefusal().let { null }
        // The retry uses the current auth.uin and auth.loginKey, not the values read at the start.
        QQMusicApi.vkeyURL(songmid, effectiveMediaMid, ladder[i], auth.uin, auth.loginKey, guid)?.let { QQMusicApi.regionStrikes = 0; return QQMusicApi.SongURLResult(it, ladder[i], tried.toList()) }
        return QQMusicApi.noteRegionRefusal().let { null }
    }
    // Reached only when no bitrate gave a URL and none returned 104003.
    return null
}
