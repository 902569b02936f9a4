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
    // Rename and delete only record the playlist in shared state and act on nothing here, so
    // whoever observes that state decides what happens next.
    DropdownMenuItem(
        text = ComposableSingletonsLibraryScreenKt.lambda_3,
        onClick = {
            menu.value = false
            renameTarget.value = playlist
        }
    )
    // Offset -1 moves the playlist one place toward the top; the store is called directly, without
    // confirmation.
    DropdownMenuItem(
        text = ComposableSingletonsLibraryScreenKt.lambda_4,
        onClick = {
            menu.value = false
            // One position up
            LocalLibraryStore.movePlaylist(playlist.id, -1)
        }
    )
    DropdownMenuItem(
        text = ComposableSingletonsLibraryScreenKt.lambda_5,
        onClick = {
            menu.value = false
            // One position down
            LocalLibraryStore.movePlaylist(playlist.id, 1)
        }
    )
    // Delete only sets deleteTarget, so no removal happens from this menu itself.
    DropdownMenuItem(
        text = ComposableSingletonsLibraryScreenKt.lambda_6,
        onClick = {
            menu.value = false
            deleteTarget.value = playlist
        }
    )
}
