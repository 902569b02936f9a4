/*
 * Returns null as the content type for every index, though indexing still throws when i is out of
 * range.
 */
package com.beans.music.ui

/** LazyColumn 的 contentType（恒为 null）。 */
internal class LyricsItemTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
