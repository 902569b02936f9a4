/*
 * Places the local playlist group inside a GroupCard as a single lazy-list item.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.beans.music.store.LocalPlaylist

@Composable
internal fun LazyItemScope.LibraryPlaylistItem(
    localPlaylists: State<List<LocalPlaylist>>,
    nav: NavHostController,
    renameTarget: MutableState<LocalPlaylist?>,
    deleteTarget: MutableState<LocalPlaylist?>
) {
    // The rename and delete targets are passed down as MutableState, so a menu entry writes its
    // chosen playlist into state that the caller holds.
    GroupCard {
        PlaylistGroupCardContent(
            localPlaylists,
            nav,
            renameTarget,
            deleteTarget
        )
    }
}
