/*
 * Chooses one of three full-screen layouts from the window's aspect ratio and composes it at a
 * density enlarged from the display's long side. CarRoot measures the window, derives a scale and
 * a CarLayout, and provides the scaled Density before composing either CarLandscape or BeansRoot.
 * CarLandscape places the navigation graph beside a rail, adds a now-playing panel (wide) or a
 * bottom bar (square), and layers a player overlay on top. The bar, panel and full player each
 * read PlayerController.state and share the cover, lyrics, liked and progress helpers. CarSheets
 * holds dialog flags that the player views set and CarSheetsHost turns into sheets.
 */
package com.beans.music.ui

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.view.WindowManager
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.beans.music.core.ToastCenter
import com.beans.music.model.LyricLine
import com.beans.music.model.Song
import com.beans.music.player.CoverRepository
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.launch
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

/**
 * The layout and scale are recomputed on every recomposition from the configuration, so rotating
 * or resizing switches layouts without any stored state.
 */
@Composable
fun CarRoot() {
    val config = LocalConfiguration.current
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Scale relative to a 1280 dp long side, clamped and then enlarged a little.
    val rawScale = remember(config) { fullScreenLongSidePx(ctx) / density.density / 1280f }
    // Worked example: a 1920 px long side at density 1.0 gives rawScale 1.5 and carScale 1.68. A
    // 1280 px side at density 1.5 is about 853 dp, so rawScale is about 0.67, clamped to 1 and
    // giving 1.12. The scale therefore stays between 1.12 and about 2.02.
    val carScale = (rawScale.coerceIn(1f, 1.8f)) * 1.12f
    // The height is floored at 1 so a zero height cannot divide by zero. Both sides are
    // configuration dp, measured before carScale is applied, so the scale does not change the
    // ratio.
    val ratio = config.screenWidthDp.toFloat() / config.screenHeightDp.coerceAtLeast(1)
    // Examples: 1920×720 dp gives about 2.67 and WIDE; 1024×768 gives about 1.33 and SQUARE;
    // 720×1280 gives about 0.56 and PORTRAIT. A ratio of exactly 1.4 is WIDE, and one of exactly
    // 0.72 falls through to PORTRAIT.
    val layout = when {
        ratio >= 1.4f -> CarLayout.WIDE
        ratio > 0.72f -> CarLayout.SQUARE   // square(ish)
        else          -> CarLayout.PORTRAIT
    }
    // Only the pixel density is multiplied. fontScale is passed through unchanged, so the user's
    // text-size setting still applies on top of carScale.
    val carDensity = Density(density.density * carScale, density.fontScale)
    // Everything inside, including the portrait layout, sees carDensity. Content that sets no
    // color of its own takes onBackground through LocalContentColor.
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
        // UpdateDialog sits inside the provider but outside the layout switch, so it is composed
        // at the scaled density in all three layouts.
        UpdateDialog()
    }
}

/**
 * On API 30 and later this reads maximumWindowMetrics bounds, the largest window the system
 * allows. Older versions read the display's real size. In both cases the larger of width and
 * height is returned. The `!!` throws if WindowManager is not available from this context.
 */
private fun fullScreenLongSidePx(ctx: Context): Float {
    val wm = ctx.getSystemService(WindowManager::class.java)!!
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val b = wm.maximumWindowMetrics.bounds
        maxOf(b.width(), b.height()).toFloat()
    } else {
        @Suppress("DEPRECATION")
        val p = Point().also { wm.defaultDisplay.getRealSize(it) }
        maxOf(p.x, p.y).toFloat()
    }
}

// 导航栏里替换标签自带图标的路由（主页用麦克风），其余标签沿用 tab.icon
private val tabIcons = mapOf("discover" to Icons.Filled.Mic)

/**
 * Owns its own NavController, snackbar host and rail selection. The square form stacks a bottom
 * bar under the content and opens PlayerScreen in the overlay. The wide form puts
 * CarNowPlayingPanel to the right and opens CarFullPlayer.
 */
