/*
 * Renders one pager page of the player screen. Page 0 stacks the cover above a lyric preview, and
 * every other page shows the full LyricsView. The cover is either a Turntable or a round framed
 * box, chosen from the current PlayerStyleSettings style. Player, cover and lyric values are read
 * from the State holders given to the constructor, through playerStateOf, coverOf and lyricsOf.
 * Progress and duration are plain values fixed for each instance, so a new instance is needed for
 * them to advance.
 */
package com.beans.music.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.beans.music.model.LyricLine
import com.beans.music.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PagerPageContent(
    private val progress: Double,
    private val duration: Double,
    private val scope: CoroutineScope,
    private val pager: PagerState,
    private val playerState: State<PlayerUiState>,
    private val coverState: State<String>,
    private val lyricsState: State<List<LyricLine>>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // Page 0 shows the cover with a lyric preview, any other page the full lyrics
        if (page == 0) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The 56dp matches the Column's 28dp padding on each side. The cover takes the
                // smaller of 82% of that inner width and 62% of the height. For example, 400dp by
                // 600dp gives min(344 × 0.82 = 282.08, 372) = 282.08dp.
                val coverSize = minOf((maxWidth - 56.dp) * 0.82f, maxHeight * 0.62f)
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 28.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Shrinks the cover to 92% while paused. Only the round cover applies this
                    // scale; the Turntable always gets the full coverSize.
                    val scale by animateFloatAsState(if (playerStateOf(playerState).isPlaying) 1.0f else 0.92f, label = "cover")
                    val style by PlayerStyleSettings.style.collectAsState()
                    if (style == PlayerStyle.VINYL)
                        // The disc turns only while playing and not buffering. Its fraction is
                        // progress over duration, for example 30 / 120 = 0.25, and falls back to 0
                        // when duration is zero or negative.
                        Turntable(coverOf(coverState), coverSize, playerStateOf(playerState).isPlaying && !playerStateOf(playerState).isBuffering,
                            if (duration > 0) (progress / duration).toFloat() else 0f)
                    else
                        Box(Modifier.size(coverSize * scale).shadow(24.dp, CircleShape).clip(CircleShape).background(Color(0xFF15151A)).border(10.dp, Color.Black.copy(alpha = 0.55f), CircleShape).padding(10.dp), Alignment.Center) { BoxWithConstraints(Modifier.fillMaxSize()) { CoverContent(coverState, playerState) } }
                    // Small covers under 220dp get a tighter 12dp gap to save vertical space.
                    Spacer(Modifier.height(if (coverSize < 220.dp) 12.dp else 28.dp))
                    // The preview's callback launches scrollLyrics in the stored scope, so the
                    // pager scroll runs as a coroutine outside composition.
                    LyricPreview(lyricsOf(lyricsState), progress, { scope.launch { scrollLyrics(pager) } })
                }
            }
        } else LyricsView(lyricsOf(lyricsState), progress)
    }
}
