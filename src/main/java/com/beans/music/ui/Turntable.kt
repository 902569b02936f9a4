package com.beans.music.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/** Plays the right face for the chosen [PlayerStyle].
 *
 *  [progress] is the 0f..1f playhead; it drives the tonearm's travel across the disc in the
 *  vinyl style and is ignored by the rotating cover. Only [PlayerStyle.VINYL] shows the
 *  turntable; every other style shows the rotating cover. */
@Composable
fun PlayerCover(
    cover: String,
    size: Dp,
    spinning: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Collecting the style as state means a style change recomposes and swaps the face.
    if (PlayerStyleSettings.style.collectAsState().value == PlayerStyle.VINYL) {
        Turntable(cover, size, spinning, progress, modifier)
    } else {
        RotatingCover(cover, size, spinning, modifier)
    }
}

/** Turntable drawn with geometry and gradients: a vinyl disc with the spinning album art as
 *  the centre label, a spindle, and a tonearm that swings across the disc with [progress]
 *  while playing and rests off the disc when paused. */
@Composable
fun Turntable(
    cover: String,
    size: Dp,
    spinning: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Arm rests just off the disc (-6°) when paused; while playing it moves from 16° to 24°
    // as progress goes from 0 to 1. The spring keeps the transition gliding.
    val armAngle by animateFloatAsState(
        targetValue = if (spinning) 16f + progress.coerceIn(0f, 1f) * 8f else -6f,
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 60f),
        label = "tonearm",
    )
    // The disc, the spinning cover and the spindle share this Box's centre.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // The record underneath, drawn with geometry so its grooves track the size.
        Canvas(Modifier.fillMaxSize()) { drawDisc(this) }
        // The label's radius is 0.2d. The shadow ring at 0.215d and the first groove at about
        // 0.22d (0.46 × 0.48d) sit just outside it.
        RotatingCover(cover, size * 0.4f, spinning = spinning)
        // Centre spindle: a dark metal hub with a brighter bead, so the label reads as
        // spinning on an axle rather than sitting flat on the record.
        Canvas(Modifier.fillMaxSize()) {
            val centre = center
            // The hub is drawn after the label, so it sits on top of the rotating cover.
            drawCircle(Color(0xFF0B0B0D), this.size.minDimension * 0.018f, centre)
            drawCircle(Color.White.copy(alpha = 0.55f), this.size.minDimension * 0.008f, centre)
        }
        // The tonearm drawn last so it sweeps over the disc, its grooves and the label, as it would
        // on a real turntable.
        Canvas(Modifier.fillMaxSize()) { drawTonearm(this, armAngle) }
    }
}

private fun drawDisc(scope: DrawScope) {
    val d = scope.size.minDimension
    val centre = scope.center
    // A radius of 0.48d leaves a 2% margin, so the rim stroke isn't clipped by the canvas edge.
    val radius = d * 0.48f
    // Near-black vinyl, darkest towards the rim, with a slightly lighter edge.
    val vinyl = Color(0xFF1B1B1F)
    val grey = Color(0xFF101013)
    val mid = Color(0xFF08080A)
    val rim = Color(0xFF1A1A1E)
    scope.drawCircle(
        Brush.radialGradient(
            0f to vinyl,
            0.42f to grey,
            0.90f to mid,
            1f to rim,
            center = centre,
            radius = radius,
        ),
        radius = radius,
        center = centre,
    )
    // Fine concentric grooves from just outside the label to near the rim, so the record has
    // texture to turn. Faint, heavier every fifth line so the bands don't form a uniform mesh.
    var groove = radius * 0.46f
    // The ring counter decides which rings are drawn heavier.
    var line = 0
    while (groove < radius * 0.97f) {
        scope.drawCircle(
            color = Color.White.copy(alpha = if (line % 5 == 0) 0.09f else 0.04f),
            radius = groove,
            center = centre,
            style = Stroke(width = d * 0.0016f),
        )
        // Each step adds 0.018 of the radius, from 0.46 up to just under 0.97. That gives 29 rings
        // (line = 0..28), and rings 0, 5, 10 … 25 are the six heavier ones.
        groove += radius * 0.018f
        line++
    }
    // A sweep of light that fades at its edges, so it reads as two glinting catches on the disc
    // rather than hard-edged panes. The canvas is rotated for the overlay and restored afterwards.
    val streak = Brush.sweepGradient(
        0f to Color.Transparent,
        0.07f to Color.White.copy(alpha = 0.13f),
        0.14f to Color.Transparent,
        0.50f to Color.Transparent,
        0.57f to Color.White.copy(alpha = 0.13f),
        0.64f to Color.Transparent,
        1f to Color.Transparent,
        center = centre,
    )
    val canvas = scope.drawContext
    // The canvas matrix is saved and restored around the rotation. The context size is put back as
    // well, so later drawing sees the same size it started with.
    val savedSize = canvas.size
    canvas.canvas.save()
    try {
        // Rotating the sweep by -60° moves its two highlights to fixed angles on the disc. The
        // highlights sit half a turn apart, at 0.07 and 0.57 of the sweep.
        canvas.transform.rotate(-60f, centre)
        scope.drawCircle(streak, radius * 0.97f, centre)
    } finally {
        canvas.canvas.restore()
        canvas.size = savedSize
    }
    // A shadow rim just outside the label, and a faint light ring at the very edge.
    scope.drawCircle(
        Color.Black.copy(alpha = 0.55f),
        radius = d * 0.215f,
        center = centre,
        style = Stroke(width = d * 0.030f),
    )
    scope.drawCircle(
        Color.White.copy(alpha = 0.10f),
        radius = radius,
        center = centre,
        style = Stroke(width = d * 0.004f),
    )
}

