package com.beans.music.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch QQ's global hot-search keywords.
 *
 * Endpoint: `GET https://c.y.qq.com/splcloud/fcgi-bin/gethotkey.fcg`.
 * Takes `k` of each entry in `data.hotkey` and returns at most [limit] of
 * them; a missing `data` or `hotkey` gives an empty list.
 */
internal suspend fun QQMusicApi.hotKeys(limit: Int = 10): List<String> = withContext(Dispatchers.IO) {
    val json = QQMusicApi.get(
        "https://c.y.qq.com/splcloud/fcgi-bin/gethotkey.fcg?format=json&inCharset=utf8&outCharset=utf-8",
    )
    // A missing data or hotkey object means no keywords rather than an error.
    val data = json.optJSONObject("data") ?: return@withContext emptyList()
    val hotkeys = QQMusicApi.list(data, "hotkey") ?: return@withContext emptyList()
    // Entries without a k string are dropped before take, so fewer than limit may return; a
    // negative limit yields an empty list.
    hotkeys.mapNotNull { entry -> QQMusicApi.s(entry, "k") }.take(limit.coerceAtLeast(0))
}
