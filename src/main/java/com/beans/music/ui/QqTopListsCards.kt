/*
 * Maps QQ top lists to rank cards that open through SongListRequest.QQTop, and passes them to
 * updateDiscover as rankCards.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import kotlin.jvm.internal.Ref

/** 分步模块：QQ 排行榜榜单卡片。副标题取前两首歌名，没有时用榜单副标题。 */
suspend fun qqTopListsCards(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    val cards = runCatching { QQMusicApi.topLists() }.getOrDefault(emptyList())
        .map { info ->
            RankCard(
                title = info.name,
                subtitle = info.topSongNames.take(2).joinToString(" / ").ifEmpty { info.subTitle },
                coverURL = info.coverURL,
                request = SongListRequest.QQTop(info.id, info.name, info.coverURL),
            )
        }
    updateDiscover(acc, onPartial) { it.copy(rankCards = cards) }
}
