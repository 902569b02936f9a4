package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a click handler; when flag is set it only runs callback, with no press or highlight
 * animation.
 */
internal fun motionLambda(
    flag: Boolean,
    callback: () -> Unit,
    scope: CoroutineScope,
    first: Animatable<Float, AnimationVector1D>,
    second: Animatable<Float, AnimationVector1D>
): () -> Unit {
    return {
                if (flag) {
                    callback()
                } else {
                    // Both animations run in their own coroutines, so callback below runs at once
                    // instead of waiting for them.
                    scope.launch {
                        first.animateTo(0.9f, tween(70, easing = Motion.easeOutCubic))
                        first.animateTo(1f, Motion.smooth())
                    }
                    if (!Motion.car) scope.launch {
                        second.snapTo(0f)
                        second.animateTo(1f, tween(120, easing = Motion.easeOutCubic))
                    }
                    callback()
                }
            }
}