@Composable
private fun CarLandscape(square: Boolean) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so collection starts once when CarLandscape enters composition and is
    // cancelled when it leaves. Each ToastCenter message is handed to the snackbar collector.
    LaunchedEffect(Unit) {
        ToastCenter.messages.collect(CarLandscapeSnackbarCollector(snackbar))
    }
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination?.route
    // Persisted rail selection; the primary tab routes track the current one,
    // other routes leave the rail on its last tab.
    var navRoute by rememberSaveable { mutableStateOf("discover") }
    // Writing state during composition schedules another pass. The inequality check makes that
    // pass a no-op instead of a loop. For example, moving from a tab route to a detail route
    // leaves navRoute on the tab.
    if (current != null && tabs.any { it.route == current } && navRoute != current) {
        navRoute = current
    }
    // Remembered per controller so the rail gets a stable lambda. Popping to the start destination
    // with saveState and restoreState keeps a separate saved back stack per tab. launchSingleTop
    // stops a repeat tap on the current tab from stacking a second copy.
    val navigate: (String) -> Unit = remember(nav) {
        { r: String ->
            nav.navigate(r) {
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }
    // The flag is delegated to PlayerOverlay.open rather than held locally. Writes here are
    // therefore seen by anything else holding that object, such as the nav effect handed the same
    // PlayerOverlay.open below.
    var playerOpen by PlayerOverlay.open
    val overlayState = rememberPlayerOverlayState()
    ClosePlayerOverlayOnNavigate(nav)
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        // The row is modified with the same overlayState that PlayerOverlayLayer receives, which
        // ties the content beneath to the overlay. System-bar padding applies inside that
        // modifier.
        Row(Modifier.fillMaxSize().underPlayerOverlay(overlayState).systemBarsPadding()) {
            // The rail gets navRoute rather than the live route, so its highlight stays on the
            // last primary tab while a sub-route is shown. square selects the narrower compact
            // rail.
            CarNavRail(navRoute, square, navigate)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // Motion.reduced is read inside each transition lambda, so it takes effect on
                    // the next navigation without recreating the host. Otherwise screens fade in
                    // over 160 ms and out over 90 ms.
                    NavHost(
                        navController = nav,
                        startDestination = "discover",
                        enterTransition = {
                            if (Motion.reduced) EnterTransition.None else fadeIn(tween(160))
                        },
                        exitTransition = {
                            if (Motion.reduced) ExitTransition.None else fadeOut(tween(90))
                        },
                    ) {
                        // The player route is handed to the overlay: pop it and open the player.
                        beansGraph(nav) { CarLandscapeNavEffect(nav, PlayerOverlay.open) }
                    }
                }
                // In the square form the bar sits below the weighted content box. The bar keeps
                // its own height, and the NavHost takes whatever remains.
                if (square) {
                    CarBottomBar({ playerOpen = true })
                }
            }
            // The panel is measured before the weighted column and takes 38% of the row's width,
            // but never less than 320 dp. For example, 1000 dp gives 380 dp, while 700 dp gives
            // 266 dp, raised to 320. The column then receives the rest.
            if (!square) {
                CarNowPlayingPanel(
                    Modifier.fillMaxHeight().widthIn(min = 320.dp).fillMaxWidth(0.38f).padding(10.dp),
                    { playerOpen = true }
                )
            }
        }
        // Both overlay contents close by clearing the shared open flag. Only the square form
        // passes nav into its player screen.
        PlayerOverlayLayer(overlayState, Modifier.systemBarsPadding()) {
            if (square) {
                PlayerScreen({ playerOpen = false }, nav)
            } else {
                CarFullPlayer({ playerOpen = false })
            }
        }
        LxSyncDialogs()
        // In the square form the snackbar is lifted 120 dp so it clears the bottom bar. In the
        // wide form, with no bar, it is lifted only 16 dp.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (square) 120.dp else 16.dp))
    }
}

/**
 * Each tab records its rectangle in the tab column into a shared map after layout. One highlight
 * box then reads the selected route's rectangle and animates to it. Until the selected tab has
 * been laid out once, its rectangle is missing and no highlight is drawn.
 */
