/*
 * Exposes the lyric size as a StateFlow seeded from the stored enum name, using MEDIUM when the
 * name is missing or unknown.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/** 歌词字号（持久化）：响应式全局 StateFlow。 */
object LyricSettings {
    private const val KEY = "beans.lyricSize"

    val size: MutableStateFlow<LyricSize> = MutableStateFlow(
        LyricSize.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: LyricSize.MEDIUM
    )

    fun set(s: LyricSize) {
        size.value = s
        Prefs.putString(KEY, s.name)
    }
}
