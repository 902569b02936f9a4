/*
 * Checks the player overlay. PlayerOverlayLayer draws over a NavHost, the covered page is dropped
 * from semantics, navigation closes the overlay, and a "player" route pops itself and opens the
 * overlay instead. PlayerOverlay.open is shared state set before setContent, so the very first
 * frame already shows the player. Prefs is initialised first, before anything is composed.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.beans.music.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerOverlayTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun overlayCoversThePageClosesOnNavigationAndTakesOverThePlayerRoute() {
        Prefs.init(ApplicationProvider.getApplicationContext())
        lateinit var nav: NavHostController
        // Opened before the first frame, as with "open the player on launch".
        PlayerOverlay.open.value = true
        compose.setContent {
            nav = rememberNavController()
            val overlay = rememberPlayerOverlayState()
            // Watches nav, so moving to "b" later closes the overlay.
            ClosePlayerOverlayOnNavigate(nav)
            Box {
                // underPlayerOverlay ties the NavHost to the overlay state, which removes page A
                // from the semantics tree while the player covers it.
                NavHost(nav, "a", Modifier.underPlayerOverlay(overlay)) {
                    composable("a") { Text("页面A") }
                    composable("b") { Text("页面B") }
                    // Opening this route sets PlayerOverlay.open and removes the route from the
                    // back stack.
                    composable("player") { PopPlayerOnOpen(nav, PlayerOverlay.open) }
                }
                // Declared after the NavHost inside the Box, so it is drawn on top.
                PlayerOverlayLayer(overlay) { Text("播放界面") }
            }
        }
        compose.onNodeWithText("播放界面").assertExists()
        // Fully covered: the page underneath is out of the semantics tree.
        compose.onNodeWithText("页面A").assertDoesNotExist()

        compose.runOnIdle { nav.navigate("b") }
        compose.onNodeWithText("播放界面").assertDoesNotExist()
        compose.onNodeWithText("页面B").assertExists()

        // The player route hands over to the overlay: it pops itself, then opens the player.
        compose.runOnIdle { nav.navigate("player") }
        compose.onNodeWithText("播放界面").assertExists()
        // The back stack still ends at "b" because the player route popped itself.
        assertEquals("b", nav.currentDestination?.route)
    }
}
