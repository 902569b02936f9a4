/*
 * Requests 30 QQ daily recommendations and writes their songs and title into the Discover data
 * through updateDiscover.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import com.beans.music.api.dailyForYou
import kotlin.jvm.internal.Ref

/** 分步模块：QQ 每日 30 首「为你推荐」。把返回的标题写进 part.songsTitle，没有标题时保留原值。 */
suspend fun qqDailyForYou(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    // On failure result is null, so songs become empty while songsTitle keeps its current value.
    val result = runCatching { QQMusicApi.dailyForYou(30) }.getOrNull()
    updateDiscover(acc, onPartial) { part ->
        part.copy(songs = result?.songs.orEmpty(), songsTitle = result?.title ?: part.songsTitle)
    }
}
