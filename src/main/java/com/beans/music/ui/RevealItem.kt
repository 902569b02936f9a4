/*
 * Delays an item's entrance by its index, then animates progress to 1 over 250 ms.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

// 依序入场：按序号阶梯延迟（最多算到第 10 项），再把进度动画到 1。
internal suspend fun revealItem(index: Int, progress: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 120 ms; indices above 10 all wait 400 ms.
    delay(index.coerceIn(0, 10) * 40L)
    progress.animateTo(1f, tween(250, easing = Motion.easeOutCubic))
}
