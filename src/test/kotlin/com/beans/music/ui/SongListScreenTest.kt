/*
 * Tests SongListScreen with several SongListRequest kinds. It covers a remote playlist filtered by
 * text and played, and a local list where multi-select removes songs. It also calls load()
 * directly, without UI, for each remote kind. The expected names are what the StandIns data
 * returns for each request.
 */
package com.beans.music.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.runBlocking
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
class SongListScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun aPlaylistOpensFiltersAndPlaysAll() {
        val list = SongListRequest.RemotePlaylist(Playlist(101, "通勤路上", source = SongSource.QQ))
        compose.setContent { ScreenTestNav("list", list) }
        compose.awaitText("Blue Hours")
        // Filtering on "山" hides Blue Hours. 播放全部 then queues only the filtered rows, so the queue
        // is [山海].
        compose.onNode(hasSetTextAction()).performTextInput("山")
        compose.onNodeWithText("Blue Hours").assertDoesNotExist()
        compose.onNodeWithText("播放全部").performClick()
        assertEquals(listOf("山海"), PlayerController.state.value.queue.map { it.name })
    }

    @Test
    fun selectedSongsAreRemovedFromALocalList() {
        val songs = listOf(Song(1, "晚风", artists = "林晚"), Song(3, "山海", artists = "周远山"), Song(5, "Blue Hours", artists = "Echo River"))
        val p = LocalLibraryStore.createPlaylist("周末")
        LocalLibraryStore.addSongs(songs, p.id)
        compose.setContent { ScreenTestNav("list", SongListRequest.Local(p.id, p.name)) }
        // Scrolls to the last song so that all three rows are composed before the long press.
        compose.scrollToText("Blue Hours")
        // The long press starts selection with 晚风, and the plain tap adds 山海, giving "已选 2 首".
        compose.onNodeWithText("晚风").performTouchInput { longClick() }
        compose.onNodeWithText("山海").performClick()
        compose.onNodeWithText("已选 2 首").assertExists()
        compose.onNodeWithText("移除").performClick()
        // Waits for the count text to show the list is down to one song, then checks the store
        // directly.
        compose.awaitText("1 首")
        assertEquals(listOf("Blue Hours"), LocalLibraryStore.playlists.value.first { it.id == p.id }.songs.map { it.name })
    }

    @Test
    fun remoteKindsLoadThroughTheirClients() {
        // Runs load() blocking and compares names as sets, so result order does not matter.
        fun names(req: SongListRequest) = runBlocking { req.load().map { it.name }.toSet() }
        val commute = setOf("晚风", "山海", "Blue Hours", "白鹭")
        // The same playlist id 101 under NetEase and Kugou loads the same four songs.
        assertEquals(commute, names(SongListRequest.RemotePlaylist(Playlist(101, "通勤路上", source = SongSource.NETEASE))))
        assertEquals(commute, names(SongListRequest.RemotePlaylist(Playlist(101, "通勤路上", source = SongSource.KUGOU))))
        assertEquals(setOf("Night Drive", "晚风 (Live)", "稻田", "Paper Moon"), names(SongListRequest.QQTop(27, "新歌榜", null)))
        assertEquals(setOf("远方的信", "稻田", "晚风", "Night Drive"), names(SongListRequest.KugouRank(62, "飙升榜", null)))
        // 非网易云专辑按「歌手 + 专辑名」搜索后按专辑、歌手筛
        assertEquals(setOf("山海", "远方的信"), names(SongListRequest.AlbumDetail(Album("qq-album-x-山海", "山海", "周远山", null, SongSource.QQ))))
        assertEquals(setOf("白鹭", "稻田", "Night Drive"), names(SongListRequest.ArtistDetail(Artist("kg-4", "白鹭乐队", null, SongSource.KUGOU))))
    }
}
