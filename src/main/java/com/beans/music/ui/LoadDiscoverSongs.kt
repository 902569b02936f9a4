/*
 * Loads daily picks when logged in or 30 new songs otherwise, then stores them in the accumulated
 * discover data.
 */
package com.beans.music.ui

import com.beans.music.api.NetEaseApi
import kotlin.jvm.internal.Ref

suspend fun loadDiscoverSongs(
    loggedIn: Boolean,
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit
) {
    var songs = runCatching {
        if (loggedIn) NetEaseApi.dailyRecommend() else NetEaseApi.newSongs(
            30
        )
    }.getOrDefault(emptyList())
    // When logged out, this repeats the identical request.
    if (songs.isEmpty()) songs = runCatching { NetEaseApi.newSongs(30) }.getOrDefault(emptyList())
    updateDiscover(acc, onPartial) {
        it.copy(
            songs = songs
        )
    }
}
