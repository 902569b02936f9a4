/*
 * Launches MainActivity and taps each bottom tab, checking each one by a node that only that page
 * shows. createEmptyComposeRule is used because the activity sets its own content, and the rule
 * finds the hierarchy the launched activity creates.
 */
package com.beans.music.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.beans.music.StandIns
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun switchesBetweenTheFourTabs() {
        StandIns.start()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("搜索").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("搜索歌曲、歌手、专辑").assertExists()
        compose.onNodeWithText("音乐库").performClick()
        compose.waitForIdle()
        compose.onAllNodesWithText("音乐库").assertCountEquals(2)  // 底栏 + 页头
        compose.onNodeWithText("我的").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("下载管理").assertExists()
        compose.onNodeWithText("主页").performClick()
        compose.waitForIdle()
        // Back on 主页, the search hint is gone, which shows the search page was left rather than
        // merely covered.
        compose.onNodeWithText("搜索歌曲、歌手、专辑").assertDoesNotExist()
    }
}
