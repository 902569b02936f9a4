/*
 * Checks that UnblockService.resolve uses BuiltinSource's script only while the account is VIP.
 * The test registers a user, changes the VIP expiry through AccountStub, refreshes AccountManager
 * and BuiltinSource, and then checks the resolved URL. tearDown logs out and clears BuiltinSource,
 * so neither the account nor the script carries into another test.
 */
package com.beans.music.source

import com.beans.music.StandIns
import com.beans.music.account.AccountManager
import com.beans.music.api.QQMusicApi
import com.beans.music.core.Prefs
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.stubs.AccountStub
import com.beans.music.stubs.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnblockServiceTest {

    @Before
    fun setUp() {
        Prefs.putString("beans.account.server", StandIns.start())
    }

    @After
    fun tearDown() {
        AccountManager.logout()
        BuiltinSource.clear()
    }

    /**
     * Passes the song's fields in order. The id is passed only for NETEASE songs and is 0
     * otherwise. The quality is KB320, and the last argument is null.
     */
    private fun resolve(song: Song = Song(1, "晚风", "林晚")) = runBlocking {
        UnblockService.resolve(
            song.name, song.artists, if (song.source == SongSource.NETEASE) song.id else 0, song.source,
            song.qqMid, song.qqMediaMid, song.kugouHash, ThirdPartyAudioQuality.KB320, null,
        )
    }

    @Test
    fun builtinSourceOnlyForMembers() = runBlocking {
        val name = "u" + UUID.randomUUID().toString().take(8)
        AccountManager.register(name, "pw1")
        // Not a member: no script is fetched and there is nothing to race.
        BuiltinSource.refreshIfNeeded(force = true)
        // A non-member gets no source and no resolved URL.
        assertNull(BuiltinSource.source())
        assertNull(resolve())

        // Sets a VIP expiry 86_400_000 ms (one day) from now. refreshVip reads it, then
        // BuiltinSource is refreshed again because it was empty.
        AccountStub.setVip(name, System.currentTimeMillis() + 86_400_000L)
        AccountManager.refreshVip()
        BuiltinSource.refreshIfNeeded(force = true)
        // The expected URL is built with StubServer.audioUrl, so it follows the server's own URL
        // format.
        assertEquals(StubServer.audioUrl("lx-wy-1-320k"), resolve()?.url)
        // A QQ VIP song goes by its song mid
        val star = QQMusicApi.searchSongs("星河", 5).first { it.isVIP }
        assertEquals(StubServer.audioUrl("lx-tx-2-320k"), resolve(star)?.url)

        // Membership ended: the script still held is no longer used.
        AccountStub.setVip(name, 0)
        AccountManager.refreshVip()
        assertNull(resolve())
    }
}
