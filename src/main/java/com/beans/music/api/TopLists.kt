/*
 * Loads the chart index and keeps each chart that has an id and is not rejected by
 * isNonSongTopList.
 */
package com.beans.music.api

import com.beans.music.model.QQTopInfo

internal suspend fun topLists(): ArrayList<QQTopInfo> {
    val root = QQMusicApi.get("https://c.y.qq.com/v8/fcg-bin/fcg_myqq_toplist.fcg?format=json")
    // Falls back to the root when there is no data object.
    val data = root.optJSONObject("data") ?: root
    return ArrayList(QQMusicApi.list(data, "topList").orEmpty().mapNotNull { item ->
        val id = QQMusicApi.n(item, "id") ?: return@mapNotNull null
        // Uses topTitle first, then title, then an empty string.
        val title = QQMusicApi.s(item, "topTitle") ?: QQMusicApi.s(item, "title").orEmpty()
        if (QQMusicApi.isNonSongTopList(id, title)) return@mapNotNull null
        // Keeps at most three sample song names.
        val songs = QQMusicApi.list(item, "songList").orEmpty().mapNotNull { QQMusicApi.s(it, "songname") }.take(3)
        QQTopInfo(id, title, QQMusicApi.s(item, "subTitle").orEmpty(), songs, QQMusicApi.normalizedQQImageURL(item.opt("picUrl")))
    })
}
