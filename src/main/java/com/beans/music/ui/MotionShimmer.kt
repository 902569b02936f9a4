/*
 * Draws a faint band of the current content colour that sweeps left to right across the content
 * and restarts every 1200 ms; under reduced motion the modifier is returned unchanged.
 */
package com.beans.music.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.animateFloat

/** 在内容上方循环横扫的一道微光；减弱动效时不绘制。 */
fun Modifier.shimmer(): Modifier = composed {
    if (Motion.reduced) return@composed this
    val base = LocalContentColor.current
    val t = rememberInfiniteTransition(label = "shimmer")
    val x by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(animation = tween(1200, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "shimmerT"
    )
    drawWithContent {
        drawContent()
        val w = size.width
        // off moves from -w at x=0 to +w at x=1, and the band is 0.6w wide, so it starts fully off
        // the left edge and ends past the right; for example w=100, x=0.5 gives a band from 0 to
        // 60.
        val off = -w + (2f * w) * x
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(Color.Transparent, base.copy(alpha = 0.10f), Color.Transparent),
                startX = off, endX = off + w * 0.6f
            )
        )
    }
}
