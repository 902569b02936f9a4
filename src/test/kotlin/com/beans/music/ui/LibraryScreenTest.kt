package com.beans.music.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.StandIns
import com.beans.music.store.LocalLibraryStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")  // 整个音乐库一屏放下
class LibraryScreenTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var nav: NavHostController

    @Before
    fun setUp() {
        StandIns.start()
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "library") {
                composable("library") { LibraryScreen(nav) }
                composable("songs/{key}") { Text("songs") }
            }
        }
    }

    private fun names() = LocalLibraryStore.userLists.map { it.name }

    /** 第 [row] 个自建歌单的菜单里点 [item]。 */
    private fun menu(row: Int, item: String) {
        compose.onAllNodesWithContentDescription("更多")[row].performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun createRenameReorderAndDeleteFromTheScreen() {
        for (name in listOf("跑步", "读书")) {
            compose.onNodeWithContentDescription("新建歌单").performClick()
            compose.onNodeWithText("创建").assertExists()
            compose.onNode(hasSetTextAction()).performTextInput(name)
            compose.onNodeWithText("创建").performClick()
        }
        assertEquals(listOf("跑步", "读书"), names())
        // 试听列表、我的收藏没有菜单
        assertEquals(2, compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().size)

        menu(0, "重命名")
        compose.onNode(hasSetTextAction()).performTextReplacement("晨跑")
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("晨跑").assertExists()

        menu(1, "上移")
        assertEquals(listOf("读书", "晨跑"), names())
        menu(0, "上移")  // 已在最上面
        assertEquals(listOf("读书", "晨跑"), names())

        menu(1, "删除")
        compose.onNodeWithText("删除").performClick()
        assertEquals(listOf("读书"), names())
        compose.onNodeWithText("晨跑").assertDoesNotExist()

        compose.onNodeWithText("我的收藏").performClick()
        compose.waitForIdle()
        val key = nav.currentBackStackEntry?.arguments?.getString("key")?.toInt()
        assertEquals(SongListRequest.Local("love", "我的收藏"), SongListRequest.get(key!!))
    }
}
