/*
 * Draws the bar above the bottom navigation from PlayerController.state. With no current song it
 * draws nothing. Otherwise it shows a spinning cover, the title and artists, a play/pause or retry
 * button, a next button and a thin progress line fed by rememberProgress. A tap outside the
 * buttons calls onClick.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beans.music.player.CoverRepository
import com.beans.music.player.PlayerController

/** 底栏上方的正在播放条：封面、歌名、播放 / 暂停（失败时重试）、下一首、进度线；点按打开播放界面。没有歌时不显示。 */
@Composable
fun MiniPlayer(onClick: () -> Unit) {
    // Kept as a State object rather than a delegate, since it is handed whole to PlayPauseContent.
    val state = PlayerController.state.collectAsState()
    // Returning here skips every later call, including rememberProgress and the cover lookup.
    val song = state.value.currentSong ?: return
    val (progress, duration) = rememberProgress()
    // Songs without a cover URL get one looked up, keyed on the song so a change restarts it.
    val cover by produceState(song.coverURL, song.identityKey) {
        // The song's own URL shows at once; a lookup runs only when it is null, and its result
        // replaces the value.
        value = song.coverURL
        if (song.coverURL == null) value = CoverRepository.coverFor(song)
    }
    val cs = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().background(cs.surfaceContainerLow)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Spins only while playing and not buffering, so it stops during loading.
            RotatingCover(cover, 44.dp, state.value.isPlaying && !state.value.isBuffering)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    song.name,
                    color = cs.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    song.artists,
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // After a failed load the button retries the song, as on the full player.
            IconButton(onClick = { if (state.value.loadFailed) PlayerController.retryCurrent() else PlayerController.togglePlayPause() }) {
                // The icon reads loadFailed just as the click handler does, so the icon and the
                // action stay in step.
                if (state.value.loadFailed) Icon(Icons.Default.Refresh, "重试") else PlayPauseContent(state)()
            }
            IconButton(onClick = { PlayerController.next() }) {
                Icon(Icons.Default.SkipNext, "下一首")
            }
        }
        // Example: 30 s of 120 s gives 0.25. A zero duration gives 0, and coerceIn keeps a
        // position past the end from overflowing the bar.
        val fraction = if (duration > 0) (progress / duration).toFloat().coerceIn(0f, 1f) else 0f
        // A faint 2.dp track, with the primary-coloured part drawn on top at fraction of its
        // width.
        Box(Modifier.fillMaxWidth().height(2.dp).background(cs.onSurface.copy(alpha = 0.08f))) {
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(cs.primary))
        }
    }
}
