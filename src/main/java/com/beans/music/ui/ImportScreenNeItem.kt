/*
 * Shows an import-all button for the current value of nePlaylists.
 */
package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beans.music.model.Playlist

@Composable
internal fun importScreenNeItem(nePlaylists: State<List<Playlist>>) {
    ImportAllButton(nePlaylists.value)
}
