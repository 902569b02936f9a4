/*
 * Shows the current play mode's icon in translucent white, with the mode's displayName as the
 * content description.
 */
package com.beans.music.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerUiState

class PlayModeIcon(private val playerState: State<PlayerUiState>) {
    @Composable
    operator fun invoke() {
        // Used as an expression with no else branch, this when must cover every PlayMode, so any
        // new mode needs an icon here.
        val icon =
            when (playerStateOf(playerState).playMode) {
                // Sequential and repeat-all share one icon, so only the content description tells
                // them apart.
                PlayMode.SEQUENTIAL, PlayMode.REPEAT_ALL -> Icons.Default.Repeat
                PlayMode.REPEAT_ONE -> Icons.Default.RepeatOne
                PlayMode.SHUFFLE -> Icons.Default.Shuffle
            }
        Icon(icon, playerStateOf(playerState).playMode.displayName, tint = Color.White.copy(alpha = 0.85f))
    }
}
