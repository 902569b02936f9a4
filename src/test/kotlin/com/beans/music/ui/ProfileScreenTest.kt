/*
 * Checks that a quality picked in ProfileScreen is stored in BeansAudioQuality.current and shown
 * again after the screen leaves composition and returns. shown is snapshot state: setting it to
 * false disposes ProfileScreen, and setting it to true composes a fresh one. The row must
 * therefore read the saved value rather than anything remembered in the old composition.
 */
package com.beans.music.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.StandIns
import com.beans.music.model.BeansAudioQuality
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun qualityPickedOnTheScreenSurvivesARestartOfTheScreen() {
        var shown by mutableStateOf(true)
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "profile") { composable("profile") { if (shown) ProfileScreen(nav) } }
        }
        // The target always differs from the current value: STANDARD when the current value is
        // EXHIGH, otherwise EXHIGH. So the check cannot pass without a change.
        val target = if (BeansAudioQuality.current == BeansAudioQuality.EXHIGH) BeansAudioQuality.STANDARD else BeansAudioQuality.EXHIGH
        val row = hasText("官方播放音质")
        // Scrolls first, because the row may be below the visible part of the list.
        compose.onNode(hasScrollAction()).performScrollToNode(row)
        compose.onNode(row).performClick()
        compose.onNodeWithText(target.displayName).performClick()
        compose.onNode(row and hasText(target.displayName)).assertExists()

        shown = false
        // Lets the removal compose before showing the screen again. Without it, both changes could
        // merge into one frame and the screen would never be disposed.
        compose.waitForIdle()
        shown = true
        compose.onNode(hasScrollAction()).performScrollToNode(row)
        compose.onNode(row and hasText(target.displayName)).assertExists()
        assertEquals(target, BeansAudioQuality.current)
    }
}
