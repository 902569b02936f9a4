/*
 * Records the current keyword in search history, then plays the tapped song, passing along the
 * result's whole song list.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState

import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.SearchHistoryStore

internal fun PlaySongAction(
    song: Song,
    result: SearchResult,
    keyword: MutableState<String>
) {
    SearchHistoryStore.add(keyword.value)
    // The result must be SearchResult.Songs. Any other variant throws ClassCastException after the
    // keyword is already saved.
    PlayerController.playSong(song, (result as SearchResult.Songs).items)
}

/** 搜索结果里一首歌的点击：记下关键词并播放整份结果。 */
internal fun SearchResult.SongClickAction(song: Song, keyword: MutableState<String>): () -> Unit =
    { PlaySongAction(song, this, keyword) }
