/*
 * Gives every row index the same null content type.
 */
package com.beans.music.ui

import com.beans.music.model.Song

class SongListItemType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