@Composable
private fun CarNavRail(
    route: String,
    compact: Boolean = false,
    onSelect: (String) -> Unit,
) {
    // 竖向导航：logo 在顶，标签竖排，选中项带主题色胶囊高亮
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (compact) 76.dp else 96.dp)
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 托子音乐 logo——顶部品牌标识
        Image(
            painter = painterResource(com.beans.music.R.drawable.app_logo),
            contentDescription = "托子音乐",
            modifier = Modifier
                .size(if (compact) 44.dp else 52.dp)
                .clip(CircleShape),
        )
        Spacer(Modifier.height(24.dp))
        // 胶囊浮标：单个浮层滑到选中标签的位置，纵坐标和宽度带动画
        val density = LocalDensity.current
        // Remembered without keys and keyed by route string. Because it is a snapshot map, a tab's
        // first recorded position recomposes the rail so the highlight can appear.
        val positions = remember { mutableStateMapOf<String, Rect>() }
        val selectedRect = positions[route]
        Box(contentAlignment = Alignment.TopCenter) {
            // 浮标先绘制，垫在标签下方
            if (selectedRect != null) {
                // The pixel rectangle is converted to dp with the current density, which inside
                // CarRoot is carDensity, so the offsets match the scaled layout.
                val targetY = with(density) { selectedRect.top.toDp() }
                val targetWidth = with(density) { selectedRect.width.toDp() }
                val targetHeight = with(density) { selectedRect.height.toDp() }
                // Only the vertical position and width animate. The height jumps straight to the
                // new tab's height, and the first value is shown without animation.
                val animY by animateDpAsState(targetY, Motion.smooth(), label = "railY")
                val animW by animateDpAsState(targetWidth, Motion.smooth(), label = "railW")
                // The highlight and the tab column share a top-center alignment in the same Box.
                // The recorded top, relative to that column, can therefore be used directly as a
                // vertical offset.
                Box(
                    Modifier
                        .offset(0.dp, animY)
                        .width(animW)
                        .height(targetHeight)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MaterialTheme.colorScheme.primaryContainer),
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This iterates the same tabs list that decides, in CarLandscape, which routes
                // move the rail selection.
                tabs.forEach { tab ->
                    val selected = tab.route == route
                    // onGloballyPositioned comes after the 6 dp outer padding. The recorded
                    // rectangle therefore covers the icon, the label and their inner padding, but
                    // not the gap between tabs. Remembering per tab keeps the callback instance
                    // stable across recompositions.
                    val onGlobalPositioned = remember(tab) {
                        { coords: LayoutCoordinates ->
                            positions[tab.route] = Rect(
                                coords.positionInParent(),
                                Size(coords.size.width.toFloat(), coords.size.height.toFloat()),
                            )
                        }
                    }
                    // Re-created only when onSelect or the tab changes, so clickable is not handed
                    // a new lambda on each pass.
                    val onClick = remember(onSelect, tab) { { onSelect(tab.route) } }
                    Column(
                        modifier = Modifier
                            .padding(vertical = 6.dp)
                            .onGloballyPositioned(onGlobalPositioned)
                            .clip(RoundedCornerShape(18.dp))
                            .clickable(onClick = onClick)
                            .padding(horizontal = if (compact) 8.dp else 14.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // tabIcons overrides the icon per route. Here "discover" shows the
                        // microphone, and every other route falls back to tab.icon.
                        val tabIcon = tabIcons[tab.route] ?: tab.icon
                        Icon(
                            imageVector = tabIcon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(30.dp),
                            tint = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            text = tab.label,
                            color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A compact now-playing bar used only by the square layout. It shows the cover, the title, the
 * current lyric line or the artists, a like button, previous/play/next, and a thin progress line.
 * Tapping the cover or the text column calls onClick, which the caller uses to open the player.
 */
@Composable
private fun CarBottomBar(onClick: () -> Unit) {
    val state by PlayerController.state.collectAsState()
    val song = state.currentSong
    // Position and duration come from the shared progress helper. The list/line lookup below is
    // repeated on each progress update.
    val (progress, duration) = rememberProgress(400)
    val scope = rememberCoroutineScope()
    val liked = rememberLiked(song)
    val coverUrl by rememberCover(song)
    val lyrics by rememberLyrics(song)

    // 底栏（圆角 pill）
    Box(
        Modifier.fillMaxWidth()
            .padding(start = 8.dp, end = 10.dp, top = 4.dp, bottom = 10.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFF15151B)),
    ) {
        // 玻璃化：模糊封面 + 暗化
        coverUrl?.let { url ->
            BlurredBackdrop(url, 50.dp, opacity = 0.45f, modifier = Modifier.matchParentSize())
        }
        // The dimming layer is drawn whether or not a cover was found, so the white text sits on
        // the same darkened base in both cases.
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)))
        Column {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 封面（播放时旋转）
                RotatingCover(
                    coverUrl.orEmpty(),
                    64.dp,
                    spinning = state.isPlaying && !state.isBuffering, // 缓冲时停转
                    modifier = Modifier.clickable(onClick = onClick),
                )
                Spacer(Modifier.width(12.dp))

                // 歌名 + 当前歌词
                Column(Modifier.weight(1f).clickable(onClick = onClick)) {
                    Text(
                        song?.name ?: "未在播放",
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Remembered on the lyrics list, so lyricBody runs only when the lyrics
                    // change, not on every progress tick.
                    val bodyLyrics = remember(lyrics) { lyrics?.let { lyricBody(it) } }
                    // An empty body yields null. A negative index, which occurs for a position
                    // before the first timed line, is clamped to 0 so the first line is shown
                    // instead.
                    val currentLine = bodyLyrics?.takeIf { it.isNotEmpty() }?.let { it[lyricLineIndex(it, progress).coerceAtLeast(0)] }
                    // This falls back to the artists when lyrics are loading or absent, or when
                    // the current line's text is empty. With no song it falls back to an empty
                    // string.
                    val lyricText = currentLine?.text?.takeIf { it.isNotEmpty() } ?: song?.artists.orEmpty()
                    Text(
                        lyricText,
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }

                // The like button is hidden with no song, since the toggle needs a concrete song
                // to store.
                if (song != null) LikeButton(liked, { scope.launch { carBottomBarToggleFavorite(song) } }, 30.dp, Color.White.copy(alpha = 0.85f))

                // Previous and next call PlayerController directly; the bar keeps no queue state
                // of its own.
                RoundIcon(Icons.Default.SkipPrevious, "上一首", 54.dp, Color.White) { PlayerController.previous() }

                // This is the same play button as in CarControls, so retry-on-failure and the
                // buffering spinner behave identically here.
                CarPlayButton(64.dp, state.isPlaying, state.isBuffering, state.loadFailed)

                RoundIcon(Icons.Default.SkipNext, "下一首", 54.dp, Color.White) { PlayerController.next() }
            }
            // 底部进度条
            val frac = progressFraction(progress, duration)
            // The track always spans the full width. Only the inner bar's width follows playback.
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 8.dp)
                    .height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))
            ) {
                // frac is already clamped to 0..1 by progressFraction. For example, 0.25 fills a
                // quarter of the track.
                Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(Color.White))
            }
        }
    }
}

