/*
 * Runs PlayerScreen over the real PlayerController, with native graphics and a fixed screen size.
 * setUp plays 晚风 from a two-song queue, pauses it, seeks to 0.9 s and only then composes, so every
 * test starts from the same paused position. Loading runs on real threads, so waitFor mixes real
 * sleeps with advancing the main looper. settle stops the sleep timer and pauses exoPlayer, then
 * lets 500 ms pass so playback work does not spill into the next test.
 */
package com.beans.music.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The player screen over the real PlayerController playing the stand-ins' tones (晚风 has synced, translated lyrics). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BeansApp::class, qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Id 1 identifies this song in the favourites and playlist checks.
     */
    private val song = Song(1, "晚风")
    /**
     * A getter, so each read returns the latest state and polling loops see updates.
     */
    private val st get() = PlayerController.state.value

    /**
     * Polls every 20 ms for ms/20 rounds, so the default 8000 gives 400 rounds. A final check
     * after the loop lets a condition met on the last step count. It returns false instead of
     * throwing, so callers assert on the result.
     */
    private fun waitFor(ms: Long = 8_000, cond: () -> Boolean): Boolean {
        // Loading runs on real threads, so the simulated clock goes no faster than real time.
        repeat((ms / 20).toInt()) {
            if (cond()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return cond()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** 晚风 playing from a two-song queue, then paused at 0.9 s (its second lyric line) while the screen shows. */
    @Before
    fun playAndShow() {
        StandIns.start()
        // Ensures 晚风 is not in favourites, so the like test starts from "not liked".
        LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, song)
        PlayerController.play(listOf(song, Song(3, "山海")), 0)
        assertTrue(waitFor { st.isPlaying })
        PlayerController.togglePlayPause()
        assertTrue(waitFor { !st.isPlaying })
        // seekTo takes seconds, while the state reports progress in milliseconds.
        PlayerController.seekTo(0.9)
        compose.setContent { PlayerScreen(onClose = {}, nav = rememberNavController()) }
    }

    @After
    fun settle() {
        PlayerController.stopSleepTimer()
        PlayerController.exoPlayer.pause()
        // A condition that is never true makes this simply run 25 rounds of sleeping and idling.
        waitFor(500) { false }
    }

    @Test
    fun lyricPreviewFollowsPlaybackAndATapOnALineSeeks() {
        // The line at 0.9 s is the current one: its translation takes the preview's third row.
        waitForText("Scattering the old days")
        compose.onNodeWithText("吹散了旧时光").performClick()
        compose.onNodeWithText("我在等你回来").performClick()
        // Tapping 我在等你回来 seeks to that line's start, 1600 ms, and progressSeconds agrees to within
        // 0.05 s.
        assertEquals(1600L, st.progressMs)
        assertEquals(1.6, PlayerController.progressSeconds, 0.05)
    }

    @Test
    fun likeAddsTheSongToMyFavourites() {
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.waitUntil(5_000) { LocalLibraryStore.isInLove(song) }
        compose.onNodeWithContentDescription("取消收藏").assertExists()
    }

    @Test
    fun queueSheetPlaysAnotherSong() {
        compose.onNodeWithContentDescription("播放队列").performClick()
        compose.onNodeWithText("山海").performClick()
        assertTrue(waitFor { st.currentSong?.id == 3L && st.isPlaying })
    }

    @Test
    fun sleepTimerChoiceStartsTheCountdown() {
        compose.onNodeWithContentDescription("睡眠定时").performClick()
        compose.onNodeWithText("15 分钟").performClick()
        waitForText("后暂停")
        // Fifteen minutes is 900 s. The range 890..900 allows some seconds to pass before the
        // check.
        assertTrue(st.sleepTimerRemaining in 890..900)
    }

    @Test
    fun addToPlaylistPutsTheSongInTheChosenList() {
        // Removes the song first, so finding it afterwards shows the tap added it.
        LocalLibraryStore.removeSong(LocalLibraryStore.DEFAULT_ID, song)
        compose.onNodeWithText("加入列表").performClick()
        compose.onNodeWithText(LocalLibraryStore.DEFAULT_NAME).performClick()
        val list = LocalLibraryStore.playlists.value.first { it.id == LocalLibraryStore.DEFAULT_ID }
        assertTrue(list.songs.any { it.identityKey == song.identityKey })
    }
}
