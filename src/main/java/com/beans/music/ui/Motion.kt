/*
 * Shared animation settings plus animated Compose building blocks for lists, buttons and progress
 * displays. Motion holds two spring specs, one easing curve and two flags that are re-read on
 * every access: reduced comes from PerfSettings.smooth and car from the build config. LikeButton
 * and revealIn skip their animations when reduced is true, and caterpillarEdges cuts its durations
 * to zero, but DaysRing and SubmitMorphButton animate regardless. BlurredBackdrop collects
 * PerfSettings.smooth itself, so it recomposes when that setting changes. The skeleton layouts
 * draw placeholder shapes from Bone, with shimmer() applied once on each outer column.
 */
package com.beans.music.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beans.music.BuildConfig
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 全局动效：spring 规格与缓动曲线。 */
object Motion {
    /**
     * Damping 0.6 is below 1, so the spring overshoots its target before settling.
     * SubmitMorphButton uses it when collapsing.
     */
    fun <T> bouncy(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 380f)

    /**
     * Damping 0.9 is close to critical, so there is almost no overshoot. SubmitMorphButton uses it
     * when expanding back to full width.
     */
    fun <T> smooth(): SpringSpec<T> = spring(dampingRatio = 0.9f, stiffness = 400f)

    /**
     * This is a getter that reads the flow's current value on each access. It is not collected, so
     * reading it does not by itself subscribe a composable to changes.
     */
    val reduced: Boolean get() = PerfSettings.smooth.value

    /**
     * The control points give a fast start and a long, slow finish. Most tweens in this file use
     * it.
     */
    val easeOutCubic = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

    /**
     * 进度圈填充比例：30 天内按 30 天计，一年内按 365 天计；
     * 超过一年或 lifetime 时为满。
     */
    fun ringFraction(days: Int, lifetime: Boolean): Float = when {
        lifetime -> 1f
        // Zero or negative days give an empty ring, and DaysRing then draws only the track.
        days <= 0 -> 0f
        // Example: 15 days gives 0.5, and 30 days fills the ring.
        days <= 30 -> days / 30f
        // The scale switches at 31 days, so 31 gives about 0.085 and 100 gives about 0.274.
        days <= 365 -> days / 365f
        else -> 1f
    }

    /**
     * This is a compile-time build flag. When it is true, revealIn fades without sliding.
     */
    val car: Boolean get() = BuildConfig.IS_CAR
}

/**
 * LikeButton picks a colour for dot i as i mod 3, so dots 0, 3 and 6 share the first colour.
 */
private val burstColors = listOf(Color(0xFFF2384A), Color(0xFFFF8FA3), Color(0xFFFFC857))

/**
 * Start/end edges of a sliding highlight. The edge in the direction of travel leads and the
 * other one trails behind with a delay, so the highlight stretches and then contracts.
 */
@Composable
fun caterpillarEdges(selected: Int, itemWidth: Dp): Pair<State<Dp>, State<Dp>> {
    // Holds the selection seen 360 ms ago. It starts equal to selected, so the first composition
    // counts as moving right.
    var previous by remember { mutableIntStateOf(selected) }
    // An equal index also counts as moving right.
    val movingRight = selected >= previous
    LaunchedEffect(selected) {
        // The wait is longer than the slowest edge, which finishes after 140 ms of delay plus 200
        // ms of motion. A new selection restarts the effect and cancels the pending update.
        delay(360L)
        previous = selected
    }
    val reduced = Motion.reduced
    // The leading edge starts at once and runs for 180 ms. With reduced set, both edges jump
    // straight to their targets.
    val lead = tween<Dp>(if (reduced) 0 else 180, easing = Motion.easeOutCubic)
    // The arguments are duration 200 and delay 140, so the trailing edge starts 140 ms late and
    // lands at 340 ms.
    val trail = tween<Dp>(if (reduced) 0 else 200, if (reduced) 0 else 140, Motion.easeOutCubic)
    // The edges sit at itemWidth times selected and times selected plus 1, for example 160 dp and
    // 240 dp for itemWidth 80 dp and index 2. Moving right, the end edge leads, so the highlight
    // first stretches over both slots and then contracts.
    return animateDpAsState(itemWidth * selected, if (movingRight) trail else lead, label = "catStart") to
        animateDpAsState(itemWidth * (selected + 1), if (movingRight) lead else trail, label = "catEnd")
}

