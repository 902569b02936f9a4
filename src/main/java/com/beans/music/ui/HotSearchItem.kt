/*
 * Adds one lazy-list item holding a titled, wrapping row of ranked hot-search keyword chips.
 * Tapping a chip first runs the search callback and then records the keyword in search history.
 * The title names the given source only when it is NetEase or Kugou. Any other source, including
 * null, is titled as QQ. The first three keywords get highlighted container and badge colors,
 * white rank numbers and heavier text.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.beans.music.model.SongSource
import com.beans.music.store.SearchHistoryStore

@OptIn(ExperimentalLayoutApi::class)
internal fun LazyListScope.HotSearchSection(
    source: SongSource?,
    hot: List<String>,
    onSearch: (String) -> Unit
) {
    // The title and every chip share this single item, so the whole section scrolls and recomposes
    // as one unit.
    item {
        // Sources other than NetEase and Kugou fall back to QQ
        val hotSource = source?.takeIf { it == SongSource.NETEASE || it == SongSource.KUGOU } ?: SongSource.QQ
        // The title is the chosen source's display name followed by the hot-search suffix. For
        // example, a null source gives QQ's display name.
        GroupTitle(hotSource.displayName + "热搜")
        FlowRow(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The index drives both the shown rank (index + 1) and the top-three styling (indices
            // 0 to 2). An empty list leaves only the title.
            hot.forEachIndexed { index, keyword ->
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(if (index < 3) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh)
                        .clickable {
                            // The search callback fires before the keyword is added to history.
                            onSearch(keyword)
                            SearchHistoryStore.add(keyword)
                        }
                        .padding(start = 6.dp, top = 5.dp, end = 14.dp, bottom = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // A 22dp circular badge holds the 1-based rank, so index 0 shows "1".
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(if (index < 3) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            (index + 1).toString(),
                            color = if (index < 3) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    // With maxLines = 1, each chip stays one line tall, and FlowRow moves whole
                    // chips to a new row when space runs out.
                    Text(
                        keyword,
                        fontWeight = if (index < 3) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
