/*
 * Builds the app's Material 3 theme from two observed settings: the theme mode and whether the
 * gold brand palette is on. isAppInDarkTheme turns the mode into a dark/light boolean, and
 * isGoldBrand reads the brand flag. BeansTheme combines the two to pick one of four colour schemes
 * and applies the shared shapes and typography. brandGradient and onBrandGradient read the same
 * two inputs, so gradient fills and the text drawn on them stay in step with the active scheme.
 * The settings are read through collectAsState, so changing either one recomposes every caller.
 */
package com.beans.music.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Red accent over cool neutral surfaces
val BeansAccent = Color(0xFFF2384A)
/**
 * Same red as BeansAccent with alpha 0x33 (51/255, about 20% opacity), for tinted backgrounds.
 */
val BeansAccentSoft = Color(0x33F2384A)

/**
 * Red-accent dark scheme; any role not set here keeps the darkColorScheme default. Background and
 * surface share one colour, and the surfaceContainer roles get lighter step by step from Lowest to
 * Highest.
 */
private val DarkColors = darkColorScheme(
    primary = BeansAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF3A1A20),
    onPrimaryContainer = Color(0xFFFFD9DC),
    secondary = Color(0xFFFF8A5B),
    secondaryContainer = Color(0xFF2A2A33),
    onSecondaryContainer = Color(0xFFEDEDF2),
    background = Color(0xFF0A0A0D),
    onBackground = Color(0xFFF3F3F6),
    surface = Color(0xFF0A0A0D),
    onSurface = Color(0xFFF3F3F6),
    surfaceVariant = Color(0xFF1E1E25),
    onSurfaceVariant = Color(0xFF9C9CA8),
    surfaceContainerLowest = Color(0xFF0E0E12),
    surfaceContainerLow = Color(0xFF141419),
    surfaceContainer = Color(0xFF17171D),
    surfaceContainerHigh = Color(0xFF1F1F27),
    surfaceContainerHighest = Color(0xFF292932),
    outline = Color(0xFF3A3A44),
    outlineVariant = Color(0xFF2A2A33),
)

/**
 * Red-accent light scheme. Unlike the dark scheme it does not set onBackground or onSurface, so
 * those come from the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = BeansAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE1E4),
    onPrimaryContainer = Color(0xFF5C0A14),
    secondary = Color(0xFFE5643A),
    secondaryContainer = Color(0xFFEDEDF2),
    onSecondaryContainer = Color(0xFF1C1C22),
    background = Color(0xFFF4F4F7),
    surface = Color(0xFFF4F4F7),
    surfaceVariant = Color(0xFFE9E9EF),
    onSurfaceVariant = Color(0xFF6E6E7A),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFFAFAFC),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F0F4),
    surfaceContainerHighest = Color(0xFFE6E6EC),
    outline = Color(0xFFD0D0D8),
    outlineVariant = Color(0xFFE3E3EA),
)

/** Gold brand colours: a light gold primary for dark backgrounds and a deep gold for light ones. */
val GoldLight = Color(0xFFE3C06F)
/**
 * Primary colour of GoldLightColors, where GoldLight would be too pale against the light surfaces.
 */
val BrandGoldDeep = Color(0xFF8C6414)

// Gold gradient used on dark backgrounds.
val GoldStops = listOf(
    Color(0xFFB98A30), Color(0xFFF3E2A6), Color(0xFFD4A64A), Color(0xFFF7EAB8),
)
// Deeper gold gradient used on light backgrounds.
val DeepGoldStops = listOf(
    Color(0xFF7A5512), Color(0xFFC99A3C), Color(0xFF8A6418), Color(0xFFB0842C),
)

// Dark text colour for content placed on the gold gradient.
val OnGold = Color(0xFF1D1406)
/**
 * Used when the gold brand and dark theme are both active. Its primary pairs GoldLight with
 * OnGold, the same content colour onBrandGradient returns in that case.
 */
