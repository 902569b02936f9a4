/*
 * Builds the app's branded Compose pieces: a gradient cursive wordmark, a home hero card, fill and
 * ink helpers for the main play control, and a pill-shaped platform picker. The hero card layers a
 * tinted surface, a radial glow, a half-hidden vinyl disc and a text column with a play pill, and
 * sends taps to onOpen or onPlay. The vinyl's label turns on an endless animation only while
 * isPlaying is true. The platform picker keeps its own open or closed state and reports a choice
 * only as an index into items.
 */
package com.beans.music.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.beans.music.R

// Brand typography: Sacramento cursive mark ("Tuoz1 Music")
private val Sacramento = FontFamily(Font(R.font.sacramento))

/**
 * Fills the glyphs with the brand gradient brush rather than a flat color, and turns the plain Int
 * fontSize into sp, so 44 gives 44.sp.
 */
@Composable
fun Tuoz1Wordmark(fontSize: Int = 44) {
    Text(
        text = "Tuoz1 Music",
        style = TextStyle(
            brush = Brush.linearGradient(brandGradient()),
            fontFamily = Sacramento,
            fontSize = fontSize.sp,
        )
    )
}

// Hero card with a warm radial glow (stronger in dark mode), a vinyl on the right edge and a play pill.
@Composable
fun GoldHeroCard(
    title: String,
    subtitle: String,
    coverUrl: String?,
    isPlaying: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The dark flag raises the glow alpha from 0.18 to 0.42 and lowers the border alpha from 0.35
    // to 0.30.
    val dark = isAppInDarkTheme()
    val shape = RoundedCornerShape(24.dp)
    // A soft warm radial wash in the top-right.
    val warm = Color(0xFFF25C54).copy(alpha = if (dark) 0.42f else 0.18f)
    // Modifier order matters here: clip comes first so that the background, glow and ripple all
    // stay inside the rounded corners. The glow is drawn after the surface color, so it sits on
    // top of it, and clickable comes last so the whole card opens.
    Box(
        modifier
            .fillMaxWidth()
            .height(176.dp)
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceContainer)
            .drawBehind {
                // Glow geometry scales with the card, so a 360dp-wide, 176dp-tall card puts the
                // center at about (316.8dp, 31.7dp) with a radius of 198dp, fading to transparent
                // outward.
                drawRect(
                    Brush.radialGradient(
                        listOf(warm, Color.Transparent),
                        center = Offset(size.width * 0.88f, size.height * 0.18f),
                        radius = size.width * 0.55f
                    )
                )
            }
            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = if (dark) 0.30f else 0.35f), shape)
            .clickable(onClick = onOpen)
    ) {
        // Vinyl poking out on the right edge.
        HeroVinyl(
            coverUrl = coverUrl,
            isPlaying = isPlaying,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = 46.dp, y = 6.dp)
                .size(168.dp)
        )
        // Declared after HeroVinyl, so the text and play pill draw over the disc. The vinyl sits
        // 46dp past the right edge, and its 168dp height plus a 6dp drop runs from 10dp to 178dp,
        // so the card's clip trims its right side and 2dp at the bottom.
        Column(
            Modifier.fillMaxSize().padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The weighted spacer takes all leftover height in the full-size column, pinning the
            // play pill to the bottom-left corner.
            Spacer(Modifier.weight(1f))
            // The shadow comes before the clip so the glow is not cut off. The padding comes after
            // clickable, so the whole pill, padding included, is the tap target and its ripple
            // stays round.
            Row(
                Modifier
                    .shadow(10.dp, CircleShape, ambientColor = GoldLight, spotColor = GoldLight)
                    .clip(CircleShape)
                    .background(Brush.horizontalGradient(brandGradient()))
                    .clickable(onClick = onPlay)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No content description on the icon, since the text next to it already names the
                // action.
                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = onBrandGradient())
                Spacer(Modifier.width(4.dp))
                Text("播放", color = onBrandGradient(), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// Vinyl disc: dark wax, fine concentric grooves, a glossy sweep, the cover as label
// (rotating while playing) and a record hole.
@Composable
private fun HeroVinyl(coverUrl: String?, isPlaying: Boolean, modifier: Modifier) {
    // The transition runs whether or not the disc is playing. When paused, the label is shown at
    // 0°, so it jumps back to upright instead of holding its last angle.
    val spin = rememberInfiniteTransition(label = "heroVinyl")
    // One full turn every 24,000 ms with linear easing, which is a steady 15° per second.
    val angle by spin.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(24_000, easing = LinearEasing)
        ),
        label = "angle"
    )
    // A CircleShape shadow keeps the drop shadow round. Center alignment stacks the label and the
    // hole on the disc's middle.
    Box(modifier.shadow(16.dp, CircleShape), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The disc radius is half the smaller side, so it stays a full circle even if the box
            // is not square. At 168dp this is 84dp.
            val disc = size.minDimension / 2f
            // Dark wax body.
            drawCircle(Color(0xFF0F0F12), radius = disc)
            // Grooves: fine rings with alternating contrast.
            for (i in 0 until 9) {
                // Nine rings step inward by 6% of the radius, from 0.94 down to 0.46. At 84dp that
                // is about 79dp down to 38.6dp, all outside the 32dp radius of the 64dp label.
                val r = disc * (0.94f - i * 0.06f)
                // Even rings use alpha 0.06 and odd rings 0.03, and each stroke is 1dp converted
                // to pixels.
                drawCircle(Color.White.copy(alpha = if (i % 2 == 0) 0.06f else 0.03f), radius = r, style = Stroke(width = 1.dp.toPx()))
            }
            // Glossy specular sweep across the wax.
            drawCircle(
                Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.10f), Color.Transparent, Color.White.copy(alpha = 0.05f), Color.Transparent)
                ),
                radius = disc
            )
        }
        // Label — the cover image, rotating while playing.
        AsyncImage(
            coverUrl,
            null,
            Modifier
                .size(64.dp)
                .rotate(if (isPlaying) angle else 0f)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentScale = ContentScale.Crop
        )
        // Record hole.
        Box(Modifier.size(7.dp).clip(CircleShape).background(Color(0xFF0A0A0C)))
    }
}