/**
 * The tonearm rotated by [angleDeg] about its pivot off the disc's upper right: a two-segment
 * tube ending in a headshell, with a counterweight stub behind the pivot. A translucent shadow
 * under the pivot lifts the arm above the disc.
 */
private fun drawTonearm(scope: DrawScope, angleDeg: Float) {
    val d = scope.size.minDimension

    // The pivot in the canvas's own (unrotated) frame, to the upper right of the disc's centre.
    val pivot = Offset(scope.size.width / 2f + d * 0.43f, scope.size.height / 2f - d * 0.40f)
    val arm = d * 0.62f

    // Tube shading as a linear gradient across the tube's width, gold or silver by brand setting.
    val brass = if (BrandSettings.gold.value) {
        listOf(Color(0xFFF5E0A0), Color(0xFFA87A28), Color(0xFFE6C26B))
    } else {
        listOf(Color(0xFFE9E9EE), Color(0xFF9D9DA6), Color(0xFFD8D8DE))
    }
    val barW = d * 0.02f
    // The gradient runs across a fixed 2·barW span at the pivot, in the rotated frame. Because of
    // that, the shading stays across the tube's width whatever the angle.
    val brassBrush = Brush.linearGradient(
        brass,
        start = Offset(pivot.x - barW, pivot.y),
        end = Offset(pivot.x + barW, pivot.y),
    )

    // Plane shadow under the hub + a faint highlight ring — the "off the surface" cue.
    scope.drawCircle(Color.Black.copy(alpha = 0.35f), d * 0.085f, pivot.copy(y = pivot.y + d * 0.008f))
    val hubBrush = Brush.radialGradient(
        listOf(Color(0xFF55555C), Color(0xFF26262B)),
        center = pivot,
        radius = d * 0.08f,
    )
    // The hub's radius of 0.078d is slightly under the gradient's 0.08d, so the darker end stop is
    // reached just at the edge.
    scope.drawCircle(hubBrush, d * 0.078f, pivot)
    scope.drawCircle(
        Color.White.copy(alpha = 0.18f),
        d * 0.078f,
        pivot,
        style = Stroke(width = d * 0.004f),
    )

    // The arm (counterweight stub, tube, headshell) rotates about the pivot by the animated
    // sweep angle; the pivot hub and shadow stay fixed. Restoring the canvas afterwards keeps
    // the rotation from carrying over to later drawing.
    val canvas = scope.drawContext
    val savedSize = canvas.size
    canvas.canvas.save()
    try {
        // In Compose a positive angle turns clockwise on screen. So raising angleDeg swings the
        // downward-pointing tube leftward, towards the disc centre, and -6° turns it away onto the
        // rest.
        canvas.transform.rotate(angleDeg, pivot)

        // Counterweight stub behind the pivot, opposite the arm.
        scope.drawLine(
            Color(0xFF3A3A40), pivot, Offset(pivot.x, pivot.y - d * 0.085f),
            strokeWidth = d * 0.05f, cap = StrokeCap.Round,
        )

        // Straight segment: the first 80% of the tube's reach.
        val bend = Offset(pivot.x, pivot.y + arm * 0.80f)
        scope.drawLine(brassBrush, pivot, bend, strokeWidth = d * 0.02f, cap = StrokeCap.Round)
        // Angled segment: slightly inward to the tip.
        val tip = Offset(pivot.x - d * 0.035f, pivot.y + arm)
        scope.drawLine(brassBrush, bend, tip, strokeWidth = d * 0.02f, cap = StrokeCap.Round)

        // Headshell at the tip, tilted by a further 12°.
        val headshellContext = scope.drawContext
        val headshellSize = headshellContext.size
        headshellContext.canvas.save()
        try {
            // This rotation stacks on the arm's rotation, so the headshell ends up turned angleDeg
            // + 12° about the tip.
            headshellContext.transform.rotate(12f, tip)
            val wood = Color(0xFF2B2B30)
            val w = d * 0.030f
            val h = d * 0.085f
            val r = d * 0.012f
            scope.drawRoundRect(
                color = wood,
                topLeft = Offset(tip.x - w, tip.y - d * 0.015f),
                size = Size(w * 2, h),
                cornerRadius = CornerRadius(r),
            )
            // a faint outline around the headshell
            scope.drawRoundRect(
                color = Color.White.copy(alpha = 0.25f),
                topLeft = Offset(tip.x - w, tip.y - d * 0.015f),
                size = Size(w * 2, h),
                cornerRadius = CornerRadius(r),
                style = Stroke(width = d * 0.003f),
            )
        } finally {
            headshellContext.canvas.restore()
            headshellContext.size = headshellSize
        }
    } finally {
        canvas.canvas.restore()
        canvas.size = savedSize
    }

    // The pivot knob: light centre fading to a darker edge. Stays fixed.
    scope.drawCircle(
        Brush.radialGradient(listOf(Color(0xFFF2F2F5), Color(0xFF8E8E96)), center = pivot, radius = d * 0.035f),
        radius = d * 0.034f,
        center = pivot,
    )
}
