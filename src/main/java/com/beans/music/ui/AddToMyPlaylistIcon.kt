/*
 * Draws the library-add icon with a fixed content description, the only text that accessibility
 * services get for it.
 */
package com.beans.music.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AddToMyPlaylistIcon() {
    Icon(Icons.Default.LibraryAdd, contentDescription = "加入我的歌单")
}
