package com.beans.music.ui

import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

// 车载正在播放面板：切换收藏
internal suspend fun carNowPlayingToggleFavorite(song: Song) {
    // Toggle semantics: calling twice restores the original favorite state.
    FavoritesStore.toggle(song)
}
