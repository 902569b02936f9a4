/*
 * Fetches the Bilibili music ranking and passes it to updateDiscover as songs; a failed fetch
 * becomes an empty list.
 */
package com.beans.music.ui

import com.beans.music.api.BilibiliApi
import kotlin.jvm.internal.Ref

/** 分步模块：B 站音乐区排行榜。 */
suspend fun bilibiliMusicRanking(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    val songs = runCatching { BilibiliApi.musicRanking() }.getOrDefault(emptyList())
    updateDiscover(acc, onPartial) { it.copy(songs = songs) }
}
