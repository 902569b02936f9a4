/*
 * Adapts the search screen's state holders into a lambda that fills a LazyListScope, so it can be
 * used wherever a list content block is expected. Each time the list is built, it hands every
 * holder, the navigation controller and the scope to searchListContent.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.navigation.NavHostController
import com.beans.music.model.SongSource

internal class SearchListBuilder(
    private val keyword: MutableState<String>,
    private val focus: FocusManager,
    private val typeState: MutableState<SearchType>,
    private val sourceState: MutableState<SongSource?>,
    private val history: State<List<String>>,
    private val result: MutableState<SearchResult?>,
    private val loading: MutableState<Boolean>,
    private val showing: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val hot: MutableState<List<String>>,
    private val navController: NavHostController,
) : (LazyListScope) -> Unit {
    /**
     * Passes the holders themselves, not their current values, so any writes made through them
     * land in the same state the caller observes.
     */
    override fun invoke(scope: LazyListScope) {
        searchListContent(
            keyword,
            focus,
            typeState,
            sourceState,
            history,
            result,
            loading,
            showing,
            err,
            hot,
            navController,
            scope,
        )
    }
}
