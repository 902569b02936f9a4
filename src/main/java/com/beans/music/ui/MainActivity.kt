/*
 * Builds the phone app's root Compose UI: a Scaffold whose bottom bar stacks a mini player over an
 * animated tab bar, a NavHost inside it, and a full-screen player overlay drawn above everything.
 * BeansRoot reads the current back-stack route to keep the last main tab highlighted. It collects
 * ToastCenter messages into one shared SnackbarHostState, and PlayerOverlay.open decides whether
 * that snackbar shows in the Scaffold or inside the overlay. beansGraph registers every route, and
 * song lists travel as an integer key made by SongListRequest.register and resolved again by
 * SongListRequest.get. MainActivity may set the overlay flag before setContent, then picks the car
 * or phone root.
 */
package com.beans.music.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.beans.music.BuildConfig
import com.beans.music.boot.BootReceiver
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter

/**
 * List order sets the bottom-bar indices, and each route string must match a composable route in
 * beansGraph because selection is looked up with indexOfFirst on the route.
 */
internal val tabs = listOf(
  Tab("discover", "主页", Icons.Default.Home),
  Tab("search", "搜索", Icons.Default.Search),
  Tab("library", "音乐库", Icons.Default.LibraryMusic),
  Tab("profile", "我的", Icons.Default.Person),
)

/**
 * Only the integer key from register goes into the route, which the "songs/{key}" destination
 * parses as IntType and passes to SongListRequest.get, so the request object itself is never
 * encoded into the URL.
 */
fun NavHostController.openSongs(req: SongListRequest) {
  navigate("songs/" + SongListRequest.register(req))
}

/**
 * 全局 SnackbarHost 包裹 NavHost — 所有 ToastCenter 消息跨屏共享.
 * Home / BottomNav / SnackbarHost 之间用 Scaffold bottomBar/paddingValues 自动搭好.
 */
@Composable
fun BeansRoot() {
  val nav = rememberNavController()
  val snackbar = remember { SnackbarHostState() }

  // 全局 Toast 收集
  LaunchedEffect(Unit) {
    // Keyed on Unit, so collection lasts as long as BeansRoot is composed; showSnackbar suspends
    // until the snackbar is dismissed or times out, so the next message is collected only after
    // that.
    ToastCenter.messages.collect { msg ->
      snackbar.currentSnackbarData?.dismiss()
      snackbar.showSnackbar(msg)
    }
  }

  val entry by nav.currentBackStackEntryAsState()
  // Null until the NavHost has put an entry on the back stack.
  val current = entry?.destination?.route
  // 记住上一个主 Tab route: 切到 Player 这种非 Tab route 时底栏高亮停在最后主栏。
  var activeMainTab by rememberSaveable { mutableStateOf("discover") }
  // Only tab routes update the highlight, e.g. discover then songs/3 keeps "discover", and a later
  // search switches it to "search"; the inequality check avoids writing state on every
  // recomposition.
  if (current != null && tabs.any { it.route == current } && activeMainTab != current) {
    activeMainTab = current
  }

  // Delegates to the shared PlayerOverlay.open state, so the value MainActivity may set before
  // setContent is what this screen starts with.
  var playerOpen by PlayerOverlay.open

  val playerOverlay = rememberPlayerOverlayState()
  ClosePlayerOverlayOnNavigate(nav)

  Box(Modifier.fillMaxSize()) {
    Scaffold(
      modifier = Modifier.underPlayerOverlay(playerOverlay),
      bottomBar = {
        Column {
          MiniPlayer(
            onClick = {
              playerOpen = true
            },
          )
          // coerceAtLeast(0) maps -1, returned when activeMainTab matches no tab, to the first
          // tab.
          BeansBottomBar(
            activeIndex = tabs.indexOfFirst { it.route == activeMainTab }.coerceAtLeast(0),
            onSelect = { idxSelected ->
              nav.navigate(tabs[idxSelected].route) {
                // Popping to the start destination with saveState and restoreState keeps one saved
                // back stack per tab, and launchSingleTop stops a tap on the current tab from
                // pushing a duplicate.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
              }
            },
          )
        }
      },
      snackbarHost = { if (!playerOpen) SnackbarHost(snackbar) },
      contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
      LxSyncDialogs()
      // The Scaffold padding includes the bottom bar height, so screens are not hidden behind the
      // mini player and tabs.
      Box(Modifier.fillMaxSize().padding(padding)) {
        NavHost(
          navController = nav,
          startDestination = "discover",
          enterTransition = {
            if (Motion.reduced) EnterTransition.None
            else fadeIn(tween(220))
          },
          exitTransition = {
            if (Motion.reduced) ExitTransition.None
            else fadeOut(tween(120))
          },
        ) { beansGraph(nav, playerScreen = { PopPlayerOnOpen(nav, PlayerOverlay.open) }) }
      }
    }

    // Drawn after the Scaffold in the same Box, so it sits above it; while the player is open the
    // snackbar host moves here, so messages stay visible over the player.
    PlayerOverlayLayer(playerOverlay) {
      PlayerScreen(onClose = { playerOpen = false }, nav = nav)
      if (playerOpen) {
        SnackbarHost(
          snackbar,
          modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding(),
        )
      }
    }
  }
}

