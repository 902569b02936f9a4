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
    /** 分步模块各写各的字段：QQ / 网易云榜单卡片 */
    val rankCards: List<RankCard> = emptyList(),
    /** 酷狗每日推荐 */
    val dailySongs: List<Song> = emptyList(),
    /** QQ 热门歌单 */
    val hotPlaylists: List<Playlist> = emptyList(),
    /** 酷狗排行榜 */
    val topLists: List<RankCard> = emptyList(),
) {
    /**
     * 页面显示用：分步模块的字段并进 songs / ranks / playlists（songs 为空时用每日推荐），
     * 并清空这些字段，所以重复合并结果不变。
     */
    fun merged(): DiscoverData = copy(
        songs = songs.ifEmpty { dailySongs },
        ranks = ranks + rankCards + topLists,
        playlists = playlists + hotPlaylists,
        rankCards = emptyList(),
        dailySongs = emptyList(),
        hotPlaylists = emptyList(),
        topLists = emptyList(),
    )
}
