package com.beans.music.ui

import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

import kotlinx.coroutines.CoroutineScope

class FavoriteToggle(private val song: Song) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A false result from the toggle is shown as a failure toast; nothing else reports it.
        if (!FavoritesStore.toggle(song)) ToastCenter.show("操作失败，请确认已登录")
    }
}
