/*
 * Loads 18 recommended playlists into the accumulated discover data.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import kotlin.jvm.internal.Ref

suspend fun loadDiscoverPlaylists(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    // A failure becomes an empty list, which still replaces playlists.
    val lists = runCatching { KugouMusicApi.recommendPlaylists(18) }.getOrDefault(emptyList())
    updateDiscover(acc, onPartial) { it.copy(playlists = lists) }
}
