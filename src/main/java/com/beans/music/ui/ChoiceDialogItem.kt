/*
 * Renders one row of a choice list inside a lazy list. The entry whose index equals selected gets
 * a trailing check mark and the primary color, and a tap reports that row's index to onResult.
 */
package com.beans.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.ChoiceDialogItem(
    index: Int,
    options: List<String>,
    selected: Int,
    onResult: (Int) -> Unit,
) {
    val text = options[index] + if (index == selected) "  ✓" else ""
    val color = if (index == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    // Remembered with index and onResult as keys, so the same click lambda is kept across
    // recompositions until one of them changes.
    val onClick = remember(index, onResult) { { onResult(index) } }
    Text(text, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), color = color)
}
