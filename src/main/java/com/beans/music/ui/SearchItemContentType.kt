/*
 * Content-type function for a lazy list: it reads the row from items, then returns null for every
 * index.
 */
package com.beans.music.ui

import com.beans.music.model.Song

internal class SearchItemContentType(
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
