/*
 * Draws the Material playlist-add icon with a fixed content description, which is what screen
 * readers announce for it.
 */
package com.beans.music.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AddAllToListIcon() {
    Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "全部加入列表")
}