// Fill for the primary playback control: gold gradient under the gold brand, white otherwise.
@Composable
fun Modifier.brandPlayFill(): Modifier =
    if (isGoldBrand()) background(Brush.linearGradient(GoldStops)) else background(Color.White)

// Readable ink color on the primary brand fill.
@Composable
fun brandPlayInk(): Color = if (isGoldBrand()) OnGold else Color.Black

// ── Platform switcher ───────────────────────────────────────────────────────
// 平台切换：胶囊触发器，点开 DropdownMenu 选择。
@Composable
fun PlatformMenuButton(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // remember keeps the open flag across recompositions, and the menu starts closed.
    var expanded by remember { mutableStateOf(false) }
    // The wrapping Box gives the DropdownMenu the trigger as its anchor, so the menu opens next to
    // the pill.
    Box {
        Row(
            Modifier
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.25f), CircleShape)
                .clickable { expanded = true }
                .padding(start = 14.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // getOrElse shows an empty label instead of throwing when selected is out of range,
            // for example -1 or an empty list.
            Text(
                items.getOrElse(selected) { "" },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                Icons.Default.KeyboardArrowDown,
                contentDescription = "切换平台",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // Dismissing by tapping outside only closes the menu and never calls onSelect.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its own index. Only the currently
            // selected index gets a check icon, and the others get an empty leading slot.
            items.forEachIndexed { i, name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { expanded = false; onSelect(i) },
                    leadingIcon = { if (i == selected) Icon(Icons.Default.Check, null) },
                )
            }
        }
    }
}
