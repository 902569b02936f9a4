package com.beans.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.navigation.NavController
import androidx.navigation.NavHostController

// ── 播放界面浮层：盖在当前页面上方，从底部升起 / 落下 ──────────────────────────

/** 跟随 [PlayerOverlay.open] 播放升起 / 落下动画的浮层状态。 */
@Composable
fun rememberPlayerOverlayState(): PlayerOverlayState {
    val open by PlayerOverlay.open
    // The starting value matches open, so an overlay that is already open appears without playing
    // the rise animation.
    val s = remember { PlayerOverlayState(Animatable(if (open) 1f else 0f), open) }
    LaunchedEffect(open) {
        if (open) {
            // The layer is added to composition before the animation starts, so it exists while
            // rising.
            s.composed = true
            if (Motion.reduced) s.shown.snapTo(1f) else s.shown.animateTo(1f, tween(320, easing = Motion.easeOutCubic))
        } else {
            if (Motion.reduced) s.shown.snapTo(0f) else s.shown.animateTo(0f, tween(240, easing = Motion.easeOutCubic))
            // Removed only once the exit animation has finished.
            s.composed = false
        }
    }
    return s
}

/**
 * 浮层下面的页面：播放界面升起时稍微缩小、变暗；完全盖住后不再绘制，也不再给无障碍服务读到。
 */
fun Modifier.underPlayerOverlay(s: PlayerOverlayState): Modifier =
    graphicsLayer {
        // When fully open (p = 1), the page is at scale 0.94 and alpha 0.6, unless it is fully
        // covered.
        val p = s.progress
        scaleX = 1f - 0.06f * p
        scaleY = 1f - 0.06f * p
        alpha = if (s.covered) 0f else 1f - 0.4f * p
    }.then(if (s.covered) Modifier.clearAndSetSemantics {} else Modifier)

/** 承载播放界面的浮层；关闭动画结束后移出组合。返回键关闭浮层。 */
@Composable
fun PlayerOverlayLayer(s: PlayerOverlayState, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    if (!s.composed) return
    // Back is intercepted only while open. During the exit animation it passes through to the
    // page.
    BackHandler(enabled = PlayerOverlay.open.value) { PlayerOverlay.open.value = false }
    // The translation is one full height below the screen at progress 0 and at rest at progress 1.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = (1f - s.progress) * size.height }
            .background(Color(0xFF0B0B10))
            // Touches on the overlay never reach the page underneath.
            .pointerInput(Unit) {}
            .then(modifier),
        content = content,
    )
}

/** 导航到别的页面（如从播放页点歌手）时收起播放浮层。 */
@Composable
fun ClosePlayerOverlayOnNavigate(nav: NavHostController) {
    DisposableEffect(nav) {
        // The listener is first called with the page already shown; only later changes close it.
        var first = true
        val listener = NavController.OnDestinationChangedListener { _, _, _ ->
            if (first) first = false else PlayerOverlay.open.value = false
        }
        nav.addOnDestinationChangedListener(listener)
        // The listener is removed on dispose, and also when a different controller restarts the
        // effect.
        onDispose { nav.removeOnDestinationChangedListener(listener) }
    }
}
