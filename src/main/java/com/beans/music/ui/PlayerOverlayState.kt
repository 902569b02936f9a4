/*
 * Exposes an Animatable's value as progress, a covered flag true from 1 upward, and a composed
 * flag writable only in-module.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 播放界面共用的入场/退场动画状态：描述「播放界面此刻在屏幕上铺了多少」。
 *  progress: 0 完全是列表，1 完全是播放界面。composed：仍安装在组合里（含退场期间）。 */
class PlayerOverlayState internal constructor(
    internal val shown: Animatable<Float, AnimationVector1D>,
    composed: Boolean,
) {
    val progress: Float get() = shown.value
    /**
     * derivedStateOf makes readers recompose only when covered flips, not every frame.
     */
    val covered: Boolean by derivedStateOf { shown.value >= 1f }
    var composed: Boolean by mutableStateOf(composed)
        internal set
}
