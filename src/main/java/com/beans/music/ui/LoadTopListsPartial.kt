/*
 * Requests 20 rank lists, maps each to a card and merges them into the shared accumulator.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import kotlin.jvm.internal.Ref

internal suspend fun loadTopListsPartial(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    val topLists = runCatching { KugouMusicApi.topLists(20) }.getOrDefault(emptyList()).map {
        // Each card carries a KugouRank request built from the list's id, name and cover.
        RankCard(
            title = it.name, subtitle = it.updateFrequency, coverURL = it.coverURL,
            request = SongListRequest.KugouRank(it.id, it.name, it.coverURL),
        )
    }
    updateDiscover(acc, onPartial) { it.copy(topLists = topLists) }
}
