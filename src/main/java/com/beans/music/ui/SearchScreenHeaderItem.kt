/*
 * Draws the top of the search screen: a title, a query field, source chips and a type switcher.
 * Each control reads from and writes back to the MutableState holders given to the constructor, so
 * the owning screen sees every change. Submitting the query also records the current keyword in
 * SearchHistoryStore and then clears focus.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.beans.music.core.Prefs
import com.beans.music.model.SongSource
import com.beans.music.store.SearchHistoryStore

internal class SearchScreenHeaderItem(
    private val keyword: MutableState<String>,
    private val focus: FocusManager,
    private val typeState: MutableState<SearchType>,
    private val sourceState: MutableState<SongSource?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        PageHeader(title = "搜索")
        SearchField(
            query = keyword.value,
            onQueryChange = { keyword.value = it },
            placeholder = "搜索歌曲、歌手、专辑",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            onSearch = { SearchHistoryStore.add(keyword.value); focus.clearFocus() },
        )

        Spacer(Modifier.height(6.dp))
        // A null selection means all sources and is saved as the string "all" under the same
        // preference key. A chosen source is saved as its raw value.
        SearchSourceChips(
            selected = sourceState.value,
            onSelect = {
                sourceState.value = it
                Prefs.putString("beans.search.source", it?.raw ?: "all")
            },
        )

        // The switcher reads the selected index from the ordinal, and onSelect looks the index up
        // in entries, so both follow declaration order. For example, tapping the second pill sets
        // the type to the entry whose ordinal is 1, and that pill then shows as selected.
        PillSwitcher(
            items = SearchType.entries.map { it.label },
            selectedIndex = typeState.value.ordinal,
            onSelect = { typeState.value = SearchType.entries[it] },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp).width(252.dp),
        )

    }
}
