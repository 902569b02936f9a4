/*
 * Draws the KuGou playlist group title, with an import-all button in its trailing slot fed by the
 * current list from shared state.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.beans.music.model.Playlist

internal class KuGouPlaylistsHeader(
    private val kgPlaylists: MutableState<List<Playlist>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupTitle("酷狗歌单", null) { ImportAllButton(kgPlaylists.value) }
    }
}
