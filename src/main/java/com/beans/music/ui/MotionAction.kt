package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a click handler; when reducedMotion is set it only runs onClick, with no press or highlight
 * animation.
 */
internal fun animatedPressClick(
    reducedMotion: Boolean,
    onClick: () -> Unit,
    scope: CoroutineScope,
    press: Animatable<Float, AnimationVector1D>,
    glow: Animatable<Float, AnimationVector1D>
): () -> Unit {
    return {
                if (reducedMotion) {
                    onClick()
                } else {
                    // Both animations run in their own coroutines, so onClick below runs at once
                    // instead of waiting for them.
                    scope.launch {
                        press.animateTo(0.9f, tween(70, easing = Motion.easeOutCubic))
                        press.animateTo(1f, Motion.smooth())
                    }
                    if (!Motion.car) scope.launch {
                        glow.snapTo(0f)
                        glow.animateTo(1f, tween(120, easing = Motion.easeOutCubic))
                    }
                    onClick()
                }
            }
}
