/*
 * Reads the NetEase playlists from state, shows them in a remote playlist card, and opens a
 * playlist's songs through navigation when one is chosen.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.beans.music.model.Playlist

internal class NetEasePlaylistsItem(
    private val nav: NavHostController,
    private val nePlaylists: State<List<Playlist>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val list = nePlaylists.value
        // Keyed on nav for a stable callback, and each chosen playlist is wrapped as a
        // RemotePlaylist request before navigating.
        val onOpen = remember(nav) { { p: Playlist -> nav.openSongs(SongListRequest.RemotePlaylist(p)) } }
        RemotePlaylistCard(list, onOpen)
    }
}