@Composable
private fun BeansBottomBar(activeIndex: Int, onSelect: (Int) -> Unit) {
  val cs = MaterialTheme.colorScheme
  BoxWithConstraints(
    modifier = Modifier
      .fillMaxWidth()
      .background(cs.surfaceContainerLow)
      .navigationBarsPadding()
      .height(72.dp),
  ) {
    // Each tab gets an equal share of the width, e.g. 360dp / 4 = 90dp.
    val itemWidth = maxWidth / tabs.size
    val capsuleWidth = 64.dp
    // 胶囊指示器的左右边缘分别动画, 中间按最小宽度收拢
    val (capsuleLeft, capsuleRight) = caterpillarEdges(activeIndex, itemWidth)
    // Centres the 64dp capsule in its slot: (90 - 64) / 2 = 13dp on each side.
    val inset = (itemWidth - capsuleWidth) / 2
    // Width is the gap between the two animated edges minus both insets, but never less than 64dp.
    Box(
      Modifier
        .offset(x = capsuleLeft.value + inset, y = 10.dp)
        .width((capsuleRight.value - capsuleLeft.value - inset * 2).coerceAtLeast(capsuleWidth))
        .height(32.dp)
        .clip(CircleShape)
        .background(cs.primaryContainer),
    )
    Row(Modifier.fillMaxSize()) {
      tabs.forEachIndexed { idx, tab ->
        val isActive = idx == activeIndex
        // Both values are remembered per tab slot; selectionBounce starts equal to isActive, so
        // the tab already active on first composition does not bounce.
        val iconScaleTarget = remember { Animatable(1f) }
        var selectionBounce by remember { mutableStateOf(isActive) }
        // On activation the icon snaps to 0, grows to 1.16, then settles at 1. The finally block
        // restores scale 1 if the effect is cancelled midway by a new isActive value. Leaving the
        // tab clears the flag, so its next activation bounces again. Under Motion.reduced the flag
        // is still set but nothing animates.
        LaunchedEffect(isActive) {
          if (!selectionBounce && isActive) {
            selectionBounce = true
            if (!Motion.reduced) {
              try {
                iconScaleTarget.snapTo(0f)
                iconScaleTarget.animateTo(targetValue = 1.16f)
                iconScaleTarget.animateTo(targetValue = 1f)
              } finally {
                iconScaleTarget.snapTo(1f)
              }
            }
          } else {
            iconScaleTarget.snapTo(1f)
            if (!isActive) selectionBounce = false
          }
        }
        // Icon and label share this tint, so both fade between primary and onSurfaceVariant
        // together.
        val tint by animateColorAsState(
          if (isActive) cs.primary else cs.onSurfaceVariant,
          label = "tabTint",
        )
        // The whole weighted column is the touch target, with the ripple turned off (indication =
        // null).
        Column(
          modifier = Modifier
            .weight(1f).fillMaxHeight()
            .clickable(
              interactionSource = remember { MutableInteractionSource() },
              indication = null,
            ) { onSelect(idx) },
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Box(
            Modifier.padding(top = 10.dp).height(32.dp),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              tab.icon, contentDescription = tab.label,
              tint = tint,
              modifier = Modifier
                .size(24.dp)
                .graphicsLayer { scaleX = iconScaleTarget.value; scaleY = iconScaleTarget.value },
            )
          }
          Spacer(Modifier.height(4.dp))
          Text(
            tab.label, fontSize = 11.sp, color = tint,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
          )
        }
      }
    }
  }
}

