/*
 * Renders one song row of a lazy list: SongRow inside a Box that may animate in, with tap and long
 * press wired to the shared selecting and selectedKeys state, which is read back to mark the row.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.beans.music.model.Song

/**
 * Content of one row in the song list.
 */
internal class SongListItemContent(
    private val items: List<Song>,
    private val reveal: MutableState<Boolean>,
    private val shown: List<Song>,
    private val req: SongListRequest,
    private val selecting: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val song = items[i]
        val key = song.identityKey
        // The reveal animation is staggered for the first ten rows only.
        val lazyMod =
            if (reveal.value) Modifier.revealIn(minOf(i, 10)) else Modifier
        // Row 3 gets reveal index 3, while rows 10 and 25 both get 10.
        Box(modifier = lazyMod, contentAlignment = Alignment.TopStart) {
            // The callback is rebuilt only when key, shown or i changes, so SongRow keeps a stable
            // callback across recompositions.
            val onClick = remember(key, shown, i) { { toggleSongSelection(key, shown, i, selecting, selectedKeys) } }
            val rowAction = req.removeAction(song)
            // This is null outside selection mode; otherwise it tells whether this row's key is
            // selected.
            val selection =
                if (selecting.value) {
                    selectedKeys.value.contains(key)
                } else {
                    null
                }
            // Keyed on key alone, as this callback uses no index or list.
            val onLongClick = remember(key) { { startSongSelection(key, selecting, selectedKeys) } }
            SongRow(
                song = song,
                index = i,
                onClick = onClick,
                extraActions = rowAction,
                selection = selection,
                onLongClick = onLongClick,
            )
        }
    }
}
