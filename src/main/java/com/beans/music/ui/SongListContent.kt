/*
 * Adapts the screen's captured state into a LazyListScope callback. The constructor holds the
 * songs, title, request, list position and the shared mutable states. Each invoke passes all of
 * them, plus the receiving scope, straight to songListContent. Because it is a function object, it
 * fits anywhere a (LazyListScope) -> Unit content lambda is expected.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.beans.music.model.Song

/** Builds the lazy list content of the song list screen from the captured screen state. */
class SongListContent(
    private val songs: List<Song>,
    private val title: String,
    private val request: SongListRequest,
    private val listState: LazyListState,
    private val progressState: State<Pair<Int, Int>?>,
    private val filterState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val selectingState: MutableState<Boolean>,
    private val selectedKeysState: MutableState<Set<String>>,
    private val reloadState: MutableIntState,
    private val revealState: MutableState<Boolean>,
    private val showAddAllState: MutableState<Boolean>,
    private val songsState: MutableState<List<Song>?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Arguments must stay in songListContent's parameter order. Several share a type, such as
        // the MutableState<Boolean> pair, so a swap would still compile.
        songListContent(
            songs,
            title,
            request,
            listState,
            progressState,
            filterState,
            errorState,
            selectingState,
            selectedKeysState,
            reloadState,
            revealState,
            showAddAllState,
            songsState,
            scope
        )
    }
}