/**
 * A thin alias over currentLineIndex used by both the bar and the panel. Callers clamp its result
 * themselves.
 */
private fun lyricLineIndex(lines: List<LyricLine>, progress: Double): Int = currentLineIndex(lines, progress)

/**
 * The right-hand panel of the wide layout. With no song it shows a placeholder. Otherwise it shows
 * a header, a large cover, the title, a three-line lyric preview, a seek row, controls and an
 * action row. Tapping the cover, the lyrics or the expand button calls onExpand.
 */
@Composable
private fun CarNowPlayingPanel(modifier: Modifier, onExpand: () -> Unit) {
    val playerState by PlayerController.state.collectAsState()
    val currentSong = playerState.currentSong
    val (progress, duration) = rememberProgress()
    val scope = rememberCoroutineScope()
    // Remembered without a key, so an open dialog stays open when the song changes. The
    // switch-source and add-to-playlist dialogs then follow the new current song.
    val sheets = remember { CarSheets() }
    val liked = rememberLiked(currentSong)
    // A song that already carries a coverURL never calls CoverRepository.
    val cover by rememberCover(currentSong)
    // A null value means still loading, and an empty list means no lyrics, which the preview below
    // keeps apart.
    val lyrics by rememberLyrics(currentSong)

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF111116)),
    ) {
        // The blurred cover appears only when a cover URL is known. The gradient beneath the
        // content is drawn in every case.
        if (cover != null) {
            BlurredBackdrop(url = cover, blurRadius = 70.dp, opacity = 0.55f, modifier = Modifier.fillMaxSize())
        }
        Box(modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(colors = listOf(Color.Black.copy(alpha = 0.2f), Color.Black.copy(alpha = 0.7f)))
        ))

        // The placeholder replaces every song-dependent element, so nothing below needs to guard
        // against a null currentSong.
        if (currentSong == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Image(
                    painter = painterResource(com.beans.music.R.drawable.splash_dog),
                    contentDescription = null,
                    modifier = Modifier.size(140.dp).clip(CircleShape),
                )
                Spacer(Modifier.height(16.dp))
                Text("挑一首歌开始播放吧", color = Color.White.copy(alpha = 0.7f), fontSize = 16.sp)
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header row
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("正在播放", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // The player's sourceLabel takes priority. The song's own source name is
                        // used only when that label is null.
                        Text(
                            playerState.sourceLabel?.let { "来自 $it" } ?: currentSong.source.displayName,
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                    GlassButton(Icons.Filled.OpenInFull, "全屏播放", onExpand)
                }

                // Big cover, tapping it opens the full player.
                CarCover(cover, playerState.isPlaying && !playerState.isBuffering, progressFraction(progress, duration), 12.dp, Modifier.clickable(onClick = onExpand))

                Text(
                    text = currentSong.name,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = currentSong.artists,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                Spacer(Modifier.height(10.dp))
                // Pre-compute the active lyric body once
                val lyricBody = remember(lyrics) { lyrics?.let { lyricBody(it) } }
                // Lyric preview — 3 lines centered, current bright + larger
                Column(
                    modifier = Modifier.fillMaxWidth().height(92.dp).clickable(onClick = onExpand),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The preview keeps its fixed 92 dp height while lyrics are loading, so the
                    // controls below do not shift when the lines arrive.
                    if (lyricBody == null) {
                        // still loading
                    } else if (lyricBody.isEmpty()) {
                        Text("暂无歌词", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                    } else {
                        // Up to three lines are shown: the previous line dimmed, the current line
                        // bright, then a translation or the next line. At index 0 the previous
                        // line is omitted.
                        val index = lyricLineIndex(lyricBody, progress).coerceAtLeast(0)
                        // Only half of the user's extra lyric scale is applied here. For example,
                        // a lyricScale of 1.4 gives 1.2, and 1.0 leaves the sizes unchanged.
                        val scale = (lyricScale() - 1f) * 0.5f + 1f  // half of the extra lyric scale
                        if (index > 0) Text(
                            text = lyricBody[index - 1].text,
                            color = Color.White.copy(alpha = 0.35f),
                            fontSize = 14f.sp * scale,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // An empty current line, as in an instrumental gap, is shown as a note
                        // symbol so the bright slot is never blank.
                        Text(
                            text = lyricBody[index].text.ifEmpty { "♪" },
                            color = Color.White,
                            fontSize = 19f.sp * scale,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A translation of the current line takes the third slot. The next line is
                        // shown only when there is no translation, and on the last untranslated
                        // line the slot stays empty.
                        lyricBody[index].translation?.let {
                            Text(
                                text = it,
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 13f.sp * scale,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        } ?: lyricBody.getOrNull(index + 1)?.let {
                            Text(
                                text = it.text,
                                color = Color.White.copy(alpha = 0.35f),
                                fontSize = 14f.sp * scale,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }

                // The panel's time labels use 12 sp; the full player uses 13 sp with the same row.
                CarSeekRow(progress, duration, 12.sp)

                // Controls
                CarControls(playerState.isPlaying, playerState.isBuffering, playerState.loadFailed, playerState.playMode, compact = false)

                // Action row — favorite / add to playlist / switch version / queue
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Keyed on scope and the song, so the click always toggles the song currently
                    // shown. The trailing Unit makes the lambda return Unit rather than the
                    // launched Job.
                    LabeledAction(
                        icon = if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        label = if (liked) "已收藏" else "收藏",
                        onClick = remember(scope, currentSong) { { scope.launch { carNowPlayingToggleFavorite(currentSong) }; Unit } },
                    )
                    // These remember calls have no keys. They capture only sheets, which is itself
                    // remembered for the panel's lifetime.
                    LabeledAction(
                        icon = Icons.AutoMirrored.Filled.PlaylistAdd,
                        label = "加入歌单",
                        onClick = remember { { sheets.addToPlaylist = true } },
                    )
                    LabeledAction(
                        icon = Icons.Filled.SwapHoriz,
                        label = "换版本",
                        onClick = remember { { sheets.switchSource = true } },
                    )
                    LabeledAction(
                        icon = Icons.Filled.QueueMusic,
                        label = "播放列表",
                        onClick = remember { { sheets.queue = true } },
                    )
                }
            }
        }
    }

    // Composed outside the panel's Box. The queue sheet can open with no song, while the other two
    // dialogs require one.
    CarSheetsHost(sheets, currentSong)
}

/**
 * The wide layout's full-screen player. A left column, weighted 0.45, holds the header, cover,
 * title, seek row and controls. A right column, weighted 0.55, holds the scrolling lyrics. It
 * keeps its own CarSheets, separate from the panel's, so dialogs opened here close independently.
 */
@Composable
private fun CarFullPlayer(onCollapse: () -> Unit) {
    val state by PlayerController.state.collectAsState()
    val song = state.currentSong
    val scope = rememberCoroutineScope()
    val sheets = remember { CarSheets() }
    val liked = rememberLiked(song)
    // Position and duration drive the seek bar, time labels and lyric highlight below.
    val (position, duration) = rememberProgress()
    // Starts from coverURL, so a song that already has one never shows an empty cover frame.
    val cover by rememberCover(song)
    // 歌词：先用缓存，再加载完整歌词
    val lyrics by rememberLyrics(song)

    // The same 24 dp is used as the outer padding and as the gap between the two columns.
    val pad = 24.dp
    Box(Modifier.fillMaxSize().background(Color(0xFF0B0B10)), contentAlignment = Alignment.TopStart) {
        // The cover is passed through even when null, unlike the panel. The fixed dark base and
        // the 45% black layer above it keep the text readable either way.
        BlurredBackdrop(cover, 90.dp, 0.55f, Modifier.fillMaxSize())
        // 压暗遮罩：保证左列控件与右栏歌词的可读性
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))

        Row(
            Modifier.fillMaxSize().padding(pad),
            verticalAlignment = Alignment.Top,
        ) {
            // ===== 左列：封面 + 歌名 + 进度 + 控制 =====
            Column(
                Modifier.weight(0.45f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    GlassButton(Icons.Default.KeyboardArrowDown, "收起", onCollapse)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = state.sourceLabel?.let { "正在播放 · 来自 $it" } ?: "正在播放",
                        color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The like, add-to-playlist and switch-version buttons all need a concrete
                    // song, so they are left out when nothing is playing. The queue button after
                    // them is always shown.
                    if (song != null) {
                        // 收藏 + 加入歌单 + 换版本：仅在有当前曲时显示
                        GlassButton(
                            if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            if (liked) "取消收藏" else "收藏",
                            onClick = { scope.launch { carFullPlayerToggleFavorite(song) } },
                            tint = if (liked) MaterialTheme.colorScheme.primary else Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                        GlassButton(Icons.AutoMirrored.Filled.PlaylistAdd, "加入歌单", onClick = { sheets.addToPlaylist = true })
                        Spacer(Modifier.width(8.dp))
                        GlassButton(Icons.Default.SwapHoriz, "换版本", onClick = { sheets.switchSource = true })
                        Spacer(Modifier.width(8.dp))
                    }
                    GlassButton(Icons.Default.QueueMusic, "播放列表", onClick = { sheets.queue = true })
                }

                // 封面占据左列剩余空间，按可用高度等边
                CarCover(cover, state.isPlaying && !state.isBuffering, progressFraction(position, duration), 16.dp)

                // The title and artists are omitted with no song. The cover above takes the freed
                // height because it is weighted.
                if (song != null) {
                    Text(song.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(song.artists, color = Color.White.copy(alpha = 0.65f), fontSize = 17.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.height(10.dp))

                // 进度条：触摸 seek
                CarSeekRow(position, duration, 13.sp)

                // 播放控制：触摸大按钮
                CarControls(state.isPlaying, state.isBuffering, state.loadFailed, state.playMode, showExtra = true)
            }

            // This spacer matches the outer padding, so the lyrics column starts the same distance
            // from the controls as from the screen edge.
            Spacer(Modifier.width(pad))

            // ===== 右栏：歌词铺满 =====
            Box(Modifier.weight(0.55f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                // Receives the nullable lyrics unchanged, so the view can tell loading from having
                // no lyrics, along with the same position that drives the seek bar.
                LyricsView(lyrics, position)
            }
        }
    }

    // 播放列表面板、换版本、加入歌单
    CarSheetsHost(sheets, song)
}

/** 当前曲的封面：先用 coverURL，缺封面时补取。 */
@Composable
private fun rememberCover(song: Song?): State<String?> =
    produceState(song?.coverURL, song?.coverURL, song?.identityKey) {
        // produceState keeps its value across key changes. Resetting it first stops the previous
        // song's cover from lingering while a new fetch runs. A key change also cancels any fetch
        // still pending.
        value = song?.coverURL
        // Only a song with no coverURL goes to CoverRepository. Until the fetch returns, the value
        // stays null.
        if (song != null && song.coverURL == null) value = CoverRepository.coverFor(song)
    }

/**
 * 歌词：先用缓存，再加载完整歌词。
 *
 * Seeded with the cached peek so a known song shows lyrics at once; the body overwrites it with
 * the fetched result. No song ends with an empty list rather than null.
 */
@Composable
private fun rememberLyrics(song: Song?): State<List<LyricLine>?> =
    produceState(song?.let { LyricsRepository.peek(it) }, song?.identityKey) {
        // This reset clears the previous song's lyrics when the key changes. Without it the old
        // lines would remain until the new fetch finished, because produceState's initial value
        // applies only on first composition.
        value = song?.let { LyricsRepository.peek(it) }
        // This suspends until LyricsRepository returns. A key change cancels it, so a slow fetch
        // for an older song cannot overwrite the newer one.
        value = if (song == null) emptyList() else LyricsRepository.lyrics(song)
    }

/** 当前曲是否已收藏。 */
@Composable
private fun rememberLiked(song: Song?): Boolean {
    // Each collectAsState subscription lives as long as the caller is composed. A new value on any
    // flow changes the remember keys below and re-runs isLiked.
    val playlists by LocalLibraryStore.playlists.collectAsState()
    val neteaseFavs by FavoritesStore.neteaseFavoriteSongs.collectAsState()
    val qqFavs by FavoritesStore.qqFavoriteSongs.collectAsState()
    val kugouFavs by FavoritesStore.kugouFavoriteSongs.collectAsState()
    // Keys include every favorites flow and the playlists so the heart refreshes when any source
    // changes (a toggle shows up through the playlists flow), even though isLiked only reads from
    // the store.
    return remember(song, playlists, neteaseFavs, qqFavs, kugouFavs) { FavoritesStore.isLiked(song) }
}

/**
 * Guards duration 0 so the ratio never divides by zero, and clamps a position past the end to 1;
 * for example 90 of 180 seconds gives 0.5.
 */
private fun progressFraction(position: Double, duration: Double): Float =
    if (duration > 0) (position / duration).toFloat().coerceIn(0f, 1f) else 0f

/** 大封面：占据剩余高度，按可用高度等边。 */
@Composable
private fun ColumnScope.CarCover(cover: String?, spinning: Boolean, progress: Float, padding: Dp, modifier: Modifier = Modifier) {
    // weight(1f) makes the cover take all the height its column leaves after the fixed-size
    // siblings. The vertical padding is taken out of that share.
    Box(
        modifier = Modifier.weight(1f).fillMaxWidth().padding(vertical = padding),
        contentAlignment = Alignment.Center,
    ) {
        // The height is fixed first and the width follows at 1:1, so the cover is the largest
        // square the weighted space allows; maxWidth then sizes the turntable diameter.
        BoxWithConstraints(Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true)) {
            // maxWidth equals the square's side. A null cover becomes an empty string.
            PlayerCover(cover.orEmpty(), maxWidth, spinning, progress, modifier)
        }
    }
}

/** 进度条（触摸 seek）和两端的时间。 */
@Composable
private fun CarSeekRow(position: Double, duration: Double, timeSize: TextUnit) {
    // The fraction is mapped back to the duration's units. For example, 0.5 of 240 seeks to 120,
    // and a zero duration always seeks to 0. The lambda is rebuilt when the duration changes, so a
    // new song seeks against its own length.
    val onSeek = remember(duration) { { p: Float -> PlayerController.seekTo(p * duration) } }
    // The bar gets the clamped fraction, so a position beyond the duration still draws as full.
    SeekBar(progressFraction(position, duration), onSeek)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // The elapsed time sits at the left edge and the total at the right, pushed apart by the
        // weighted spacer.
        Text(formatTime(position), color = Color.White.copy(alpha = 0.55f), fontSize = timeSize)
        Spacer(Modifier.weight(1f))
        Text(formatTime(duration), color = Color.White.copy(alpha = 0.55f), fontSize = timeSize)
    }
}

/** 正在播放面板和全屏播放器的弹窗开关。 */
private class CarSheets {
    /**
     * Each flag is snapshot state, so setting it from a click recomposes CarSheetsHost, and the
     * host's dismiss callback clears it.
     */
    var queue by mutableStateOf(false)
    /**
     * Read with a non-null song; while the song is null, a set flag shows nothing until a song
     * exists.
     */
    var switchSource by mutableStateOf(false)
    /**
     * Same rule as switchSource: the dialog appears only with a current song, which it receives as
     * a one-item list.
     */
    var addToPlaylist by mutableStateOf(false)
}

/**
 * Each flag is checked independently, so more than one sheet can be open at once. Every dismiss
 * callback clears only its own flag.
 */
@Composable
private fun CarSheetsHost(sheets: CarSheets, song: Song?) {
    if (sheets.queue) {
        AppBottomSheet(onDismissRequest = { sheets.queue = false }) {
            QueueSheet()
        }
    }
    if (sheets.switchSource && song != null) {
        SwitchSourceDialog(song = song, onDismiss = { sheets.switchSource = false })
    }
    if (sheets.addToPlaylist && song != null) {
        AddToPlaylistDialog(listOf(song), onDismiss = { sheets.addToPlaylist = false })
    }
}

/**
 * 车机上/播/下一首/循环 —— 大而有触感。
 *
 * 约定：左=上一首，中=播放/暂停，右=下一首。
 */
@Composable
private fun CarControls(
    isPlaying: Boolean,
    isBuffering: Boolean,
    loadFailed: Boolean,
    playMode: PlayMode,
    compact: Boolean = false,
    showExtra: Boolean = true,
) {
    // Neither caller passes compact = true, so both the panel and the full player use the 96 dp
    // main and 70 dp side sizes.
    val mainSize = if (compact) 78.dp else 96.dp
    val sideSize = if (compact) 60.dp else 70.dp

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showExtra) {
            // 循环模式切换. This when has no else branch, so adding a PlayMode value will not
            // compile until it gets an icon here.
            val modeIcon = when (playMode) {
                // SEQUENTIAL and REPEAT_ALL share one icon. They can be told apart only by
                // displayName, in the content description and the toast.
                PlayMode.SEQUENTIAL, PlayMode.REPEAT_ALL -> Icons.Filled.Repeat
                PlayMode.REPEAT_ONE -> Icons.Filled.RepeatOne
                PlayMode.SHUFFLE -> Icons.Filled.Shuffle
            }
            // The 48 dp mode button on the left is matched by a 48 dp spacer at the end of the
            // row, which keeps previous/play/next centred under SpaceEvenly.
            RoundIcon(modeIcon, playMode.displayName, 48.dp, Color.White.copy(alpha = 0.85f)) {
                PlayerController.togglePlayMode()
                // Reads the controller state after toggling rather than using `playMode`, which
                // still holds the value from before this click, so the toast names the newly
                // selected mode.
                ToastCenter.show(PlayerController.state.value.playMode.displayName)
            }
        }

        // The side buttons call PlayerController directly and pass no state, so skipping works the
        // same in every play mode this row shows.
        RoundIcon(Icons.Filled.SkipPrevious, "上一首", sideSize, Color.White) {
            PlayerController.previous()
        }

        CarPlayButton(mainSize, isPlaying, isBuffering, loadFailed)

        RoundIcon(Icons.Filled.SkipNext, "下一首", sideSize, Color.White) {
            PlayerController.next()
        }

        // Present only with showExtra, mirroring the mode button's size so the row stays
        // symmetric.
        if (showExtra) Spacer(Modifier.size(48.dp))
    }
}

/** 播放/暂停大按钮；加载失败时显示"重试"。 */
@Composable
private fun CarPlayButton(size: Dp, isPlaying: Boolean, isBuffering: Boolean, loadFailed: Boolean) {
    // A single tap either retries after a failed load or toggles playback. The failure flag
    // decides, so a failed track never just toggles.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .brandPlayFill()
            .clickable {
                if (loadFailed) PlayerController.retryCurrent()
                else PlayerController.togglePlayPause()
            },
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: failure wins over everything. The spinner appears only when buffering
        // while playing, so a paused track that is still buffering shows the play icon.
        when {
            loadFailed -> Icon(
                Icons.Filled.Refresh, "重试",
                modifier = Modifier.size(size * 0.5f),
                tint = brandPlayInk(),
            )
            isBuffering && isPlaying -> CircularProgressIndicator(
                modifier = Modifier.size(size * 0.42f),
                color = brandPlayInk(),
                strokeWidth = 3.dp,
            )
            else -> Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                "播放/暂停",
                modifier = Modifier.size(size * 0.56f),
                tint = brandPlayInk(),
            )
        }
    }
}

/**
 * The circle clip comes before clickable, so the touch ripple is clipped to the circle. The icon
 * takes 62% of the box; for example, 54 dp gives about 33 dp.
 */
@Composable
private fun RoundIcon(
    icon: ImageVector,
    contentDescription: String,
    size: Dp,
    tint: Color,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(size * 0.62f),
            tint = tint,
        )
    }
}
