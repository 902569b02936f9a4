/*
 * Search categories, each carrying a label string for display.
 */
package com.beans.music.ui

enum class SearchType(val label: String) {
    SONG("单曲"),
    ARTIST("歌手"),
    ALBUM("专辑"),
}
