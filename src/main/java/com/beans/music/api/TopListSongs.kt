/*
 * Fetches up to limit songs of the chart given by topid and turns each entry into a Song.
 */
package com.beans.music.api

import com.beans.music.model.Song

internal suspend fun topListSongs(topid: Long, limit: Int): List<Song> {
    val url = "https://c.y.qq.com/v8/fcg-bin/fcg_v8_toplist_cp.fcg?format=json&page=detail&type=top&topid=$topid&song_begin=0&song_num=$limit"
    // Entries that parse to null are dropped.
    return QQMusicApi.list(QQMusicApi.get(url), "songlist").orEmpty().mapNotNull { item -> item.optJSONObject("data").let { data -> if (data != null) QQMusicApi.song(data) else QQMusicApi.song(item) } }
}