private val GoldDarkColors = darkColorScheme(
    primary = GoldLight, onPrimary = OnGold,
    primaryContainer = Color(0xFF3A2E14), onPrimaryContainer = Color(0xFFF3E2A6),
    secondary = Color(0xFFD4A64A),
    secondaryContainer = Color(0xFF2A2430), onSecondaryContainer = Color(0xFFF1ECF3),
    background = Color(0xFF0D0B10), onBackground = Color(0xFFF4F1F5),
    surface = Color(0xFF0D0B10), onSurface = Color(0xFFF4F1F5),
    surfaceVariant = Color(0xFF221E26), onSurfaceVariant = Color(0xFFA39CA8),
    surfaceContainerLowest = Color(0xFF100E13), surfaceContainerLow = Color(0xFF151219),
    surfaceContainer = Color(0xFF17141B), surfaceContainerHigh = Color(0xFF201B25),
    surfaceContainerHighest = Color(0xFF2A242F),
    outline = Color(0xFF3B3541), outlineVariant = Color(0xFF2A2530),
)
/**
 * Used for the gold brand in light theme. Its primary is deep gold with white content, which
 * matches onBrandGradient returning white there.
 */
private val GoldLightColors = lightColorScheme(
    primary = BrandGoldDeep, onPrimary = Color.White,
    primaryContainer = Color(0xFFF3E6C4), onPrimaryContainer = Color(0xFF3A2A08),
    secondary = Color(0xFFB08A3C),
    secondaryContainer = Color(0xFFEFE7D8), onSecondaryContainer = Color(0xFF2A2214),
    background = Color(0xFFF6F2EA), onBackground = Color(0xFF1D1A16),
    surface = Color(0xFFF6F2EA), onSurface = Color(0xFF1D1A16),
    surfaceVariant = Color(0xFFECE5D8), onSurfaceVariant = Color(0xFF756D60),
    surfaceContainerLowest = Color(0xFFFFFDF8), surfaceContainerLow = Color(0xFFFBF8F1),
    surfaceContainer = Color(0xFFFFFDF8), surfaceContainerHigh = Color(0xFFF0EADF),
    surfaceContainerHighest = Color(0xFFE7DFD1),
    outline = Color(0xFFD6CDBE), outlineVariant = Color(0xFFE6DED0),
)

/**
 * Starts from the default Material Typography and overrides only five styles. labelSmall is a new
 * TextStyle rather than a copy, so it keeps only size 11 and medium weight and drops the base
 * style's other settings.
 */
private val BeansTypography = Typography().let { base ->
    base.copy(
        headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.sp, fontSize = 30.sp),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Bold, fontSize = 20.sp),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = base.bodyLarge.copy(fontSize = 15.sp),
        labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
    )
}

/**
 * Corner radii grow with the size class, from 6 dp for extraSmall to 28 dp for extraLarge.
 */
private val BeansShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/** True when the gold brand palette is active. */
@Composable
fun isGoldBrand(): Boolean = BrandSettings.gold.collectAsState().value

/** Theme-aware brand gradient: gold (bright in dark theme, deep in light theme) or the red accent gradient. */
@Composable
fun brandGradient(): List<Color> =
    if (isGoldBrand()) {
        // Picks the bright gold stops on dark backgrounds and the deeper stops on light ones, so
        // the gradient keeps its contrast with the surface.
        if (isAppInDarkTheme()) GoldStops else DeepGoldStops
    } else {
        // Without the gold brand, the gradient has two stops: the accent red and a second fixed
        // red.
        listOf(BeansAccent, Color(0xFFE5243B))
    }

/** Readable content colour to use on the brand gradient. */
@Composable
fun onBrandGradient(): Color = if (isGoldBrand() && isAppInDarkTheme()) OnGold else Color.White

/** The user-chosen lyric zoom multiplier, observed reactively. */
@Composable
fun lyricScale(): Float = LyricSettings.size.collectAsState().value.scale

/** Resolve the in-app theme — system by default, or the user's pick. */
@Composable
fun isAppInDarkTheme(): Boolean = when (ThemeSettings.mode.collectAsState().value) {
    // Defers to the device setting, so a system-wide dark mode switch shows up at the next
    // recomposition.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

// Single source of truth for the app theme
@Composable
fun BeansTheme(content: @Composable () -> Unit) {
    // Resolved once so that both the gold and the red branches choose by the same value.
    val dark = isAppInDarkTheme()
    // Gold brand picks its own dark/light scheme; otherwise the default red-accent schemes.
    val colors: ColorScheme = if (isGoldBrand()) {
        if (dark) GoldDarkColors else GoldLightColors
    } else {
        if (dark) DarkColors else LightColors
    }
    // Every composable inside content reads these colours, shapes and styles through
    // MaterialTheme.
    MaterialTheme(colorScheme = colors, shapes = BeansShapes, typography = BeansTypography, content = content)
}
