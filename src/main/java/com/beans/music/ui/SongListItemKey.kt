/*
 * Adapts an (index, song) key function to the index-only form that lazy lists expect.
 */
package com.beans.music.ui

import com.beans.music.model.Song

class SongListItemKey(
    private val key: (Int, Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
