package com.beans.music.ui

import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

// 车载底栏：切换收藏
internal suspend fun carBottomBarToggleFavorite(song: Song) {
    // Toggle semantics: calling twice restores the original favorite state.
    FavoritesStore.toggle(song)
}
