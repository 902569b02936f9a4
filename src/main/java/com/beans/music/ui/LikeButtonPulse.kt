/*
 * Plays a like-button press: the scale dips and springs back to 1, and a like can also start a
 * burst animation.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.likeButtonPulse(
    nowLiked: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
    burst: Animatable<Float, AnimationVector1D>
) {
    if (!nowLiked) scale.animateTo(0.85f, tween(80))
    else {
        scale.animateTo(0.60f, tween(80))
        // Launched so the burst plays alongside the scale's spring back, not before it, and only
        // while Motion.car is false.
        if (!Motion.car) launch {
            burst.snapTo(0f)
            burst.animateTo(1f, tween(520, easing = Motion.easeOutCubic))
        }
    }
    scale.animateTo(1f, if (nowLiked) Motion.bouncy() else Motion.smooth())
}
