/*
 * Tests KugouMusicApi playlist order, user lists that need a session, charts, artist songs, lyric
 * lookup and song URL quality fallback. Most expected values are read from Catalog, so the tests
 * follow the catalog data. KugouMusicAuth.logout and completeLogin switch the shared session
 * between the no-session and logged-in cases.
 */
package com.beans.music.api

import com.beans.music.StandIns
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.LyricParser
import com.beans.music.stubs.Catalog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KugouMusicApiTest {

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun playlistSongsComeInPlaylistOrder() = runBlocking {
        // 替身按 hash 顺序返回，sort 字段才是歌单里的位置
        assertEquals(Catalog.playlist(102)!!.songs.map { it.title }, KugouMusicApi.playlistSongs(102).map { it.name })
    }

    @Test
    fun userPlaylistsAndLikedSongsNeedAValidSession() = runBlocking {
        // Auth state is shared across tests, so the session is cleared first. With no session,
        // both calls must return empty lists instead of throwing.
        KugouMusicAuth.logout()
        assertTrue(KugouMusicApi.userPlaylists().isEmpty() && KugouMusicApi.favoriteSongs().isEmpty())
        // The KugooID value 9001 in the cookie matches the Catalog user looked up on the next
        // line.
        KugouMusicAuth.completeLogin(mapOf("KuGoo" to "KugooID=9001&t=tok"))
        val user = Catalog.users.single { it.id == 9001L }
        val playlists = KugouMusicApi.userPlaylists()
        // Name and song-count pairs are compared, so trackCount must equal the number of songs the
        // catalog holds for each playlist.
        assertEquals(user.playlists.map { it.name to it.songs.size }, playlists.map { it.name to it.trackCount })
        assertEquals(user.liked.map { it.title }, KugouMusicApi.favoriteSongs().map { it.name })
    }

    @Test
    fun chartAndArtistListsLoadTheirSongs() = runBlocking {
        // The chart named "新歌榜" from topLists(20) must list the same songs as Catalog.chart(27).
        val chart = KugouMusicApi.topLists(20).first { it.name == "新歌榜" }
        assertEquals(Catalog.chart(27)!!.songs.map { it.title }, KugouMusicApi.rankSongs(chart.id, 100).map { it.name })
        val artist = KugouMusicApi.searchArtists("周远山", 30).single()
        // Only the part of the artist id after its first '-' is passed to artistSongs, asking for
        // page 1 with 100 songs.
        val songs = KugouMusicApi.artistSongs(artist.id.substringAfter('-'), 1, 100)
        // A song with several artists shows them joined by " / ".
        assertEquals("周远山 / 林晚", songs.first { it.name == "远方的信" }.artists)
    }

    @Test
    fun lyricIsFoundByHashAndDuration() = runBlocking {
        val song = KugouMusicApi.searchSongs("晚风", 10).first { it.name == "晚风" }
        // The lyric is found by the song's hash and duration, and its first parsed line must be
        // the expected text.
        assertEquals("晚风吹过窗台", LyricParser.parse(KugouMusicApi.lyric(song.kugouHash!!, song.duration)).first().text)
        assertEquals("", KugouMusicApi.lyric("0".repeat(32), 100.0))
    }

    @Test
    fun songUrlStepsDownToAnAvailableQualityAndPaidSongsGetNone() = runBlocking {
        val found = KugouMusicApi.searchSongs("林晚", 10)
        val free = found.first { it.name == "晚风" }
        // 没有 flac24bit：Hi-Res 降到 flac 的 hash
        assertTrue(KugouMusicApi.songURL(free, BeansAudioQuality.HIRES)!!.contains(free.qualityHashes!!["flac"]!!))
        // The first VIP song in the results must get no URL, even at STANDARD quality.
        assertNull(KugouMusicApi.songURL(found.first { it.isVIP }, BeansAudioQuality.STANDARD))
    }
}