/** 从当前 destination 沿 parent 向上的链条 (含 graph root). */
private val NavDestination.hierarchy: Sequence<NavDestination>
  get() = generateSequence(this) { it.parent }

/**
 * The default playerScreen closes by popping the back stack once; BeansRoot passes PopPlayerOnOpen
 * instead.
 */
fun NavGraphBuilder.beansGraph(
  nav: NavHostController,
  playerScreen: @Composable () -> Unit = { PlayerScreen(onClose = { popBackStackOnce(nav) }, nav = nav) },
) {
  composable("discover") { DiscoverScreen(nav) }
  composable("search") { SearchScreen(nav) }
  composable("library") { LibraryScreen(nav) }
  composable("profile") { ProfileScreen(nav) }
  // 1 级 /songs/{key} 推入
  composable(
    route = "songs/{key}",
    arguments = listOf(navArgument("key") { type = NavType.IntType }),
  ) { back ->
    val key = back.arguments?.getInt("key") ?: -1
    // key is -1 when the argument is absent; get returns null for a key it has no request for,
    // e.g. one from a restored back stack.
    val req = SongListRequest.get(key)
    if (req == null) {
      // Runs once: go back if there is anything to pop, otherwise land on discover;
      // launchSingleTop avoids stacking a second discover.
      LaunchedEffect(Unit) { if (!nav.popBackStack()) nav.navigate("discover") { launchSingleTop = true } }
    } else {
      SongListScreen(nav, req)
    }
  }
  // 2 级 /player modal
  composable(
    "player",
    enterTransition = {
      if (Motion.reduced) EnterTransition.None
      else slideInVertically(initialOffsetY = { it })
    },
    exitTransition = {
      if (Motion.reduced) ExitTransition.None
      else slideOutVertically(targetOffsetY = { it })
    },
    popExitTransition = {
      if (Motion.reduced) ExitTransition.None
      else slideOutVertically(targetOffsetY = { it })
    },
  ) { playerScreen() }
  // 登录页
  composable("login/netease") { NetEaseLoginScreen(nav) }
  composable("login/qq") { QQLoginScreen(nav) }
  composable("login/kugou") { KugouLoginScreen(nav) }
  // 二级工具页
  composable("import") { ImportScreen(nav) }
  composable("account") { AccountScreen(nav) }
  composable("vip") { VipScreen(nav) }
  composable("logs") { LogScreen(nav) }
  composable("lxsync") { LxSyncScreen(nav) }
}

/** 启动页：车机版显示 CarRoot，手机版显示 BeansRoot；开机自启时按设置退到后台。 */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Only on a fresh start: savedInstanceState is non-null on recreation, so a user's closed
    // overlay is not reopened. The pref defaults to false.
    if (savedInstanceState == null && Prefs.bool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, false)) {
      PlayerOverlay.open.value = true
    }
    setContent {
      BeansTheme {
        // A build-time flag, so one APK only ever shows one of the two roots.
        if (BuildConfig.IS_CAR) {
          CarRoot()
        } else {
          BeansRoot()
          UpdateDialog()
        }
      }
    }
    BootReceiver.moveToBackIfBootStart(this)
  }
}
