/*
 * Tests creating, renaming, moving and deleting playlists in LocalLibraryStore, and checks the
 * action name each change sends to actionListener, in order. userLists holds the user's own lists,
 * while playlists also holds the fixed DEFAULT_ID and LOVE_ID lists at the front.
 */
package com.beans.music.store

import com.beans.music.StandIns
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalLibraryStoreTest {

    @Test
    fun playlistIsCreatedRenamedReorderedAndDeleted() {
        StandIns.start()
        val actions = mutableListOf<String>()
        // Only the "action" field of each emitted JsonObject is recorded.
        LocalLibraryStore.actionListener = { a: JsonObject -> actions += a["action"]!!.jsonPrimitive.content }
        val a = LocalLibraryStore.createPlaylist("通勤")
        val b = LocalLibraryStore.createPlaylist("夜跑")
        LocalLibraryStore.renamePlaylist(a.id, "上班路上")
        LocalLibraryStore.movePlaylist(b.id, -1)
        val ids = LocalLibraryStore.userLists.map { it.id }
        // After moving b by -1, b must sit directly before a.
        assertEquals(ids.indexOf(a.id) - 1, ids.indexOf(b.id))
        assertEquals("上班路上", LocalLibraryStore.userLists.first { it.id == a.id }.name)
        // The fixed lists stay first and cannot be renamed or removed.
        LocalLibraryStore.deletePlaylist(LocalLibraryStore.LOVE_ID)
        LocalLibraryStore.deletePlaylist(a.id)
        assertFalse(LocalLibraryStore.playlists.value.any { it.id == a.id })
        assertEquals(listOf(LocalLibraryStore.DEFAULT_ID, LocalLibraryStore.LOVE_ID), LocalLibraryStore.playlists.value.take(2).map { it.id })
        // The expected five actions are two creates, the rename as list_update, the move, and the
        // single real delete.
        assertEquals(listOf("list_create", "list_create", "list_update", "list_update_position", "list_remove"), actions)
        // The listener is reset so later tests do not record into this list.
        LocalLibraryStore.actionListener = null
    }
}
