package com.beans.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts playback of the given song from the now-playing panel.
private fun launchPlaySong(scope: CoroutineScope, song: Song) {
    // Fire-and-forget launch, so playback is requested without blocking the caller and is
    // cancelled if the scope is cancelled.
    scope.launch { playCarNowPlayingSong(song) }
}

@Composable
private fun CarControls(
    isPlaying: Boolean,
    isBuffering: Boolean,
    hasError: Boolean,
    mode: PlayMode,
    isLarge: Boolean,
) {
    // Large layout uses 96dp for the main button and 70dp for the side buttons; the compact layout
    // uses 78dp and 60dp.
    val mainSize = if (isLarge) 96.dp else 78.dp
    val sideSize = if (isLarge) 70.dp else 60.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This when has no else branch, so adding a PlayMode value will not compile until it gets
        // an icon here.
        val modeIcon = when (mode) {
            PlayMode.SEQUENTIAL, PlayMode.REPEAT_ALL -> Icons.Filled.Repeat
            PlayMode.REPEAT_ONE -> Icons.Filled.RepeatOne
            PlayMode.SHUFFLE -> Icons.Filled.Shuffle
        }
        RoundIcon(modeIcon, mode.displayName, 48.dp, Color.White.copy(alpha = 0.85f)) {
            PlayerController.togglePlayMode()
            // Reads the controller state after toggling rather than using `mode`, which still
            // holds the value from before this click, so the toast names the newly selected mode.
            ToastCenter.show(PlayerController.state.value.playMode.displayName)
        }

        RoundIcon(Icons.Filled.SkipPrevious, "上一首", sideSize, Color.White) {
            PlayerController.previous()
        }

        Box(
            modifier = Modifier
                .size(mainSize)
                .clip(CircleShape)
                .brandPlayFill()
                .clickable {
                    // An error takes priority: the same tap retries the current track instead of
                    // toggling play/pause, matching the Refresh icon drawn below.
                    if (hasError) PlayerController.retryCurrent()
                    else PlayerController.togglePlayPause()
                },
            contentAlignment = Alignment.Center,
        ) {
            // Branch order matters: an error overrides everything else, and the spinner appears
            // only when buffering while playing, so buffering while paused still shows the play
            // icon.
            when {
                hasError -> Icon(
                    Icons.Filled.Refresh, "重试",
                    modifier = Modifier.size(mainSize * 0.5f),
                    tint = brandPlayInk(),
                )
                isBuffering && isPlaying -> CircularProgressIndicator(
                    modifier = Modifier.size(mainSize * 0.42f),
                    color = brandPlayInk(),
                    strokeWidth = 3.dp,
                )
                else -> Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    "播放/暂停",
                    modifier = Modifier.size(mainSize * 0.56f),
                    tint = brandPlayInk(),
                )
            }
        }

        RoundIcon(Icons.Filled.SkipNext, "下一首", sideSize, Color.White) {
            PlayerController.next()
        }

        // Blank 48dp slot that balances the 48dp mode button on the left, so SpaceEvenly keeps the
        // play button centred.
        Spacer(Modifier.size(48.dp))
    }
}


@Composable
private fun RoundIcon(
    icon: ImageVector,
    contentDescription: String,
    size: Dp,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(size * 0.62f),
            tint = tint,
        )
    }
}
