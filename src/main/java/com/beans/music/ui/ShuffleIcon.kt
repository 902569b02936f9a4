/*
 * Draws the shuffle icon at a fixed 18 dp with a content description.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ShuffleIcon() {
    // The size matches the download and play icons, so they line up when placed in the same row.
    Icon(Icons.Default.Shuffle, contentDescription = "随机播放", modifier = Modifier.size(18.dp))
}
