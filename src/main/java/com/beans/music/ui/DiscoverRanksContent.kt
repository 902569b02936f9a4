/*
 * Renders a ranked list of cards inside a caller's Column, where tapping a row opens a songs
 * screen for that card's request. The expanded or collapsed choice lives in a MutableState owned
 * by the caller, so flipping it here recomposes the list with either four rows or all of them. A
 * toggle row appears only when there are more than four ranks.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Content is an extension on ColumnScope, so it must be invoked inside a Column, where the rows
 * stack vertically.
 */
internal class DiscoverRanksContent(
    private val data: DiscoverData,
    private val ranksExpanded: MutableState<Boolean>,
    private val nav: NavHostController,
) {

    @Composable
    fun ColumnScope.Content() {

        // Collapsed view shows only the first four ranks
        val ranks = if (ranksExpanded.value) data.ranks else data.ranks.take(4)

        // Dividers go only between rows (index above zero) and are inset by 72dp.
        ranks.forEachIndexed { i, card ->

            if (i > 0) GroupDivider(72.dp)
            Row(
                Modifier.fillMaxWidth().clickable { nav.openSongs(card.request) }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The shown rank is one-based, so index 0 shows 1; indices 0 to 2 use the primary
                // color and the rest a muted one.
                Text("${i + 1}", modifier = Modifier.width(22.dp), fontWeight = FontWeight.Bold, color = if (i < 3) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                if (card.coverURL != null) {

                    Cover(card.coverURL, 48.dp, 10.dp)
                }
                else {

                    // With no cover URL, a 48dp rounded box with a gradient derived from the title
                    // shows the title's first two characters, or just one for a one-character
                    // title.
                    Box(Modifier.size(48.dp).clip(RoundedCornerShape(10.dp)).background(placeholderGradient(card.title)), contentAlignment = Alignment.Center) {

                        Text(card.title.take(2), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                Spacer(Modifier.width(12.dp))
                // The weight gives this column the leftover width, which keeps the arrow icon at
                // the row's right end.
                Column(Modifier.weight(1f)) {

                    Text(card.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, fontWeight = FontWeight.Medium)
                    // An empty subtitle is skipped, leaving the title alone in the row.
                    if (card.subtitle.isNotEmpty()) {

                        Text(card.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
            }
        }
        // This tests the full list size, not the shown slice, so the toggle stays visible after
        // expanding.
        if (data.ranks.size > 4) {

            GroupDivider(0.dp)
            // Clicking flips the shared flag; the collapsed label carries the total count, so 10
            // ranks show 10 while only four are listed.
            Text(if (ranksExpanded.value) "收起" else "展开全部（${data.ranks.size}）", modifier = Modifier.fillMaxWidth().clickable { ranksExpanded.value = !ranksExpanded.value }.padding(12.dp), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
