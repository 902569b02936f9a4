/*
 * Checks that FavoritesStore.toggle adds a song to LocalLibraryStore's "我的收藏" list and then
 * removes it, and that isLiked follows the list. The test runs with BeansApp as the application.
 */
package com.beans.music.store

import com.beans.music.BeansApp
import com.beans.music.StandIns
import com.beans.music.model.Song
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BeansApp::class)
class FavoritesStoreTest {

    @Test
    fun toggledSongGoesIntoAndOutOfTheLoveList() {
        StandIns.start()
        val song = Song(7, "白鹭", "白鹭乐队")
        // Membership is checked by identityKey instead of object equality, so any copy of the same
        // song counts.
        fun inLoveList() = LocalLibraryStore.playlists.value.first { it.name == "我的收藏" }.songs.any { it.identityKey == song.identityKey }
        // toggle returns true on both calls, including the removal, so its result does not mean
        // "now liked".
        assertTrue(runBlocking { FavoritesStore.toggle(song) })
        assertTrue(inLoveList() && FavoritesStore.isLiked(song))
        assertTrue(runBlocking { FavoritesStore.toggle(song) })
        assertFalse(inLoveList() || FavoritesStore.isLiked(song))
    }
}
