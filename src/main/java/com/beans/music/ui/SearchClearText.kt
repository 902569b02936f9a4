/*
 * Draws a text label in the theme's onSurfaceVariant colour, so it shows as a muted, secondary
 * action.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SearchClearText() {
    Text("清除", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
