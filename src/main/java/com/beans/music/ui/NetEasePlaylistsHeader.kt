/*
 * Builds the NetEase playlist group title with the user's nickname appended when one is loaded,
 * and hands the playlist state to NetEasePlaylistsContent for the trailing slot.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.beans.music.model.NetEaseUser
import com.beans.music.model.Playlist

internal class NetEasePlaylistsHeader(
    private val neUser: State<NetEaseUser?>,
    private val nePlaylists: State<List<Playlist>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // For example, nickname "abc" gives " · abc", while a null user or nickname gives an empty
        // suffix and leaves the bare label.
        val nick = neUser.value?.nickname?.let { " · $it" } ?: ""
        GroupTitle("网易云歌单$nick", null) { NetEasePlaylistsContent(nePlaylists) }
    }
}
