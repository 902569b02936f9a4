/*
 * Runs a QQ Music keyword search and turns each raw result into a Song. The offset is turned into
 * a page number, the URL goes through QQMusicApi.get, and each list entry is mapped field by
 * field. Several fields fall back to other key spellings.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import org.json.JSONObject

/** 仅 QQ 音乐在线结果。 */
internal suspend fun searchSongs(limit: Int, offset: Int, keyword: String): ArrayList<Song> {
    val size = maxOf(limit, 1)
    // Pages are whole blocks of size, so any offset that is not a multiple is rounded down. For
    // example, limit 20 and offset 45 give 45 / 20 + 1 = page 3, which starts at result 40.
    val page = maxOf(offset, 0) / size + 1
    val url = QQMusicApi.clientSearchURL(keyword, size, 0, page)
    val body: JSONObject = QQMusicApi.get(url, "https://y.qq.com/portal/player.html")
    // If the data or song object is missing, the search yields an empty list instead of failing.
    val list = body.optJSONObject("data")?.optJSONObject("song")?.let { QQMusicApi.list(it, "list") } ?: emptyList()
    return ArrayList(list.mapNotNull { item ->
        val id = QQMusicApi.n(item, "songid") ?: return@mapNotNull null
        val mid = QQMusicApi.s(item, "songmid") ?: return@mapNotNull null
        val singers = (QQMusicApi.list(item, "singer") ?: emptyList()).mapNotNull { QQMusicApi.s(it, "name") }
        val artists = singers.joinToString(" / ")
        val albumMid = QQMusicApi.s(item, "albummid") ?: QQMusicApi.s(item, "albumMID")
        val interval = QQMusicApi.n(item, "interval") ?: 0L
        val pay = item.optJSONObject("pay")
        // The fee comes from the top-level fee first, then pay.pay_play, then pay.payplay, and
        // otherwise 0.
        val fee = QQMusicApi.n(item, "fee") ?: (pay?.let { QQMusicApi.n(it, "pay_play") } ?: (pay?.let { QQMusicApi.n(it, "payplay") } ?: 0L))
        val file = item.optJSONObject("file")
        // The media mid is taken from file.media_mid first, then strMediaMid, then a top-level
        // media_mid. It may stay null.
        val mediaMid = (file?.let { QQMusicApi.s(it, "media_mid") } ?: QQMusicApi.s(item, "strMediaMid")) ?: QQMusicApi.s(item, "media_mid")
        Song(
            id = id, name = QQMusicApi.s(item, "songname") ?: "", artists = artists,
            album = QQMusicApi.s(item, "albumname") ?: QQMusicApi.s(item, "albumName") ?: "",
            coverURL = QQMusicApi.photoURL(albumMid),
            duration = interval.toDouble(), source = SongSource.QQ, qqMid = mid, qqMediaMid = mediaMid,
            fee = fee.toInt(),
        )
    })
}
