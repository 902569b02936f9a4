/*
 * A suspending action that passes the held song to FavoritesStore.toggle. The class is visible
 * only within this file.
 */
package com.beans.music.ui

import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

/** 收藏/取消收藏（挂起调用）。 */
private class ToggleFavoriteAction(
    private val song: Song,
) {
    suspend operator fun invoke() {
        FavoritesStore.toggle(song)
    }
}
