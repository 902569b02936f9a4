package com.beans.music.ui

/** LazyColumn itemsIndexed 的 key：按下标取出条目后交给 key 函数。 */
internal class LyricsItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key function gets both the index and the item at that index; an out-of-range index
     * throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
