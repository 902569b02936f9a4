/*
 * Holds the library screen's states and, when invoked with a list scope, forwards them to
 * libraryScreenListContent.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.model.Playlist

// 列表内容：把捕获的状态转交给列表内容函数
internal class LibraryListBuilder(
    private val dialogState: MutableState<ManualImportRequest?>,
    private val playlists: State<List<Playlist>>,
    private val nav: NavHostController,
    private val busy: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val total: State<Int>,
    private val failed: State<Int>
) : (LazyListScope) -> Any? {
    /**
     * Arguments pass by position, so swapping the two State<Int> counts, total and failed, would
     * still compile.
     */
    override fun invoke(scope: LazyListScope): Any? = libraryScreenListContent(dialogState, playlists, nav, busy, selection, total, failed, scope)
}
