/*
 * Tests SpotifyImporter: finding a playlist link in free text, fetching and matching its tracks,
 * paging long lists, and the error messages for bad links. import returns the list, the matched
 * songs and the unmatched tracks, and stores the list in listCache under "type/id".
 */
package com.beans.music.spotify

import com.beans.music.StandIns
import com.beans.music.model.SongSource
import com.beans.music.stubs.Catalog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpotifyImporterTest {

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun playlistLinkIsReadAndMatchedQQFirst() = runBlocking {
        // The link sits inside other text and has a locale path segment and a query string, and it
        // must still be recognised.
        val r = SpotifyImporter.import("听听 https://open.spotify.com/intl-zh/playlist/37i9dQZF1DXspot01?si=x")
        assertEquals("Chill Mix", r.list.name)
        assertEquals(listOf("Blue Hours", "晚风"), r.matched.map { it.name })
        // Every matched song must come from QQ.
        assertEquals(setOf(SongSource.QQ), r.matched.map { it.source }.toSet())
        assertEquals(listOf("Unknown Shore"), r.unmatched.map { it.title })
        // progress must be back to null once import returns.
        assertNull(SpotifyImporter.progress.value)
        // 首页按「类型/ID」读同一份缓存
        assertEquals(r.list, SpotifyImporter.listCache["playlist/37i9dQZF1DXspot01"])
    }

    @Test
    fun longPlaylistIsPagedPastTheEmbedPageWithARefreshedQueryHash() = runBlocking {
        // Adds 150 generated tracks to Catalog's JSON so the server serves them. Each track has an
        // id, a title, an artists array and a duration of 100.
        val tracks = (1..150).map { JSONObject().put("id", "long$it").put("title", "Track $it").put("artists", JSONArray().put("Nobody")).put("duration", 100) }
        Catalog.root.getJSONObject("spotify").getJSONArray("playlists")
            .put(JSONObject().put("id", "LongList0001").put("name", "Long").put("tracks", JSONArray(tracks)))
        val list = SpotifyImporter.fetch("playlist", "LongList0001")
        // All 150 titles must come back in order, so every page after the first is fetched and
        // appended with no gaps or repeats.
        assertEquals((1..150).map { "Track $it" }, list.tracks.map { it.title })
    }

    @Test
    fun badLinksAreRefused() = runBlocking {
        // runCatching captures the failure so its message can be compared. A track link is not a
        // list.
        val notAList = runCatching { SpotifyImporter.import("https://open.spotify.com/track/4uLU6hMCjMI75M1A2tKUQC") }
        assertEquals("没认出 Spotify 歌单链接", notAList.exceptionOrNull()?.message)
        // An album id the server does not know must fail with the 404 message.
        val unknown = runCatching { SpotifyImporter.import("https://open.spotify.com/album/0000000000") }
        assertEquals("Spotify 页面返回 404", unknown.exceptionOrNull()?.message)
    }
}
