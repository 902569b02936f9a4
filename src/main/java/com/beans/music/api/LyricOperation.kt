/*
 * Requests a song's lyric by URL-encoded songmid from the lyric endpoint and passes non-empty
 * lyric text to decodeLyricText.
 */
package com.beans.music.api

import com.beans.music.core.urlEncode

suspend fun lyricOperation(songmid: String): String? {
    val data = QQMusicApi.get(
        "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg" +
            "?songmid=${songmid.urlEncode()}&format=json&nobase64=1&g_tk=5381",
        "https://y.qq.com/portal/player.html"
    )
    // Empty lyric text yields null without a decode call.
    return QQMusicApi.s(data, "lyric")?.takeIf { it.isNotEmpty() }?.let {
        QQMusicApi.decodeLyricText(it)
    }
}
