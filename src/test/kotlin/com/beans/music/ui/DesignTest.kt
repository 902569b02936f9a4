/*
 * Tests formatTime's minute:second output and SongRow's click, long-click, menu and selection
 * behaviour. Robolectric's native graphics mode is used for rendering.
 */
package com.beans.music.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignTest {

    @get:Rule
    val compose = createComposeRule()

    @Test
    fun formatTimeShowsMinutesAndSeconds() {
        // 187.9 s gives 3:07, so the fraction is dropped, not rounded (rounding would give 3:08).
        assertEquals("3:07", formatTime(187.9))
        // 3665 s is 61 min 5 s. Minutes keep counting past 60 and are not turned into hours.
        assertEquals("61:05", formatTime(3665))
        // 未知时长（负数、NaN）显示 0:00
        assertEquals("0:00", formatTime(-1.0))
        assertEquals("0:00", formatTime(Double.NaN))
    }

    @Test
    fun songRowClicksMenuAndSelection() {
        var clicks = 0
        var longClicks = 0
        var removed = 0
        // Held in Compose state so that assigning it recomposes SongRow. null means the row is not
        // in selection mode.
        var selection by mutableStateOf<Boolean?>(null)
        val song = Song(id = 1L, name = "晴天", artists = "周杰伦", source = SongSource.QQ)
        compose.setContent {
            SongRow(
                song, 0,
                onClick = { clicks++ },
                extraActions = listOf("从歌单移除" to { removed++ }),
                selection = selection,
                onLongClick = { longClicks++ },
            )
        }
        compose.onNodeWithText("晴天").performClick()
        compose.onNodeWithText("晴天").performTouchInput { longClick() }
        // A long click is counted only by onLongClick and does not also fire onClick.
        assertEquals(1 to 1, clicks to longClicks)
        compose.onNodeWithContentDescription("更多").performClick()
        // Actions in extraActions appear in the "更多" menu. Tapping one runs it once and closes the
        // menu.
        compose.onNodeWithText("从歌单移除").performClick()
        assertEquals(1, removed)
        compose.onNodeWithText("从歌单移除").assertDoesNotExist()

        // 多选中：行显示选中状态，「更多」菜单收起
        selection = true
        // With selection true the row reports selected and the "更多" button is gone, and with false
        // it reports not selected.
        compose.onNodeWithText("晴天").assertIsSelected()
        compose.onNodeWithContentDescription("更多").assertDoesNotExist()
        selection = false
        compose.onNodeWithText("晴天").assertIsNotSelected()
    }
}
