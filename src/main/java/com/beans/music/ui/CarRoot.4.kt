package com.beans.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import com.beans.music.model.LyricLine
import com.beans.music.player.CoverRepository
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlin.collections.emptyList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private fun lyricLineIndex(lines: List<LyricLine>, progress: Double): Int = currentLineIndex(lines, progress)

@Composable
private fun CarNowPlayingPanel(modifier: Modifier, onExpand: () -> Unit) {
    val playerState by PlayerController.state.collectAsState()
    val currentSong = playerState.currentSong
    val (progress, duration) = rememberProgress()
    val scope = rememberCoroutineScope()
    var showQueue by remember { mutableStateOf(false) }
    var showAddToPlaylist by remember { mutableStateOf(false) }
    var showSwitchSource by remember { mutableStateOf(false) }

    val playlists by LocalLibraryStore.playlists.collectAsState()
    val neteaseFavorites by FavoritesStore.neteaseFavoriteSongs.collectAsState()
    val qqFavorites by FavoritesStore.qqFavoriteSongs.collectAsState()
    val kugouFavorites by FavoritesStore.kugouFavoriteSongs.collectAsState()
    // The favourite and playlist flows are listed as keys only so that isLiked is recomputed
    // whenever any of them emits; none of them is read inside the block.
    val liked = remember(currentSong, playlists, neteaseFavorites, qqFavorites, kugouFavorites) { FavoritesStore.isLiked(currentSong) }

    // Keyed on identityKey, so the producer restarts only when the song itself changes. A song
    // that already carries a coverURL never calls CoverRepository.
    val cover by produceState<String?>(initialValue = currentSong?.coverURL, currentSong?.identityKey) {
        value = currentSong?.coverURL
        if (currentSong != null && currentSong.coverURL == null) {
            value = CoverRepository.coverFor(currentSong)
        }
    }

    // Starts from any cached lyrics returned by peek so a song seen before shows its lines at
    // once, then replaces them with the full fetch. A null value means still loading, and an empty
    // list means no lyrics, which the preview below keeps apart.
    val lyrics by produceState<List<LyricLine>?>(initialValue = currentSong?.let { LyricsRepository.peek(it) }, currentSong?.identityKey) {
        value = currentSong?.let { LyricsRepository.peek(it) }
        if (currentSong == null) {
            value = emptyList()
            return@produceState
        }
        // A failed or empty fetch becomes an empty list, so the preview shows the no-lyrics text
        // instead of staying in the loading state forever.
        value = LyricsRepository.lyrics(currentSong) ?: emptyList()
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF111116)),
    ) {
        // The blurred backdrop is skipped until a cover URL exists; the gradient drawn over it
        // keeps the white text readable either way.
        if (cover != null) {
            BlurredBackdrop(url = cover, blurDp = 70.dp, alpha = 0.55f, modifier = Modifier.fillMaxSize())
        }
        Box(modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(colors = listOf(Color.Black.copy(alpha = 0.2f), Color.Black.copy(alpha = 0.7f)))
        ))

        if (currentSong == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(com.beans.music.R.drawable.splash_dog),
                    contentDescription = null,
                    modifier = Modifier.size(140.dp).clip(CircleShape),
                )
                Spacer(Modifier.height(16.dp))
                Text("挑一首歌开始播放吧", color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("正在播放", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The player's source label takes priority; the song's own source name is
                        // shown only when there is no label.
                        Text(
                            playerState.sourceLabel?.let { "来自 $it" } ?: currentSong.source.displayName,
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    GlassButton(Icons.Filled.OpenInFull, "全屏播放", onExpand)
                }

                // Big cover; BoxWithConstraints turns the measured width into the
                // turntable diameter.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true),
                    ) {
                    // The diameter is the measured square width; the aspect ratio above matches
                    // height first, so the turntable fits the weighted space. Progress is guarded
                    // against a zero duration before playback is ready.
                    PlayerCover(
                        cover = cover,
                        diameter = maxWidth,
                        isPlaying = playerState.isPlaying && !playerState.isBuffering,
                        progress = if (duration > 0) (progress / duration).toFloat() else 0f,
                        modifier = Modifier.clickable(onClick = onExpand),
                    )
                    }
                }

                Text(
                    text = currentSong.name,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = currentSong.artists,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(10.dp))
                // Pre-compute the active lyric body once
                val lyricBody = remember(lyrics) { lyrics?.let { lyricBody(it) } }
                // Lyric preview — 3 lines centered, current bright + larger
                Column(
                    modifier = Modifier.fillMaxWidth().height(92.dp).clickable(onClick = onExpand),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // Nothing is drawn while lyrics are loading, so the fixed-height box keeps the
                    // layout from jumping.
                    if (lyricBody == null) {
                        // still loading
                    } else if (lyricBody.isEmpty()) {
                        Text("暂无歌词", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                    } else {
                        // The index is clamped to zero so that a position before the first timed
                        // line still shows the first line instead of indexing at -1.
                        val index = lyricLineIndex(lyricBody, progress).coerceAtLeast(0)
                        // Halves the user's extra lyric scale for this compact preview: a
                        // lyricScale() of 1.4 gives 1.2 here, and 1.0 stays 1.0.
                        val scale = (lyricScale() - 1f) * 0.5f + 1f  // half of the extra lyric scale
                        if (index > 0) Text(
                            text = lyricBody[index - 1].text,
                            color = Color.White.copy(alpha = 0.35f),
                            fontSize = 14f.sp * scale,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // An empty line, such as an instrumental gap, is shown as a note symbol so
                        // the bright centre row never looks blank.
                        Text(
                            text = lyricBody[index].text.ifEmpty { "♪" },
                            color = Color.White,
                            fontSize = 19f.sp * scale,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // When the current line has a translation, it takes the third slot and the
                        // next line is not shown; the next line fills that slot only when there is
                        // no translation.
                        lyricBody[index].translation?.let {
                            Text(
                                text = it,
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 13f.sp * scale,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        } ?: lyricBody.getOrNull(index + 1)?.let {
                            Text(
                                text = it.text,
                                color = Color.White.copy(alpha = 0.35f),
                                fontSize = 14f.sp * scale,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // Seek bar
                val seekProgress = if (duration > 0) ((progress / duration).toFloat()).coerceIn(0f, 1f) else 0f
                // Remembered per duration so SeekBar gets a stable callback. A fraction p of 0.25
                // on a 200-second track seeks to 50 seconds.
                val onSeek = remember(duration) { { p: Float -> PlayerController.seekTo(p * duration) } }
                SeekBar(progress = seekProgress, onSeek = onSeek)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(formatTime(progress), color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatTime(duration), color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp)
                }

                // Controls
                CarControls(
                    isPlaying = playerState.isPlaying,
                    isBuffering = playerState.isBuffering,
                    loadFailed = playerState.loadFailed,
                    playMode = playerState.playMode,
                    compact = false,
                )

                // Action row — favorite / add to playlist / switch version / queue
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    LabeledAction(
                        icon = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        label = if (liked) "已收藏" else "收藏",
                        onClick = remember(scope, currentSong) { { toggleFavorite(scope, currentSong) } },
                    )
                    LabeledAction(
                        icon = Icons.AutoMirrored.Filled.PlaylistAdd,
                        label = "加入歌单",
                        onClick = remember { { showAddToPlaylist = true } },
                    )
                    LabeledAction(
                        icon = Icons.Filled.SwapHoriz,
                        label = "换版本",
                        onClick = remember { { showSwitchSource = true } },
                    )
                    LabeledAction(
                        icon = Icons.Filled.QueueMusic,
                        label = "播放列表",
                        onClick = remember { { showQueue = true } },
                    )
                }
            }
        }
    }

    // The sheets and dialogs sit outside the panel Box so they are not clipped to its rounded
    // shape.
    if (showQueue) {
        AppBottomSheet(onDismissRequest = remember { { showQueue = false } }) {
            QueueSheet()
        }
    }
    // The dialogs also require a current song, so they close if playback clears the song while one
    // is open.
    if (showSwitchSource && currentSong != null) {
        SwitchSourceDialog(song = currentSong, onDismiss = remember { { showSwitchSource = false } })
    }
    if (showAddToPlaylist && currentSong != null) {
        AddToPlaylistDialog(listOf(currentSong), onDismiss = remember { { showAddToPlaylist = false } })
    }
}
