/*
 * Drives LibraryScreen inside a two-route NavHost. It checks that user playlists created, renamed,
 * reordered and deleted through the on-screen menus end up in LocalLibraryStore, and that logging
 * in to QQ and Kugou adds their liked lists. setUp resets StandIns, both auth objects and every
 * user playlist before each test, because these objects keep their state between tests in the same
 * process. The reset runs before setContent, so the first composition sees no user lists. The
 * NavHostController is captured during composition and read back later to see where a tap
 * navigated.
 */
package com.beans.music.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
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
import com.beans.music.api.QQMusicApi
import com.beans.music.api.favoriteSongs
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
        QQMusicAuth.logout()
        KugouMusicAuth.logout()
        // Deletes every user-made playlist so that names() starts empty and the order assertions
        // can list exact contents.
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, "library") {
                composable("library") { LibraryScreen(nav) }
                // The route carries an Int key as a string, and SongListRequest.get resolves it
                // back to a request. The `!!` calls make a missing or unknown key fail the test at
                // this point.
                composable("songs/{key}") { SongListScreen(nav, SongListRequest.get(it.arguments!!.getString("key")!!.toInt())!!) }
            }
        }
    }

    /**
     * Returns playlist names in store order, which is the order the reorder assertions compare
     * against.
     */
    private fun names() = LocalLibraryStore.userLists.map { it.name }

    /** 第 [row] 个自建歌单的菜单里点 [item]。 */
    private fun menu(row: Int, item: String) {
        // Picks the nth "更多" button on screen. The test later shows that only user lists have one,
        // so row 0 is the first user playlist.
        compose.onAllNodesWithContentDescription("更多")[row].performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun createRenameReorderAndDeleteFromTheScreen() {
        // Each list goes through the dialog: open it, confirm it is showing, type the name, then
        // press 创建. Creating the lists in this order gives ["跑步", "读书"].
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

        // Moving row 1 up swaps it with row 0: [晨跑, 读书] becomes [读书, 晨跑]. Moving row 0 up again
        // leaves the order unchanged.
        menu(1, "上移")
        assertEquals(listOf("读书", "晨跑"), names())
        menu(0, "上移")  // 已在最上面
        assertEquals(listOf("读书", "晨跑"), names())

        menu(1, "删除")
        // This second 删除 tap is the confirmation button. Choosing the menu item alone does not
        // delete the list.
        compose.onNodeWithText("删除").performClick()
        assertEquals(listOf("读书"), names())
        compose.onNodeWithText("晨跑").assertDoesNotExist()

        compose.onNodeWithText("我的收藏").performClick()
        compose.waitForIdle()
        // The route argument is resolved through SongListRequest.get to check that the 我的收藏 row
        // opens the local list with id "love".
        val key = nav.currentBackStackEntry?.arguments?.getString("key")?.toInt()
        assertEquals(SongListRequest.Local("love", "我的收藏"), SongListRequest.get(key!!))
    }

    @Test
    fun likedListsOfLoggedInPlatformsOpenAndQQRowsCanBeUnliked() {
        compose.onNodeWithText("QQ音乐 · 我喜欢").assertDoesNotExist()
        runBlocking {
            // Login is completed directly on the auth objects, without the login screens. The
            // library must pick up the change from their state.
            QQMusicAuth.completeLogin(mapOf("uin" to "o9001", "qm_keyst" to "Q_H_L_first"))
            KugouMusicAuth.completeLogin(mapOf("KuGoo" to "KugooID=9001&t=tok"))
        }
        compose.awaitText("酷狗 · 我喜欢")
        // Waits until the text "3" appears on exactly two nodes. After one removal, the QQ list is
        // expected to drop to 2.
        compose.await { compose.onAllNodesWithText("3").fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("网易云 · 我喜欢").assertDoesNotExist()

        compose.onNodeWithText("QQ音乐 · 我喜欢").performClick()
        compose.awaitText("白鹭")
        compose.onAllNodesWithContentDescription("更多")[0].performClick()
        compose.onNodeWithText("移除收藏").performClick()
        // 移除在 FavoritesStore 的主线程协程里进行
        compose.await { shadowOf(Looper.getMainLooper()).idle(); FavoritesStore.qqFavoriteSongs.value.size == 2 }
        // Reads the favourites back through QQMusicApi, so the removal is seen on the API side as
        // well as in the local flow.
        assertEquals(listOf("Blue Hours", "白鹭"), runBlocking { QQMusicApi.favoriteSongs(0) }.map { it.name })
    }
}
