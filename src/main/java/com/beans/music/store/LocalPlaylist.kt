/*
 * Serializable playlist record whose defaults take the id and creation time from the current clock
 * in milliseconds.
 */
package com.beans.music.store

import com.beans.music.model.Song
import kotlinx.serialization.Serializable

@Serializable
data class LocalPlaylist(
    val id: String = "userlist_${System.currentTimeMillis()}",
    val name: String = "未命名歌单",
    val songs: List<Song> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val source: String? = null,
    val sourceListId: String? = null,
    val locationUpdateTime: Long? = null,
    val nameFirst: Boolean = false
) {
    /**
     * Decided by id alone: either reserved library id marks the playlist special, whatever its
     * name or songs.
     */
    val isSpecial: Boolean get() = id == LocalLibraryStore.DEFAULT_ID || id == LocalLibraryStore.LOVE_ID
}
