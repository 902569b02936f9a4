/*
 * Fetches 18 hot playlists and merges them into the shared discover accumulator.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import com.beans.music.api.hotPlaylists
import kotlin.jvm.internal.Ref

internal suspend fun loadHotPlaylistsPartial(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    // A failed request leaves hotPlaylists empty.
    val hot = runCatching { QQMusicApi.hotPlaylists(18) }.getOrDefault(emptyList())
    updateDiscover(acc, onPartial) { it.copy(hotPlaylists = hot) }
}
