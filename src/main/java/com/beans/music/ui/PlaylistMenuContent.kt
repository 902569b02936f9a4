/*
 * Provides the menu entries for one local playlist. Rename and delete only record the playlist in
 * MutableState targets that the caller owns. The two move entries change the order directly in
 * LocalLibraryStore by a signed offset.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist

// Overflow menu of a local playlist; every entry closes the menu before acting.
@Composable
internal fun ColumnScope.PlaylistMenuContent(
    playlist: LocalPlaylist,
    menu: MutableState<Boolean>,
    renameTarget: MutableState<LocalPlaylist?>,
    deleteTarget: MutableState<LocalPlaylist?>
) {
    // Setting renameTarget is the entire action here, so no name changes at this point.
    DropdownMenuItem(
        text = PlaylistMenuLabels.rename,
        onClick = {
            menu.value = false
            renameTarget.value = playlist
        }
    )
    DropdownMenuItem(
        text = PlaylistMenuLabels.moveUp,
        onClick = {
            menu.value = false
            // One position up
            LocalLibraryStore.movePlaylist(playlist.id, -1)
        }
    )
    DropdownMenuItem(
        text = PlaylistMenuLabels.moveDown,
        onClick = {
            menu.value = false
            // One position down
            LocalLibraryStore.movePlaylist(playlist.id, 1)
        }
    )
    // Like rename, this only sets deleteTarget, so the store is not touched here.
    DropdownMenuItem(
        text = PlaylistMenuLabels.delete,
        onClick = {
            menu.value = false
            deleteTarget.value = playlist
        }
    )
}
