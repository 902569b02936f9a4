/*
 * Filter row of the song list: a SearchField whose text is read from, and written back to,
 * filterState.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.SongListFilterField(
    filterState: MutableState<String>,
) {
    val filter = filterState.value
    // Remembered once, so recomposition keeps the same callback instance. It still writes new text
    // because it captures the state object, not its current value.
    val onFilterChange = remember { { text: String -> filterState.value = text } }
    SearchField(
        filter,
        onFilterChange,
        "\u7b5b\u9009\u6b4c\u540d / \u6b4c\u624b / \u4e13\u8f91",
        Modifier.padding(
            horizontal = 16.dp,
            vertical = 4.dp
        )
    )
}
