/*
 * Renders one discover-page song row: the song is taken from items by index and drawn by SongRow
 * inside a Box whose modifier comes from revealModifier and the shared revealing and src states.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.beans.music.model.Song

/** 发现页歌曲列表的单行条目：按索引（最多 10）错开显现，点击回调按歌曲与数据记忆。 */
class DiscoverSongItem(
    private val items: List<Song>,
    private val revealing: MutableState<*>,
    private val src: MutableState<*>,
    private val data: DiscoverData
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must come from this same items list, or the lookup throws.
        val song = items[i]

        val onClick = remember(song, data) { SongClick(song, data) }

        Box(
            revealModifier(
                revealing, src,
                (i.coerceAtMost(10))
            ), Alignment.TopStart
        ) { SongRow(song, i, onClick = onClick) }
    }
}
