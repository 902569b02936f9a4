package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 品牌皮肤开关：「黑金 / 经典」二选一并持久化。ON = 黑金，OFF = 经典。
 *
 * 默认：ON = 黑金。
 */
object BrandSettings {
    private const val KEY = "tuoz1.brandTheme"
    // 切换到品牌皮时保存当前播放器样式，切回经典皮时自动还原
    private const val BACKUP_KEY = "tuoz1.brandTheme.backup.playerStyle"
    /**
     * Anything other than "classic", including no stored value, reads as gold, matching the
     * default.
     */
    val gold: MutableStateFlow<Boolean> = MutableStateFlow(Prefs.string(KEY) != "classic")

    /** 首次进入无记录时写默认（黑金皮）。 */
    fun applyDefaultIfNeeded() {
        // Only a missing key counts as first run; an explicit "classic" is never overwritten.
        if (Prefs.string(KEY) == null) set(true)
    }

    /** 切换皮肤并持久化：开 = 黑金（播放器切为黑胶样式），关 = 经典（还原备份的播放器样式，无备份则用封面样式）。 */
    fun set(on: Boolean) {
        if (on) {
            // Backup is taken before switching to VINYL, otherwise the saved style would always be
            // VINYL.
            Prefs.putString(BACKUP_KEY, PlayerStyleSettings.style.value.name)
            PlayerStyleSettings.set(PlayerStyle.VINYL)
        } else {
            // An unknown or missing backup name matches no entry and falls back to COVER.
            val backup = PlayerStyle.entries.firstOrNull { it.name == Prefs.string(BACKUP_KEY) }
            PlayerStyleSettings.set(backup ?: PlayerStyle.COVER)
        }
        gold.value = on
        Prefs.putString(KEY, if (on) "gold" else "classic")
    }
}
