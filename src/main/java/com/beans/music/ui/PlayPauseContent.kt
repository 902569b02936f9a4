/*
 * Picks the play/pause button's content from the player UI state and recomposes whenever
 * state.value changes.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beans.music.player.PlayerUiState

/** 缓冲中且正在播放时显示加载圈，其余显示播放/暂停图标。 */
internal class PlayPauseContent(
    private val state: State<PlayerUiState>,
) {
    @Composable
    operator fun invoke() {
        // The small spinner shows only when the player is buffering and playing at the same time.
        if (state.value.isBuffering && state.value.isPlaying) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
        } else {
            // Every other case shows an icon: Pause while playing, otherwise PlayArrow. So
            // buffering while paused still shows the play arrow.
            Icon(
                imageVector = if (state.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = "播放/暂停",
                modifier = Modifier.size(28.dp),
            )
        }
    }
}
