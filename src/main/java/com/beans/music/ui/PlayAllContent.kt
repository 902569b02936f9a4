/*
 * Lays out a play icon, a small gap and a text label in a row, which makes it suitable as button
 * content.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.PlayAllContent() {
    // The description is null because the Text next to it already names the action, so screen
    // readers don't announce it twice.
    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
    // Adds a fixed 4 dp gap between the 18 dp icon and the label.
    Spacer(Modifier.width(4.dp))
    Text("播放全部")
}
