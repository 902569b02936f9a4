/*
 * Turns NetEase top lists into rank cards, each of which opens its list as a remote playlist, and
 * passes them to updateDiscover as rankCards.
 */
package com.beans.music.ui

import com.beans.music.api.NetEaseApi
import com.beans.music.model.Playlist
import kotlin.jvm.internal.Ref

/** 分步模块：网易云排行榜榜单卡片。 */
suspend fun netEaseTopListsCards(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    // A failed fetch gives no cards, so the lambda sets rankCards to an empty list.
    val cards = runCatching { NetEaseApi.topLists() }.getOrDefault(emptyList())
        .map { list ->
            RankCard(
                title = list.name,
                subtitle = list.updateFrequency,
                coverURL = list.coverURL,
                request = SongListRequest.RemotePlaylist(
                    Playlist(id = list.id, name = list.name, coverURL = list.coverURL),
                ),
            )
        }
    updateDiscover(acc, onPartial) { it.copy(rankCards = cards) }
}
