/*
 * Fetches 30 daily recommended songs and merges them into the shared discover accumulator.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import kotlin.jvm.internal.Ref

internal suspend fun loadEverydayRecommendPartial(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    // Any failure yields an empty list.
    val daily = runCatching { KugouMusicApi.everydayRecommend(30) }.getOrDefault(emptyList())
    updateDiscover(acc, onPartial) { it.copy(dailySongs = daily) }
}
