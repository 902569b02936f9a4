/*
 * Toggles a song's favorite through FavoritesStore, either suspending in the caller's coroutine or
 * launched in a given scope, and shows a toast when the toggle returns false.
 */
package com.beans.music.ui

import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.store.FavoritesStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class FavoriteToggle(private val song: Song) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!FavoritesStore.toggle(song)) ToastCenter.show("操作失败，请确认已登录")
    }
}

/** 收藏 / 取消收藏（挂起调用）。 */
suspend fun Song.toggleFavorite() = coroutineScope { FavoriteToggle(this@toggleFavorite)(this) }

/** 在 [scope] 里收藏 / 取消收藏 [song]；没有歌时什么也不做。 */
fun toggleFavorite(scope: CoroutineScope, song: Song?) {
    // A null song returns before any coroutine is launched.
    song ?: return
    scope.launch { FavoriteToggle(song)(this) }
}
