package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

// The user's in-app theme choice. Default follows the system;
// persisted in Prefs so it survives restarts. Observed reactively by BeansTheme.
object ThemeSettings {
    private const val KEY = "beans.themeMode"

    /**
     * An unknown or missing stored name falls back to SYSTEM, so renaming an entry silently resets
     * saved choices.
     */
    val mode = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: ThemeMode.SYSTEM
    )

    /**
     * The flow is updated before the write so the UI reacts immediately; the stored value is the
     * enum name, which must match the lookup above.
     */
    fun set(m: ThemeMode) { mode.value = m; Prefs.putString(KEY, m.name) }
}
