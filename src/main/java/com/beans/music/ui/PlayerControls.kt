/*
 * Small widgets for the player screen. GlassButton and RoundAction each keep a press Animatable
 * that scales the button and a glow Animatable that brightens its background; animatedPressClick
 * drives both, given Motion.reduced. SeekBar reports a position only when a drag ends.
 * rememberProgress polls the player through readProgress. RotatingCover spins at a constant rate
 * and keeps its angle between runs.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import coil.compose.AsyncImage
import com.beans.music.player.PlayerController
import kotlinx.coroutines.delay

// ── 播放界面的小部件：玻璃按钮、动作按钮、进度条、旋转封面、进度轮询 ─────────────

/** 播放界面顶栏的半透明圆形按钮（关闭、睡眠定时、全屏……）。 */
@Composable
fun GlassButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, tint: Color = Color.White) {
    // A scale factor read in graphicsLayer, where 1 is full size.
    val press = remember { Animatable(1f) }
    // Rests at 1 (no highlight); a tap runs it from 0 back to 1.
    val glow = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    // At rest the background alpha is 0.12; with glow at 0 it reaches 0.12 + 0.18 = 0.30, and it
    // fades back as glow returns to 1.
    Box(
        Modifier
            .size(40.dp)
            .graphicsLayer { scaleX = press.value; scaleY = press.value }
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.12f + 0.18f * (1f - glow.value)))
            .clickable(onClick = animatedPressClick(Motion.reduced, onClick, scope, press, glow)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(22.dp), tint = tint)
    }
}

/** 图标 + 文字的动作（经典皮肤的操作行、车机面板）。 */
@Composable
fun LabeledAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    // A plain clickable with the default indication and no press animation.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = Color.White.copy(alpha = 0.85f))
        Text(label, Modifier.padding(top = 4.dp), color = Color.White.copy(alpha = 0.65f), fontSize = 11.sp, maxLines = 1)
    }
}

/** 圆形图标动作，下方一行小字（黑金皮肤的操作行）；[active] 时金色高亮。 */
@Composable
fun RoundAction(icon: ImageVector, label: String, active: Boolean = false, onClick: () -> Unit) {
    // The same press and glow pair as GlassButton, but here the click target is the whole column.
    val press = remember { Animatable(1f) }
    val glow = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = animatedPressClick(Motion.reduced, onClick, scope, press, glow))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Only the circle scales with press. When active, the gold fill and border replace the
        // glow-driven fill, so a tap shows no brightening.
        Box(
            Modifier
                .size(46.dp)
                .graphicsLayer { scaleX = press.value; scaleY = press.value }
                .clip(CircleShape)
                .background(
                    if (active) GoldLight.copy(alpha = 0.18f)
                    else Color.White.copy(alpha = 0.08f + 0.14f * (1f - glow.value))
                )
                .border(1.dp, if (active) GoldLight.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(22.dp), tint = if (active) GoldLight else Color.White)
        }
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * 可拖动的进度条，[fraction] 为 0..1。拖动时只移动滑块，松手（或点按）才回报 [onSeek]，
 * 免得拖动途中反复 seek。
 */
@Composable
fun SeekBar(fraction: Float, onSeek: (Float) -> Unit) {
    // null while not dragging, so the slider follows fraction; during a drag it holds the finger's
    // value and ignores the incoming fraction.
    var dragging by remember { mutableStateOf<Float?>(null) }
    Slider(
        value = dragging ?: fraction.coerceIn(0f, 1f),
        onValueChange = { dragging = it },
        onValueChangeFinished = {
            dragging?.let(onSeek)
            dragging = null
        },
        modifier = Modifier.fillMaxWidth().height(28.dp),
        colors = SliderDefaults.colors(
            thumbColor = Color.White,
            activeTrackColor = Color.White,
            inactiveTrackColor = Color.White.copy(alpha = 0.25f),
        ),
    )
}

/**
 * 当前播放位置与时长（秒），每 [pollMs] 毫秒读一次播放器；播放 / 暂停 / 拖动、换歌时立刻重读。
 * 播放器还没装载时，位置取上次记下的进度，时长取歌曲自带的时长。
 */
@Composable
fun rememberProgress(pollMs: Int = 500): Pair<Double, Double> {
    val state by PlayerController.state.collectAsState()
    // The first value is read at once, so the first frame already has a position.
    var now by remember { mutableStateOf(readProgress()) }
    // Keyed on song identity, the playing flag and the stored progressMs. With the default 500 the
    // loop reads twice a second until a key changes or the caller leaves composition.
    LaunchedEffect(pollMs, state.currentSong?.identityKey, state.isPlaying, state.progressMs) {
        while (true) {
            now = readProgress()
            delay(pollMs.toLong())
        }
    }
    return now
}

private fun readProgress(): Pair<Double, Double> {
    // Returns (position, duration) in seconds.
    val player = PlayerController.exoPlayer
    val songDuration = PlayerController.currentSong?.duration ?: 0.0
    // With no media item, the stored progressMs is used as the position, e.g. 45000 gives 45.0.
    if (player.currentMediaItem == null) return PlayerController.state.value.progressMs / 1000.0 to songDuration
    // An unknown (C.TIME_UNSET) or non-positive player duration falls back to the song's own
    // duration, or 0.0 when there is none; 183500 ms becomes 183.5.
    val duration = player.duration.takeIf { it != C.TIME_UNSET && it > 0 }?.let { it / 1000.0 } ?: songDuration
    return player.currentPosition / 1000.0 to duration
}

/** 圆形封面，[spinning] 时匀速旋转（停下时停在原角度，再转从这里接着转）；流畅模式下不转。 */
@Composable
fun RotatingCover(cover: String?, size: Dp, spinning: Boolean, modifier: Modifier = Modifier) {
    // Remembered, so the angle outlives each run of the effect.
    val angle = remember { Animatable(0f) }
    LaunchedEffect(spinning) {
        // When not spinning, or in reduced motion, the effect does nothing. The old loop was
        // cancelled mid-animation, so the cover holds that angle.
        if (spinning && !Motion.reduced) {
            // One turn every 20 s at constant speed, continuing from the current angle.
            while (true) {
                angle.animateTo(angle.value + 360f, tween(20_000, easing = LinearEasing))
                // Snapping to the same visual angle keeps the value small: a run from 130 ends at
                // 490 and snaps back to 130.
                angle.snapTo(angle.value % 360f)
            }
        }
    }
    Box(
        modifier
            .size(size)
            .graphicsLayer { rotationZ = angle.value }
            .clip(CircleShape)
            .background(placeholderGradient(cover.orEmpty())),
        contentAlignment = Alignment.Center,
    ) {
        // The note icon sits under the image, so it shows until the image loads or when there is
        // no cover.
        Icon(Icons.Default.MusicNote, null, Modifier.size(size * 0.3f), tint = Color.White.copy(alpha = 0.8f))
        if (!cover.isNullOrEmpty()) {
            AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}
