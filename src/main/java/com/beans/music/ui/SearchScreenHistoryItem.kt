/*
 * Shows past searches as wrapped, pill-shaped chips under a heading that has a clear button. The
 * list is read from the history State during composition, so the chips are redrawn whenever that
 * State changes. Tapping a chip only copies its text into the keyword holder, while clearing goes
 * through SearchHistoryStore.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.beans.music.store.SearchHistoryStore

internal class SearchScreenHistoryItem(
    private val history: State<List<String>>,
    private val keyword: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupTitle("搜索历史") {
            TextButton(onClick = { SearchHistoryStore.clear() }) {
                Text("清空")
            }
        }
        // Chips wrap onto new rows with 8dp gaps in both directions. An empty history leaves the
        // heading and its clear button with no chips below.
        FlowRow(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Entries are drawn exactly as listed, so a duplicate appears twice. The clip comes
            // before the background so the fill is rounded. The padding comes after clickable, so
            // the whole pill, padding included, responds to taps.
            history.value.forEach { h ->
                Text(
                    h,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable { keyword.value = h }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                )
            }
        }
    }
}
