/*
 * Builds the body of a library card from two tappable rows. Each row reads the size of its
 * song-list State, so the count recomposes when that list changes. Tapping a row opens the
 * matching song list through nav.openSongs.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

import com.beans.music.model.Song

// Rows for downloaded and recently played songs, each showing its song count.
@Composable
internal fun ColumnScope.LibraryGroupCardContent(
    nav: NavHostController,
    downloads: State<List<Song>>,
    history: State<List<Song>>
) {
    // The count is the list size as text, so an empty list shows 0.
    CardRow(
        "\u5df2\u4e0b\u8f7d",
        Icons.Default.Download,
        Color(0xFF2EB872),
        value = downloads.value.size.toString(),
        onClick = { nav.openSongs(SongListRequest.Downloads) }
    )
    // Separates the two rows within the same group card.
    GroupDivider()
    CardRow(
        "\u6700\u8fd1\u64ad\u653e",
        Icons.Default.History,
        Color(0xFF3FA9F5),
        value = history.value.size.toString(),
        onClick = { nav.openSongs(SongListRequest.History) }
    )
}
