/*
 * Holds the smooth-mode flag in a StateFlow, loaded from Prefs (default false) and saved on each
 * set.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 性能模式开关，状态持久化到 Prefs。
 */
object PerfSettings {
    private const val KEY = "beans.smoothMode"
    val smooth = MutableStateFlow(Prefs.bool(KEY, false))
    fun set(on: Boolean) {
        smooth.value = on
        Prefs.putBool(KEY, on)
    }
}
