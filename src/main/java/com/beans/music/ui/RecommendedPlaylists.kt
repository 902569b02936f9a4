/*
 * Loads up to 18 recommended NetEase home playlists, passing the login flag, and stores them as
 * playlists through updateDiscover.
 */
package com.beans.music.ui

import com.beans.music.api.NetEaseApi
import kotlin.jvm.internal.Ref

/** 分步模块：推荐歌单。 */
suspend fun recommendedPlaylists(
    loggedIn: Boolean,
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    // Any exception from the request becomes an empty list.
    val playlists = runCatching { NetEaseApi.recommendedHomePlaylists(loggedIn, limit = 18) }
        .getOrDefault(emptyList())
    updateDiscover(acc, onPartial) { it.copy(playlists = playlists) }
}