@Composable
private fun Bone(modifier: Modifier, corner: Dp = 6.dp) {
    // The tint is the ambient content colour at 8 % alpha, so the bones follow whatever colour the
    // surrounding theme supplies.
    Box(modifier.clip(RoundedCornerShape(corner)).background(LocalContentColor.current.copy(alpha = 0.08f)))
}

@Composable
fun SkeletonSongRows(rows: Int = 8) {
    // shimmer() is applied once to the whole column rather than to each bone.
    Column(Modifier.fillMaxWidth().shimmer()) {
        for (i in 0 until rows) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Bone(Modifier.size(48.dp), 8.dp)
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows 0, 3 and 6 get a 50 % title bar and the rest get 62 %, so the rows
                    // don't look identical.
                    Bone(Modifier.fillMaxWidth(if (i % 3 == 0) 0.5f else 0.62f).height(14.dp))
                    Bone(Modifier.fillMaxWidth(0.35f).height(11.dp))
                }
            }
        }
    }
}

@Composable
fun SkeletonDiscover() {
    Column(Modifier.fillMaxWidth().shimmer()) {
        // This bar stands in for a section heading, with five 128 dp cards below it, then a second
        // heading and four list rows.
        Bone(Modifier.padding(start = 16.dp, top = 18.dp, bottom = 12.dp).width(120.dp).height(20.dp))
        Row(Modifier.padding(start = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (i in 0 until 5) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Bone(Modifier.size(128.dp), 12.dp)
                    Bone(Modifier.width(96.dp).height(13.dp))
                    Bone(Modifier.width(64.dp).height(10.dp))
                }
            }
        }
        Bone(Modifier.padding(start = 16.dp, top = 24.dp, bottom = 4.dp).width(90.dp).height(20.dp))
        for (i in 0 until 4) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Bone(Modifier.size(48.dp), 10.dp)
                Spacer(Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Bone(Modifier.fillMaxWidth(0.45f).height(14.dp))
                    Bone(Modifier.fillMaxWidth(0.6f).height(11.dp))
                }
            }
        }
    }
}

/** Fades the element in (sliding up, except in car mode) once per [key], staggered by [index]. */
fun Modifier.revealIn(index: Int, key: Any? = Unit): Modifier = composed {
    // With reduced set, the modifier is returned unchanged and the element shows at full opacity
    // right away.
    if (Motion.reduced) return@composed this
    // Keyed by key, so a new key creates a fresh Animatable at 0 and replays the reveal.
    // Recompositions with the same key keep the current progress.
    val progress = remember(key) { Animatable(0f) }
    LaunchedEffect(key) {
        // This is the stagger. Index 5 waits 200 ms before its 300 ms fade, and there is no cap,
        // so index 50 waits 2 s.
        delay(index * 40L)
        progress.animateTo(1f, tween(300, easing = Motion.easeOutCubic))
    }
    // 12 dp is converted to pixels for translationY. In car mode the offset is 0, so only alpha
    // animates.
    val offsetPx = if (!Motion.car) with(LocalDensity.current) { 12.dp.toPx() } else 0f
    // progress is read inside the layer block, so each animation frame updates the layer without
    // recomposing.
    graphicsLayer {
        alpha = progress.value
        // At progress 0 the element sits offsetPx lower, and at 0.5 it sits half that distance
        // lower.
        translationY = (1f - progress.value) * offsetPx
    }
}

