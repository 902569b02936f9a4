package com.beans.music.ui

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// ---------------------------------------------------------------------------
// CarRoot — decides which full-screen layout to show.
//
//   wide              →  landscape layout
//   square(ish)       →  landscape layout in its square form
//   slim / portrait   →  the normal phone layout
//
// Everything is composed at a density scaled up from the screen's long side.
// ---------------------------------------------------------------------------
private enum class CarLayout { WIDE, SQUARE, PORTRAIT }

@Composable
fun CarRoot() {
    val config = LocalConfiguration.current
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Scale relative to a 1280 dp long side, clamped and then enlarged a little.
    val upstreamCidScale = remember(config) { fullScreenLongSidePx(ctx) / density.density / 1280f }
    // Below a 1280 dp long side the scale stays 1, so small screens are never shrunk; above 1.8 it
    // is capped. Example: 2560 px at density 1.0 gives 2.0, clamped to 1.8, times 1.12 = 2.016.
    val cidScale = (upstreamCidScale.coerceIn(1f, 1.8f)) * 1.12f
    // Height is floored at 1 so a zero-height configuration cannot divide by zero.
    val ratio = config.screenWidthDp.toFloat() / config.screenHeightDp.coerceAtLeast(1)
    // Thresholds are checked top-down: 1.4 and wider is WIDE, above 0.72 up to 1.4 is SQUARE, 0.72
    // and below is PORTRAIT. Example: 1920×1080 dp gives 1.78, WIDE.
    val layout = when {
        ratio >= 1.4f -> CarLayout.WIDE
        ratio > 0.72f -> CarLayout.SQUARE   // square(ish)
        else          -> CarLayout.PORTRAIT
    }
    // Font scale is kept as is; only the pixel density grows, so user text size preferences still
    // apply on top.
    val carDensity = Density(density.density * cidScale, density.fontScale)
    CompositionLocalProvider(
        LocalDensity provides carDensity,
        // app density locals follow the car scale: the layouts are composed at carDensity
        LocalAppDensity provides carDensity,
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
    ) {
        when (layout) {
            CarLayout.WIDE     -> CarLandscape(square = false)
            CarLayout.SQUARE   -> CarLandscape(square = true)
            CarLayout.PORTRAIT -> BeansRoot()
        }
        // Composed after the layout so the dialog draws above it, at the same car density.
        UpdateDialog()
    }
}

private fun fullScreenLongSidePx(ctx: Context): Float {
    val wm = ctx.getSystemService(WindowManager::class.java)
    // Uses the maximum window size rather than the current window, so split-screen or insets do
    // not change the scale.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val b = wm.maximumWindowMetrics.bounds
        maxOf(b.width(), b.height()).toFloat()
    } else {
        @Suppress("DEPRECATION")
        val p = Point().also { wm.defaultDisplay.getRealSize(it) }
        maxOf(p.x, p.y).toFloat()
    }
}

private val tabIcons = tabs.associate { it.route to it.icon }
