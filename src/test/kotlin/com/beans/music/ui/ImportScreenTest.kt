/*
 * UI tests of ImportScreen. setUp logs out of QQ, Kugou and NetEase and deletes every user list,
 * so each test starts with no sessions and no user lists. The tests import all NetEase playlists
 * after a login, open a Kugou playlist to its songs, and turn a Spotify link from the dialog into
 * a local playlist.
 */
package com.beans.music.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.beans.music.StandIns
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.ToastCenter
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {

    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StandIns.start()
        QQMusicAuth.logout()
        KugouMusicAuth.logout()
        NetEaseAuth.logout()
        // Emptying the user lists is what makes the later size == 2 and single() checks hold.
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
    }

    @Test
    fun importAllNetEasePlaylistsAfterALogin() {
        // The web login is completed with a MUSIC_U cookie, so the screen opens with that
        // account's playlists.
        runBlocking { NetEaseAuth.completeWebLogin(mapOf("MUSIC_U" to "9001")) }
        compose.setContent { ImportScreen(rememberNavController()) }
        compose.onNodeWithText("网易云歌单 · 小豆").assertExists()
        compose.onNodeWithText("导入全部").performClick()
        // Importing runs in the background, so the test waits up to 5 s for both lists.
        compose.waitUntil(5_000) { LocalLibraryStore.userLists.size == 2 }
        // Each imported list must keep its song count, 4 and 5.
        assertEquals(mapOf("通勤路上" to 4, "深夜电台" to 5), LocalLibraryStore.userLists.associate { it.name to it.songs.size })
    }

    @Test
    fun kugouPlaylistsAreListedAndOpenToTheirSongs() {
        runBlocking { KugouMusicAuth.completeLogin(mapOf("KuGoo" to "KugooID=9001&t=tok")) }
        // ScreenTestNav is used so that tapping a playlist can navigate to its song list.
        compose.setContent { ScreenTestNav("import") }
        compose.awaitText("深夜电台")
        compose.onNodeWithText("通勤路上").performClick()
        compose.awaitScrollTo("Blue Hours")
    }

    @Test
    fun spotifyLinkFromTheDialogBecomesALocalPlaylist() {
        val toasts = mutableListOf<String>()
        // The Unconfined collector starts collecting right away, before the import, so the toast
        // is not missed. It is cancelled once a toast arrives.
        val collector = CoroutineScope(Dispatchers.Unconfined).launch { ToastCenter.messages.collect { toasts += it } }
        compose.setContent { ImportScreen(rememberNavController()) }
        compose.onNodeWithText("导入 Spotify 歌单").performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC")
        // A track link shows an inline "没认出链接" message and keeps the import button disabled.
        compose.onNodeWithText("没认出链接").assertExists()
        compose.onNodeWithText("导入").assertIsNotEnabled()
        // Replacing the text clears the track link. A playlist link inside other text is accepted.
        field.performTextReplacement("看看 https://open.spotify.com/playlist/37i9dQZF1DXspot01?si=x")
        compose.onNodeWithText("导入").performClick()
        // The toast is used as the sign that the import finished, with a 10 s limit.
        compose.waitUntil(10_000) { toasts.isNotEmpty() }
        collector.cancel()
        val pl = LocalLibraryStore.userLists.single()
        assertEquals("Chill Mix" to listOf("Blue Hours", "晚风"), pl.name to pl.songs.map { it.name })
        // The toast reports the list name, 2 matched songs and 1 unmatched.
        assertEquals(listOf("已加入我的歌单「Chill Mix」，2 首，1 首没找到"), toasts)
    }
}