@Composable
fun LikeButton(
    liked: Boolean,
    onToggle: () -> Unit,
    iconSize: Dp = 26.dp,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // The icon's scale: 1 at rest, snapped to 0.75 on each tap.
    val scale = remember { Animatable(1f) }
    // 1 means idle, and no dots are drawn. A like tap snaps it to 0 and animates it back to 1.
    val burst = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val activeColor = MaterialTheme.colorScheme.primary
    // For a 26 dp icon this gives 49.4 dp, used both as the tap target and as the burst canvas
    // size.
    val touchSize = iconSize * 1.9f
    Box(
        modifier
            .size(touchSize)
            .clip(CircleShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // liked is the value from this composition, so the new state is derived before
                // onToggle changes anything.
                val nowLiked = !liked
                onToggle()
                // With reduced set, the toggle still happens, just without animation.
                if (!Motion.reduced) {
                    scope.launch {
                        if (nowLiked) {
                            // Runs in a child coroutine so the burst plays alongside the scale
                            // spring. Only a like plays it, not an unlike.
                            launch {
                                burst.snapTo(0f)
                                burst.animateTo(1f, tween(480, easing = Motion.easeOutCubic))
                            }
                        }
                        scale.snapTo(0.75f)
                        // Damping 0.4 makes the icon overshoot past 1 before it settles.
                        scale.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 500f))
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Eight dots orbiting outward and fading while the burst runs
        if (burst.value < 1f) {
            Canvas(Modifier.size(touchSize)) {
                val t = burst.value
                // The orbit radius grows from 0.45 to 1.1 times the icon size as t goes from 0 to
                // 1.
                val orbit = iconSize.toPx() * (0.65f * t + 0.45f)
                // The dot radius starts at 9 % of the icon size and shrinks to 60 % of that by the
                // end.
                val dot = iconSize.toPx() * 0.09f * (1f - 0.4f * t)
                for (i in 0 until 8) {
                    // Offsetting by -90° puts dot 0 straight above the centre, because screen y
                    // points down; the rest follow every 45°.
                    val angle = Math.toRadians(i * 45.0 - 90.0)
                    // Alpha falls from 1 at t = 0 to 0 at t = 1.
                    val color = burstColors[i % burstColors.size].copy(alpha = (1f - t).coerceIn(0f, 1f))
                    drawCircle(
                        color,
                        dot,
                        Offset(center.x + (cos(angle) * orbit).toFloat(), center.y + (sin(angle) * orbit).toFloat()),
                    )
                }
            }
        }
        Icon(
            if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            if (liked) "取消收藏" else "收藏",
            Modifier.size(iconSize).scale(scale.value),
            tint = if (liked) activeColor else tint,
        )
    }
}

@Composable
fun DaysRing(days: Int, unlimited: Boolean, active: Boolean, diameter: Dp = 76.dp) {
    // Animated over 800 ms, so the arc sweeps to its new length when days or unlimited changes.
    val fraction by animateFloatAsState(
        Motion.ringFraction(days, unlimited),
        tween(800, easing = Motion.easeOutCubic),
        label = "ring",
    )
    // The number counts toward its new value as well. toInt truncates, so 12.7 shows as 12.
    val shownDays by animateFloatAsState(days.toFloat(), tween(800, easing = Motion.easeOutCubic), label = "ringDays")
    Box(Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(diameter)) {
            // The stroke is 9 % of the shorter side, about 6.84 dp for a 76 dp ring.
            val stroke = size.minDimension * 0.09f
            val half = stroke / 2
            // Insetting the arc by half a stroke on every side keeps the whole stroke inside the
            // canvas.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            // A faint full-circle track is drawn under the progress arc.
            drawArc(
                Color.White.copy(alpha = 0.12f),
                0f,
                360f,
                false,
                Offset(half, half),
                arcSize,
                style = Stroke(stroke),
            )
            // Skipped at 0, so an empty ring shows only the track.
            if (fraction > 0f) {
                // Starts at -90°, the top, and sweeps clockwise by fraction times 360°; 0.5 gives
                // a half circle.
                drawArc(
                    if (active) Gold else Color.White.copy(alpha = 0.35f),
                    -90f,
                    fraction * 360f,
                    false,
                    Offset(half, half),
                    arcSize,
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The font is 28 % of the diameter value, or 36 % for the infinity sign. For 76 dp
            // that is 21.28 sp or 27.36 sp.
            Text(
                if (unlimited) "∞" else shownDays.toInt().toString(),
                color = if (active) Gold else Color.White.copy(alpha = 0.6f),
                fontSize = (diameter.value * (if (unlimited) 0.36f else 0.28f)).sp,
                fontWeight = FontWeight.Bold,
            )
            if (!unlimited) {
                Text(
                    "天",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = (diameter.value * 0.14f).sp,
                )
            }
        }
    }
}

/** Full-width button that shrinks to a circle while loading/succeeded and shakes when [shakeKey] grows. */
@Composable
fun SubmitMorphButton(
    text: String,
    state: SubmitState,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shakeKey: Int = 0,
    height: Dp = 48.dp,
    icon: ImageVector? = null,
) {
    // LOADING, SUCCESS and FAIL all collapse the button to a circle.
    val collapsed = state != SubmitState.IDLE
    val widthFraction by animateFloatAsState(
        if (collapsed) 0f else 1f,
        if (collapsed) Motion.bouncy() else Motion.smooth(),
        label = "submitW",
    )
    val shake = remember { Animatable(0f) }
    LaunchedEffect(shakeKey) {
        // A key of 0 or less never shakes, so the first composition stays still. Any change to a
        // positive key runs the shake once.
        if (shakeKey <= 0) return@LaunchedEffect
        // Five 60 ms steps, about 300 ms in all, that end back at 0.
        for (x in listOf(6f, -6f, 4f, -4f, 0f)) {
            shake.animateTo(x, tween(60))
        }
    }
    // Order matters: SUCCESS and FAIL win, the disabled colour applies only while idle, and
    // LOADING falls through to primary.
    val bgTarget = when {
        state == SubmitState.SUCCESS -> Color(0xFF2EB872)
        state == SubmitState.FAIL -> MaterialTheme.colorScheme.error
        !enabled && !collapsed -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
        else -> MaterialTheme.colorScheme.primary
    }
    val bg by animateColorAsState(bgTarget, label = "submitBg")
    BoxWithConstraints(modifier.fillMaxWidth().height(height), contentAlignment = Alignment.Center) {
        // Example: height 48 dp and maxWidth 300 dp give 48 dp at 0, 300 dp at 1, and at most
        // 350.4 dp at the 1.2 cap. The lower clamp keeps the width at least equal to the height.
        val width = height + (maxWidth - height) * widthFraction.coerceIn(0f, 1.2f)
        Box(
            Modifier
                .graphicsLayer { translationX = shake.value * density }
                .width(width)
                .height(height)
                .clip(CircleShape)
                .background(bg)
                .clickable(enabled = enabled && !collapsed, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            when (state) {
                SubmitState.LOADING -> CircularProgressIndicator(
                    Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                )
                SubmitState.SUCCESS -> Icon(Icons.Default.Check, "成功", Modifier.size(26.dp), tint = Color.White)
                SubmitState.FAIL -> Icon(Icons.Default.Close, "失败", Modifier.size(26.dp), tint = Color.White)
                SubmitState.IDLE -> Row(
                    Modifier.alpha(((widthFraction - 0.5f) * 2f).coerceIn(0f, 1f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (icon != null) {
                        Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
                        Spacer(Modifier.width(6.dp))
                    }
                    Text(
                        text,
                        color = if (enabled) Color.White else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** Blurred cover image behind content; skipped in smooth mode or without a URL. */
@Composable
fun BlurredBackdrop(url: String?, blurRadius: Dp, opacity: Float, modifier: Modifier = Modifier) {
    // Collected here, so turning smooth mode on removes the backdrop on the next recomposition.
    val smooth by PerfSettings.smooth.collectAsState()
    if (smooth || url == null) return
    // Crop fills the given bounds. The blur and the opacity are applied to the image itself.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.blur(blurRadius).alpha(opacity),
        contentScale = ContentScale.Crop,
    )
}
