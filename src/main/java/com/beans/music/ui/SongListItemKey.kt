package com.beans.music.ui

import com.beans.music.model.Song

class SongListItemKey(
    private val key: Function2<Int, Song, Any>,
    private val items: List<Song>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        // Throws for an index outside items, because get is not bounds-safe.
        return key.invoke(i, items.get(i))
    }
}
