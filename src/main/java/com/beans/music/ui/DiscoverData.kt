package com.beans.music.ui

import com.beans.music.model.Playlist
import com.beans.music.model.Song

/** 发现页的全部数据。 */
data class DiscoverData(
    val songs: List<Song> = emptyList(),
    val songsTitle: String = "推荐",
    val ranks: List<RankCard> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val error: String? = null,
)
