/*
 * Draws one song row of a lazy search list, picked by index from items. While revealResults is
 * set, the row is wrapped in a revealIn modifier keyed from the keyword, source and type state.
 * Clicks go to an action built by result.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlin.math.min

internal class SearchItemContent(
    private val items: List<Song>,
    private val revealResults: MutableState<Boolean>,
    private val keyword: MutableState<String>,
    private val source: MutableState<SongSource?>,
    private val type: MutableState<SearchType>,
    private val result: SearchResult,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song = items[index]
        val modifier = if (revealResults.value) {
            Modifier.revealIn(
                min(index, 10),
                searchKey(keyword.value, source.value, type.value),
            )
        } else {
            Modifier
        }
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            SongRow(
                song = song,
                onClick = remember(keyword, song, result) { result.SongClickAction(song, keyword) },
            )
        }
    }
}
