package com.beans.music.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** 全局动效：spring 规格与缓动曲线。 */
object Motion {
    fun <T> bouncy(): SpringSpec<T> = spring(dampingRatio = 0.6f, stiffness = 380f)

    fun <T> smooth(): SpringSpec<T> = spring(dampingRatio = 0.9f, stiffness = 400f)

    val reduced: Boolean get() = PerfSettings.smooth.value

    val easeOutCubic = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

    /**
     * 进度圈填充比例：30 天内按 30 天计，一年内按 365 天计；
     * 超过一年或 lifetime 时为满。
     */
    fun ringFraction(days: Int, lifetime: Boolean): Float = when {
        lifetime -> 1f
        days <= 0 -> 0f
        // For example, 15 days gives 0.5 and 90 days gives about 0.25.
        days <= 30 -> days / 30f
        days <= 365 -> days / 365f
        else -> 1f
    }

    val car: Boolean get() = false
}
