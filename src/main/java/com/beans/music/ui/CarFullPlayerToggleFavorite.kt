package com.beans.music.ui

import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

// 车载全屏播放器：切换收藏
internal suspend fun carFullPlayerToggleFavorite(song: Song) {
    // Toggle semantics: calling twice restores the original favorite state.
    FavoritesStore.toggle(song)
}
