/*
 * Keeps a list of search keywords, newest first, in a StateFlow and saves it to Prefs as JSON
 * after every change. At startup it loads the saved JSON and falls back to an empty list if the
 * value is missing or cannot be decoded. Every change replaces the whole list.
 */
package com.beans.music.store

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString

/**
 * 搜索历史（最近 20 条，去重，新搜的在最前）。
 *
 * 存 Prefs JSON，可逐条删除或清空。
 */
object SearchHistoryStore {

    private const val KEY = "beans.searchHistory"
    private const val MAX = 20

    private val _items: MutableStateFlow<List<String>> = MutableStateFlow(
        Prefs.string(KEY)?.let { runCatching { Prefs.json.decodeFromString<List<String>>(it) }.getOrNull() }.orEmpty()
    )
    val items: StateFlow<List<String>> = _items.asStateFlow()

    /** 添加搜索词：trim、忽略空串、去重后放最前、截到 [MAX] 条。 */
    fun add(keyword: String) {
        val kw = keyword.trim()
        if (kw.isEmpty()) return
        // For example, adding "b" to [a, b, c] gives [b, a, c]; once there are 20 entries, the
        // oldest one is dropped.
        val next = (listOf(kw) + _items.value.filter { it != kw }).take(MAX)
        _items.value = next
        Prefs.putString(KEY, Prefs.json.encodeToString(next))
    }

    fun remove(keyword: String) {
        // Only exact matches are removed, and the keyword is not trimmed first, unlike in add.
        val next = _items.value.filter { it != keyword }
        _items.value = next
        Prefs.putString(KEY, Prefs.json.encodeToString(next))
    }

    fun clear() {
        _items.value = emptyList()
        // The key is deleted rather than set to an empty list, so the next load falls back to an
        // empty list.
        Prefs.remove(KEY)
    }
}
