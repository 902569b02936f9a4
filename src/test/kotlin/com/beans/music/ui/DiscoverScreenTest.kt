/*
 * UI test of the discover screen in a narrow phone window, opened through
 * ScreenTestNav("discover"). It checks the NetEase rows, that tapping a song starts playback with
 * a queue, and that switching to QQ saves the choice in Prefs and opens a chart.
 */
package com.beans.music.ui

import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.core.Prefs
import com.beans.music.player.PlayerController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = BeansApp::class, qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscoverScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StandIns.start()
        // Set before setContent so the first composition uses NetEase. Setting it each time also
        // clears any choice left by another test.
        HomePlatformChoice.chosen = "netease"
    }

    @Test
    fun platformListsShowRowsPlayAndChartsOpen() {
        compose.setContent { ScreenTestNav("discover") }
        // 网易云（未登录）：新歌、榜单、个性化歌单，出自替身曲库
        compose.awaitText("推荐歌单")
        compose.onNodeWithText("通勤路上").assertExists()
        compose.awaitScrollTo("热歌榜")
        compose.awaitScrollTo("Night Drive")
        compose.onNodeWithText("Night Drive").performClick()
        // Tapping a row plays that song and queues more than one song.
        assertEquals("Night Drive", PlayerController.state.value.currentSong?.name)
        assertTrue(PlayerController.state.value.queue.size > 1)

        // 换到 QQ：选择记在 Prefs，QQ 页用第一个榜单卡代替私人 FM；榜单点开是它的歌
        compose.scrollToTop()
        compose.onNodeWithContentDescription("切换平台").performClick()
        compose.onNodeWithText("QQ音乐").performClick()
        compose.awaitText("热门榜单")
        // The choice is saved as "qq" under "beans.discover.platform".
        assertEquals("qq", Prefs.string("beans.discover.platform"))
        compose.onNodeWithText("热门榜单").performClick()
        // The opened chart shows its song count, "6 首".
        compose.awaitText("6 首")
    }
}
