/*
 * Fills a card column with three quality rows and an auto-cache row. Each quality row only writes
 * a key into the shared picker state, and whatever reads that state decides which chooser to open.
 * The cache row flips a local flag and saves it through DownloadManager.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.player.DownloadManager

internal class AudioQualityCardContent(private val picker: MutableState<String?>) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(s: ColumnScope) {
        // Each quality row shows the current setting's display name. On tap it writes "official",
        // "third" or "download" into picker.
        CardRow("官方播放音质", Icons.Default.GraphicEq, MaterialTheme.colorScheme.primary, value = BeansAudioQuality.current.displayName) { picker.value = "official" }
        GroupDivider()
        CardRow("会员歌曲音质", Icons.Default.Tune, Color(0xFFFF8A5B), value = ThirdPartyAudioQuality.current.displayName) { picker.value = "third" }
        GroupDivider()
        // The download row reads downloadCurrent, a separate value from the playback current shown
        // in the row above, though both come from ThirdPartyAudioQuality.
        CardRow("下载音质", Icons.Default.Download, Color(0xFF2EB872), value = ThirdPartyAudioQuality.downloadCurrent.displayName) { picker.value = "download" }
        GroupDivider()
        // This is seeded from DownloadManager.autoCache only on first composition. Changes made
        // elsewhere are not seen while this remembered state lives.
        val autoCache = remember { mutableStateOf(DownloadManager.autoCache) }
        // Tapping the row and toggling its switch both update the same state and call
        // setAutoCache, so the switch always matches what was saved. For example, false becomes
        // true and true is stored.
        CardRow(
            "听歌时自动缓存", Icons.Default.Download, Color(0xFF3FA9F5),
            subtitle = "只缓存「我的收藏」和自己歌单里的歌，存到「已下载」，下次不用再加载",
            trailing = { AutoCacheSwitchContent(autoCache).invoke() },
        ) { autoCache.value = !autoCache.value; DownloadManager.setAutoCache(autoCache.value) }
    }
}
