package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.core.ToastCenter
import com.beans.music.player.CoverRepository
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.flow.update

/** 睡眠定时可选的分钟数 */
private val sleepMinutes = listOf(15, 30, 45, 60, 90)

/** 可选的播放倍速 */
private val playbackRates = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/** 全屏播放界面：模糊封面做底，内容见 [PlayerScreenContent]；睡眠定时、倍速、加入歌单、换版本、播放队列的弹窗在这里。 */
@Composable
fun PlayerScreen(onClose: () -> Unit, nav: NavHostController) {
    val state = PlayerController.state.collectAsState()
    val song = state.value.currentSong
    val (progress, duration) = rememberProgress()
    val scope = rememberCoroutineScope()
    // Songs without a cover URL get one looked up; "" means no cover (yet).
    val cover = produceState(song?.coverURL.orEmpty(), song?.identityKey) {
        value = song?.coverURL.orEmpty()
        if (song != null && song.coverURL == null) value = CoverRepository.coverFor(song).orEmpty()
    }
    // Cached lyrics first, so a song seen before shows its lines at once.
    val lyrics = produceState(song?.let { LyricsRepository.peek(it) }.orEmpty(), song?.identityKey) {
        value = song?.let { LyricsRepository.peek(it) }.orEmpty()
        if (song != null) value = LyricsRepository.lyrics(song)
    }
    val playlists by LocalLibraryStore.playlists.collectAsState()
    val neteaseFavs by FavoritesStore.neteaseFavoriteSongs.collectAsState()
    val qqFavs by FavoritesStore.qqFavoriteSongs.collectAsState()
    val kugouFavs by FavoritesStore.kugouFavoriteSongs.collectAsState()
    // The flows are keys only: isLiked reads the stores, and any of them changing may flip it.
    val liked = remember(song, playlists, neteaseFavs, qqFavs, kugouFavs) { FavoritesStore.isLiked(song) }

    val showSleep = remember { mutableStateOf(false) }
    val showQueue = remember { mutableStateOf(false) }
    val addDialog = remember { mutableStateOf(false) }
    val showSwitch = remember { mutableStateOf(false) }
    val showRate = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color(0xFF0B0B10))) {
        BlurredBackdrop(cover.value.ifEmpty { null }, 80.dp, 0.55f, Modifier.matchParentSize())
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.35f), Color.Black.copy(alpha = 0.75f)))
            )
        )
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            PlayerScreenContent(
                song, onClose, state, showSleep, progress, duration, scope, cover, lyrics, liked,
                showQueue, addDialog, showSwitch, nav, showRate,
            )(this)
        }
    }

    if (showSleep.value) {
        SleepTimerDialog(state.value.sleepTimerRemaining > 0) { showSleep.value = false }
    }
    if (showRate.value) {
        PlaybackRateDialog(state.value.rate) { showRate.value = false }
    }
    if (showQueue.value) {
        AppBottomSheet(onDismissRequest = { showQueue.value = false }) { QueueSheet() }
    }
    // The song dialogs close by themselves if playback clears the song while one is open.
    if (addDialog.value && song != null) {
        AddToPlaylistDialog(listOf(song), onDismiss = { addDialog.value = false })
    }
    if (showSwitch.value && song != null) {
        SwitchSourceDialog(song, onDismiss = { showSwitch.value = false })
    }
}

/** 睡眠定时：选几分钟后暂停；计时中可以关掉。 */
@Composable
private fun SleepTimerDialog(running: Boolean, onDismiss: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("睡眠定时") },
        text = {
            Column {
                for (m in sleepMinutes) {
                    ChoiceRow("$m 分钟", false) {
                        PlayerController.startSleepTimer(m)
                        ToastCenter.show("$m 分钟后暂停播放")
                        onDismiss()
                    }
                }
                if (running) {
                    ChoiceRow("关闭定时", false) {
                        PlayerController.stopSleepTimer()
                        ToastCenter.show("已关闭睡眠定时")
                        onDismiss()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 倍速选择，当前倍速用主色标出。 */
@Composable
private fun PlaybackRateDialog(current: Float, onDismiss: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("倍速") },
        text = {
            Column {
                for (r in playbackRates) {
                    ChoiceRow(if (r == 1.0f) "正常" else "${r}x", r == current) {
                        setPlaybackRate(r)
                        onDismiss()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** 设置播放倍速，并记进界面状态（倍速按钮显示它）。 */
internal fun setPlaybackRate(rate: Float) {
    PlayerController.exoPlayer.setPlaybackSpeed(rate)
    PlayerController._state.update { it.copy(rate = rate) }
}
