/*
 * Shows a QQ Music playlists heading whose trailing action imports every playlist currently in
 * qqPlaylists.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beans.music.model.Playlist

@Composable
internal fun LazyItemScope.importScreenQqItem(
    qqPlaylists: MutableState<List<Playlist>>
) {
    GroupTitle("QQ 音乐歌单") { ImportAllButton(qqPlaylists.value) }
}
