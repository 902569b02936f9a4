/*
 * Keeps the chosen player style in a StateFlow, loaded from Prefs by enum name with COVER as
 * fallback, and saves each change.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 播放界面风格持久化;未存或无法识别时用旋转封面。
 */
object PlayerStyleSettings {
    private const val KEY = "beans.playerStyle"
    val style = MutableStateFlow(
        PlayerStyle.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: PlayerStyle.COVER
    )
    fun set(s: PlayerStyle) {
        style.value = s
        Prefs.putString(KEY, s.name)
    }
}
