/*
 * Shows qqPlaylists as a remote playlist card; tapping a playlist opens its song list through a
 * RemotePlaylist request without importing it.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.beans.music.model.Playlist

@Composable
internal fun LazyItemScope.importScreenRemoteItem(
    qqPlaylists: MutableState<List<Playlist>>,
    nav: NavHostController
) {
    RemotePlaylistCard(qqPlaylists.value) { p ->
        nav.openSongs(SongListRequest.RemotePlaylist(p))
    }
}
