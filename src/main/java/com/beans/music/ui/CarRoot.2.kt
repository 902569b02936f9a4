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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beans.music.model.LyricLine
import com.beans.music.player.CoverRepository
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.launch

@Composable
private fun CarBottomBar(onClick: () -> Unit) {
    val state by PlayerController.state.collectAsState()
    val song = state.currentSong
    // Progress is polled every 400 ms, which sets how quickly the lyric line and bar follow
    // playback.
    val (progress, duration) = rememberProgress(400)
    val scope = rememberCoroutineScope()
    val playlists by LocalLibraryStore.playlists.collectAsState()
    val neteaseFavs by FavoritesStore.neteaseFavoriteSongs.collectAsState()
    val qqFavs by FavoritesStore.qqFavoriteSongs.collectAsState()
    val kugouFavs by FavoritesStore.kugouFavoriteSongs.collectAsState()
    // Keys include every favorites flow and the playlists so the heart refreshes when any source
    // changes, even though isLiked only reads from the store.
    val liked = remember(song, playlists, neteaseFavs, qqFavs, kugouFavs) { FavoritesStore.isLiked(song) }

    // Keyed on identityKey as well as the URL, so switching between two songs that both lack a
    // cover URL still restarts the lookup.
    val coverUrl by produceState<String?>(song?.coverURL, song?.identityKey) {
        value = song?.coverURL
        if (song != null && song.coverURL == null) value = CoverRepository.coverFor(song)
    }
    // Seeded with the cached peek so a known song shows lyrics at once; the body overwrites it
    // with the fetched result, and a null or failed fetch becomes an empty list rather than
    // staying null.
    val lyrics by produceState<List<LyricLine>?>(song?.let { LyricsRepository.peek(it) }, song?.identityKey) {
        value = song?.let { LyricsRepository.peek(it) }
        value = if (song == null) emptyList() else LyricsRepository.lyrics(song) ?: emptyList()
    }

    // 底栏（圆角 pill）
    Box(
        Modifier.fillMaxWidth()
            .padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 10.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF15151B)),
    ) {
        // 玻璃化：模糊封面 + 暗化
        coverUrl?.let { url ->
            BlurredBackdrop(url, 50.dp, dim = 0.45f, modifier = Modifier.matchParentSize())
        }
        // Extra dark layer drawn over the blurred cover (or the plain fill when there is none) so
        // white text stays readable on bright covers.
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
        Column {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 封面（播放时旋转）
                RotatingCover(
                    coverUrl,
                    size = 64.dp,
                    rotating = state.isPlaying && !state.isBuffering, // 缓冲时停转
                    modifier = Modifier.clickable(onClick = onClick),
                )
                Spacer(Modifier.width(12.dp))

                // 歌名 + 当前歌词
                Column(Modifier.weight(1f).clickable(onClick = onClick)) {
                    Text(
                        song?.name ?: "未在播放",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    val bodyLyrics = remember(lyrics) { lyrics?.let { lyricBody(it) } }
                    // lyricLineIndex can return a negative index before the first timed line, so
                    // it is clamped to 0 to show the opening line instead of throwing.
                    val currentLine = bodyLyrics?.takeIf { it.isNotEmpty() }?.let { it[lyricLineIndex(it, progress).coerceAtLeast(0)] }
                    // An empty lyric line, or none loaded, falls back to the artist text, so this
                    // row is never blank while a song is set.
                    val lyricText = currentLine?.text?.takeIf { it.isNotEmpty() } ?: song?.artists.orEmpty()
                    Text(
                        lyricText,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }

                // The like button is hidden with no song, since likeCurrent needs a concrete song
                // to store.
                if (song != null) LikeButton(liked, { scope.launch { FavoritesStore.likeCurrent(song) } }, 30.dp, Color.White.copy(alpha = 0.85f))

                RoundIcon(Icons.Default.SkipPrevious, "上一首", 54.dp, Color.White) { PlayerController.previous() }

                Box(
                    Modifier.size(64.dp).clip(CircleShape).brandPlayFill().clickable {
                        // While loadFailed is set, the main button retries the current song
                        // instead of toggling, matching the refresh icon drawn below.
                        if (state.loadFailed) PlayerController.retryCurrent() else PlayerController.togglePlayPause()
                    },
                    contentAlignment = Alignment.Center,
                ) {
                    when {
                        // 加载失败：显示"重试"
                        state.loadFailed -> Icon(Icons.Default.Refresh, "重试", Modifier.size(32.dp), brandPlayInk())
                        // The spinner shows only when buffering during playback; a paused buffer
                        // keeps the play icon so the user can still start it.
                        state.isBuffering && state.isPlaying -> CircularProgressIndicator(
                            Modifier.size(26.dp), color = brandPlayInk(), strokeWidth = 3.dp,
                        )
                        else -> Icon(
                            if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            "播放/暂停", Modifier.size(38.dp), brandPlayInk(),
                        )
                    }
                }

                RoundIcon(Icons.Default.SkipNext, "下一首", 54.dp, Color.White) { PlayerController.next() }
            }
            // 底部进度条
            val frac = if (duration > 0) (progress / duration).toFloat().coerceIn(0f, 1f) else 0f
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp)
                    .height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))
            ) {
                Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(Color.White))
            }
        }
    }
}
