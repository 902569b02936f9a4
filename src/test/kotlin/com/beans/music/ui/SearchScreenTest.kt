/*
 * Drives SearchScreen through ScreenTestNav. The test types a keyword, advances the main clock
 * past the input delay, waits for results, taps one to play it, then checks PlayerController's
 * current song and source. It also checks that the keyword reaches SearchHistoryStore, which setUp
 * clears so history starts empty.
 */
package com.beans.music.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.store.SearchHistoryStore
import org.junit.Assert.assertEquals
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
class SearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Re-reads the player state on each access, so it reflects the song just tapped.
     */
    private val current get() = PlayerController.state.value.currentSong

    @Before
    fun setUp() {
        StandIns.start()
        SearchHistoryStore.clear()
    }

    @Test
    fun songsFromEachSourcePlayAndTheKeywordIsKept() {
        compose.setContent { ScreenTestNav("search") }
        compose.onNode(hasSetTextAction()).performTextInput("晚风")
        compose.mainClock.advanceTimeBy(500) // 输入防抖
        // 「全部」：各平台合并去重，同一首留排在前面的 QQ
        compose.awaitText("晚风 (Live)")
        compose.onNodeWithText("晚风 (Live)").performClick()
        assertEquals("晚风 (Live)" to SongSource.QQ, current?.name to current?.source)
        // The 酷狗 tab may be off screen at 360 dp wide, so it is scrolled into view before the tap.
        // The clock is then advanced again for the new search.
        compose.onNodeWithText("酷狗").performScrollTo().performClick()
        compose.mainClock.advanceTimeBy(500)
        // The wait ends once more than one node carries the 酷狗 description. After that, tapping
        // the same title plays the Kugou copy.
        compose.await { compose.onAllNodesWithContentDescription("酷狗").fetchSemanticsNodes().size > 1 }
        compose.onNodeWithText("晚风 (Live)").performClick()
        assertEquals("晚风 (Live)" to SongSource.KUGOU, current?.name to current?.source)

        // 关键词进了历史；清空搜索框后历史可点、可清空
        assertEquals(listOf("晚风"), SearchHistoryStore.items.value)
        // 清除 empties the search box, which brings back the history section.
        compose.onNodeWithContentDescription("清除").performClick()
        compose.onNodeWithText("搜索历史").assertExists()
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("搜索历史").assertDoesNotExist()
    }

    @Test
    fun anArtistOpensItsSongs() {
        compose.setContent { ScreenTestNav("search") }
        compose.onNode(hasSetTextAction()).performTextInput("远山")
        // Selects the 歌手 tab before advancing the clock, so the delayed search runs for artists.
        compose.onNodeWithText("歌手").performClick()
        compose.mainClock.advanceTimeBy(500)
        compose.awaitText("周远山")
        compose.onNodeWithText("周远山").performClick()
        // 歌手的热门歌曲列表
        compose.awaitText("远方的信")
        compose.onNodeWithText("山海").assertExists()
    }
}
