/*
 * Renders one grouped card with two import rows, for Spotify and Apple Music share links.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.importScreenCardsItem(
    spotifyDialog: MutableState<Boolean>,
    appleDialog: MutableState<Boolean>
) {
    GroupCard {
        // A tap only sets that row's dialog flag to true; the dialog is drawn and closed wherever
        // that state is read.
        CardRow("导入 Spotify 歌单", Icons.Default.Link, Color(0xFF1DB954),
            "粘贴歌单分享链接，自动找 QQ / 网易云上的同一首来播",
            onClick = { spotifyDialog.value = true })
        CardRow(
            "导入 Apple Music 歌单", Icons.Default.Link, Color(0xFFFA2D48),
            "粘贴歌单 / 专辑分享链接，不需要 Apple Music 会员",
            onClick = { appleDialog.value = true }
        )
    }
}
