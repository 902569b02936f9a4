/*
 * Checks that CarRoot shows the car layout in a wide window and the ordinary layout in a portrait
 * one, set through Robolectric qualifiers. In the car layout it also checks that the now-playing
 * controls drive PlayerController. st reads the controller's current state on each access. stop
 * pauses the ExoPlayer after each test so playback does not run into the next one.
 */
package com.beans.music.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.model.Song
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BeansApp::class)
class CarRootTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * A getter rather than a stored value, so each read sees the latest state.
     */
    private val st get() = PlayerController.state.value

    @Before
    fun setUp() {
        StandIns.start()
    }

    @After
    fun stop() {
        PlayerController.exoPlayer.pause()
    }

    /** Both layouts show the tabs; only the car layout has the rail's logo and the now-playing panel. */
    private fun showsCarLayout(car: Boolean) {
        compose.setContent { CarRoot() }
        compose.onNodeWithText("音乐库").assertExists()
        // Both nodes must exist in the car layout and both must be absent otherwise.
        for (node in listOf(compose.onNodeWithContentDescription("托子音乐"), compose.onNodeWithText("挑一首歌开始播放吧"))) {
            if (car) node.assertExists() else node.assertDoesNotExist()
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    fun wideWindowShowsRailAndNowPlayingPanelWhoseControlsDriveThePlayer() {
        showsCarLayout(car = true)

        // Single-repeat, so the stand-in's 2 s tracks never move the queue on by themselves.
        while (st.playMode != PlayMode.REPEAT_ONE) PlayerController.togglePlayMode()
        // runOnIdle starts the two-song queue at index 0 once composition is idle.
        compose.runOnIdle { PlayerController.play(listOf(Song(1, "晚风"), Song(3, "山海")), 0) }
        compose.onNodeWithText("正在播放").assertExists()
        // onFirst picks the first of the matching "下一首" controls.
        compose.onAllNodesWithContentDescription("下一首").onFirst().performClick()
        // Waits up to 5 s for the queue to reach index 1.
        compose.waitUntil(5_000) { st.currentIndex == 1 }
        val mode = st.playMode
        // The play-mode button is found by the current mode's displayName, and clicking it must
        // change the mode.
        compose.onAllNodesWithContentDescription(mode.displayName).onFirst().performClick()
        // runOnIdle lets the click's effect settle before the mode is compared.
        compose.runOnIdle { assertNotEquals(mode, st.playMode) }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun portraitWindowShowsBeansRoot() = showsCarLayout(car = false)
}
