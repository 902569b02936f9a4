package com.beans.music.ui

import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Song

/**
 * Sealed, so every result kind is listed here and a when over it needs no else branch.
 */
internal sealed class SearchResult {
    data class Songs(val items: List<Song>) : SearchResult()
    data class Artists(val items: List<Artist>) : SearchResult()
    data class Albums(val items: List<Album>) : SearchResult()
}
