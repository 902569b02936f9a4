@file:JvmName("CarRootKt")

package com.beans.music.ui

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.beans.music.core.ToastCenter

@Composable
private fun CarLandscape(square: Boolean) {
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on Unit, so one collector runs for the whole life of this screen and messages queue
    // through the single snackbar host.
    LaunchedEffect(Unit) {
        ToastCenter.messages.collect { message -> snackbar.showSnackbar(message) }
    }
    val backStack by nav.currentBackStackEntryAsState()
    val current = backStack?.destination?.route
    // Persisted rail selection; the primary tab routes track the current one,
    // other routes leave the rail on its last tab.
    var navRoute by rememberSaveable { mutableStateOf("discover") }
    // Only primary tab routes move the rail; the inequality check avoids writing the same value
    // again on every recomposition.
    if (current != null && tabs.any { it.route == current } && navRoute != current) {
        navRoute = current
    }
    // Remembered per controller so the rail gets a stable lambda and is not recomposed for a new
    // one each pass.
    val navigate: (String) -> Unit = remember(nav) {
        { r: String ->
            nav.navigate(r) {
                // Pops back to the start destination so switching tabs never stacks tab on tab;
                // saveState keeps each tab's own back stack for later.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                // Restores the saved stack of a tab visited before, so returning to it lands where
                // it was left.
                restoreState = true
            }
        }
    }
    var playerOpen by PlayerOverlay.open
    val overlayState = rememberPlayerOverlayState()
    ClosePlayerOverlayOnNavigate(nav)
    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
    ) {
        // The overlay modifier sits before the system bar padding, so it acts on the full row
        // including the inset area.
        Row(Modifier.fillMaxSize().underPlayerOverlay(overlayState).systemBarsPadding()) {
            CarNavRail(navRoute, square, navigate)
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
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
                        beansGraph(nav) {
                            PlayerScreen({ playerOpen = false }, nav)
                        }
                    }
                }
                if (square) {
                    CarBottomBar({ playerOpen = true })
                }
            }
            if (!square) {
                CarNowPlayingPanel(
                    Modifier.fillMaxHeight().widthIn(min = 320.dp).fillMaxWidth(0.38f).padding(10.dp),
                    { playerOpen = true }
                )
            }
        }
        // Square screens reuse the phone player; wide screens get the car player, since the side
        // panel already shows what is playing.
        PlayerOverlayLayer(overlayState, Modifier.systemBarsPadding()) {
            if (square) {
                PlayerScreen({ playerOpen = false }, nav)
            } else {
                CarFullPlayer({ playerOpen = false })
            }
        }
        LxSyncDialogs()
        // Raised to 120dp on square screens so the snackbar clears the bottom bar.
        SnackbarHost(hostState = snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = if (square) 120.dp else 16.dp))
    }
}
