/*
 * Draws the cover page from two observed states and sizes the cover to the enclosing box.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.beans.music.player.PlayerUiState

/** 封面页：旋转封面，正在播放且未缓冲时旋转。 */
internal class PlayerCoverContent(
    private val cover: State<String>,
    private val state: State<PlayerUiState>,
) {
    /**
     * Because this is an extension on BoxWithConstraintsScope, it can read maxWidth. spinning is
     * true only while playing and not buffering.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        RotatingCover(
            cover = cover.value,
            size = maxWidth,
            spinning = state.value.isPlaying && !state.value.isBuffering,
        )
    }
}
