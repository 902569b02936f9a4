package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.launch

private object CarColor {
    val Accent = Color(0xFF1DB954)
}

/** 车机根容器：默认显示迷你播放器条，点开进沉浸 Now Playing。 */
@Composable
fun CarRoot() {
    // Starts collapsed on every first composition, and is kept only by remember, so it resets to
    // the mini bar when CarRoot leaves the composition.
    var full by remember { mutableStateOf(false) }
    if (full) CarFullPlayer(onCollapse = { full = false })
    else CarMiniBar(onExpand = { full = true })
}

@Composable
private fun CarMiniBar(onExpand: () -> Unit) {
    val state by PlayerController.state.collectAsState()
    val song = state.currentSong

    // 底栏封面：缺封面时补取
    val cover by produceState<String?>(null, song?.identityKey) {
        value = song?.coverURL
        if (song != null && song.coverURL == null) value = CoverRepository.coverFor(song)
    }
    val (position, duration) = rememberProgress(state.progressMs)
    // Guards duration 0 so the ratio never divides by zero, and clamps a position past the end to
    // 1; for example 90000 of 180000 ms gives 0.5.
    val progressFraction = if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f

    Row(
        Modifier
            .fillMaxWidth()
            .height(80.dp)
            .background(Color(0xFF121118))
            .clickable(enabled = song != null) { onExpand() }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlayerCover(
            cover = cover,
            size = 58.dp,
            isPlaying = state.isPlaying && !state.isBuffering,
            progress = progressFraction,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                song?.name ?: "未在播放",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (song != null) {
                Text(
                    song.artists,
                    color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // With no song, play and next are disabled together with the expand tap.
        IconButton(enabled = song != null, onClick = { PlayerController.playPause() }) {
            Icon(
                if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (state.isPlaying) "暂停" else "播放",
                tint = Color.White, modifier = Modifier.size(36.dp),
            )
        }
        IconButton(enabled = song != null, onClick = { PlayerController.playNext() }) {
            Icon(
                Icons.Default.SkipNext, contentDescription = "下一首",
                tint = Color.White, modifier = Modifier.size(28.dp),
            )
        }
    }
}

@Composable
private fun CarFullPlayer(onCollapse: () -> Unit) {
    val state by PlayerController.state.collectAsState()
    val song = state.currentSong
    val scope = rememberCoroutineScope()
    var showSheet by remember { mutableStateOf(false) }
    var showSwitchSource by remember { mutableStateOf(false) }
    var showAddToPlaylist by remember { mutableStateOf(false) }
    val playlists by LocalLibraryStore.playlists.collectAsState()
    // Recomputed when the playlists flow emits, since a toggle in FavoritesStore is only seen here
    // after playlists change.
    val liked = remember(song?.identityKey, playlists) { FavoritesStore.isLiked(song) }
    // Called without progressMs, unlike the mini bar; position and duration also drive the seek
    // bar, time labels and lyric highlight below.
    val (position, duration) = rememberProgress()

    // Unlike the mini bar, this starts from coverURL, so a song that already has one never shows
    // an empty cover frame.
    val cover by produceState<String?>(song?.coverURL, song?.identityKey) {
        value = song?.coverURL
        if (song != null && song.coverURL == null) value = CoverRepository.coverFor(song)
    }
    // 歌词：先用缓存，再加载完整歌词
    val lyrics by produceState<List<LyricLine>?>(
        initialValue = song?.let { LyricsRepository.peek(it) }, song?.identityKey,
    ) {
        value = song?.let { LyricsRepository.peek(it) }
        // No song ends with an empty list rather than null.
        val s = song ?: run { value = emptyList(); return@produceState }
        value = LyricsRepository.lyrics(s) ?: emptyList()
    }

    val pad = 24.dp
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0B10)), contentAlignment = Alignment.TopStart) {
        // Drawn first so the dark overlay and both columns sit above the blurred cover.
        BlurredBackdrop(cover, 90.dp, 0.55f, Modifier.fillMaxSize())
        // 压暗遮罩：保证左列控件与右栏歌词的可读性
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))

        Row(
            Modifier.fillMaxSize().padding(pad),
            verticalAlignment = Alignment.Top,
        ) {
            // ===== 左列：封面 + 歌名 + 进度 + 控制 =====
            Column(
                Modifier.weight(0.45f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GlassButton(Icons.Default.KeyboardArrowDown, "收起", onCollapse)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = state.sourceLabel?.let { "正在播放 · 来自 $it" } ?: "正在播放",
                        color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Like, add and switch-source all need a song; the queue button stays, since
                    // the queue can be opened without one.
                    if (song != null) {
                        // 收藏 + 加入歌单 + 换版本：仅在有当前曲时显示
                        GlassButton(
                            if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            if (liked) "取消收藏" else "收藏",
                            onClick = { scope.launch { FavoritesStore.toggle(song) } },
                            tint = if (liked) MaterialTheme.colorScheme.primary else Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                        GlassButton(Icons.AutoMirrored.Filled.PlaylistAdd, "加入歌单", onClick = { showAddToPlaylist = true })
                        Spacer(Modifier.width(8.dp))
                        GlassButton(Icons.Default.SwapHoriz, "换版本", onClick = { showSwitchSource = true })
                        Spacer(Modifier.width(8.dp))
                    }
                    GlassButton(Icons.Default.QueueMusic, "播放列表", onClick = { showSheet = true })
                }

                // 封面占据左列剩余空间，按可用高度等边
                Box(
                    Modifier.weight(1f).fillMaxWidth().padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The height is fixed first and the width follows at 1:1, so the cover is the
                    // largest square the left column's height allows; maxWidth then sizes it.
                    BoxWithConstraints(Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true)) {
                        PlayerCover(
                            cover = cover,
                            size = maxWidth,
                            isPlaying = state.isPlaying && !state.isBuffering,
                            progress = if (duration > 0) (position / duration).toFloat() else 0f,
                        )
                    }
                }

                if (song != null) {
                    Text(song.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.artists, color = Color.White.copy(alpha = 0.65f), fontSize = 17.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(10.dp))

                // 进度条：触摸 seek
                val progressFraction = if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f
                SeekBar(
                    fraction = progressFraction,
                    onSeek = { f -> PlayerController.seekTo(f * duration) },
                )
                Row(Modifier.fillMaxWidth()) {
                    Text(formatTime(position), color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    Text(formatTime(duration), color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp)
                }

                // 播放控制：触摸大按钮
                CarControls(
                    isPlaying = state.isPlaying,
                    isBuffering = state.isBuffering,
                    loadFailed = state.loadFailed,
                    playMode = state.playMode,
                    showExtra = true,
                )
            }

            Spacer(Modifier.width(pad))

            // ===== 右栏：歌词铺满 =====
            Box(Modifier.weight(0.55f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                LyricsView(lyrics, position)
            }
        }
    }

    // 播放列表面板
    if (showSheet) {
        // The sheet's close callback runs after navigation, so the panel shuts once the tab is
        // picked.
        AppBottomSheet(onDismissRequest = { showSheet = false }) { close ->
            PlayerQueueSheet(onOpenTab = { tab -> PlayerController.navigateTo(tab); close() })
        }
    }
    // 换版本
    if (showSwitchSource && song != null) {
        SwitchSourceDialog(song = song, onDismiss = { showSwitchSource = false })
    }
    // 加入歌单
    if (showAddToPlaylist && song != null) {
        AddToPlaylistDialog(songs = listOf(song), onDismiss = { showAddToPlaylist = false })
    }
}

/**
 * 车机上/播/下一首/循环 —— 大而有触感。
 *
 * 约定：左=上一首，中=播放/暂停，右=下一首。
 */
@Composable
private fun CarControls(
    isPlaying: Boolean,
    isBuffering: Boolean,
    loadFailed: Boolean,
    playMode: PlayMode,
    showExtra: Boolean,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        if (showExtra) {
            // 循环模式切换
            val (modeIcon, modeTip) = when (playMode) {
                PlayMode.SEQUENTIAL -> Icons.Default.Repeat to "顺序播放"
                PlayMode.REPEAT_ALL -> Icons.Default.Repeat to "列表循环"
                PlayMode.REPEAT_ONE -> Icons.Default.RepeatOne to "单曲循环"
                PlayMode.SHUFFLE -> Icons.Default.Shuffle to "随机播放"
            }
            // Every mode except sequential is tinted with the accent colour.
            val modeOn = playMode != PlayMode.SEQUENTIAL
            IconButton(onClick = {}) { }
            // 占位对称
            IconButton(enabled = false, onClick = { }) { }
            Box(Modifier.clip(RoundedCornerShape(24.dp)).clickable { PlayerController.cyclePlayMode() }.padding(14.dp)) {
                Icon(
                    modeIcon, contentDescription = modeTip,
                    tint = if (modeOn) CarColor.Accent else Color.White, modifier = Modifier.size(32.dp),
                )
            }
            // 占位
            Spacer(Modifier.size(56.dp))
        }

        // 上一首
        IconButton(enabled = true, onClick = { PlayerController.playPrevious() }) {
            Icon(Icons.Default.SkipPrevious, contentDescription = "上一首", tint = Color.White, modifier = Modifier.size(48.dp))
        }
        // 播放/暂停（大）
        IconButton(enabled = !loadFailed && !isBuffering, onClick = { PlayerController.playPause() }) {
            Icon(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                tint = Color.White, modifier = Modifier.size(72.dp),
            )
        }
        // 下一首
        IconButton(enabled = true, onClick = { PlayerController.playNext() }) {
            Icon(Icons.Default.SkipNext, contentDescription = "下一首", tint = Color.White, modifier = Modifier.size(48.dp))
        }
        // These spacers pair with the extra items before the transport buttons, so with
        // SpaceAround the play button stays near the middle.
        if (showExtra) {
            Spacer(Modifier.size(56.dp))
            Spacer(Modifier.size(48.dp))
            Spacer(Modifier.size(56.dp))
        }
    }
}
