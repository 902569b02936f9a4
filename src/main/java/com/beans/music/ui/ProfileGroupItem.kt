/*
 * Builds the playback settings card and the profile list item. Rows sit in one GroupCard with
 * dividers between them: two rows pass preference keys to SwitchRow, two mirror global flags on
 * Preloader and AudioWarmup in remembered state, and the lyric-offset row shows a stored double.
 * The caller shares version and picker: a tap on the offset row puts "offset" into picker, and
 * bumping version makes that row re-read its value.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

import com.beans.music.core.Prefs
import com.beans.music.model.LyricTiming
import com.beans.music.player.AudioWarmup
import com.beans.music.player.PlayerController
import com.beans.music.player.Preloader

@Composable
internal fun PlaybackSettingsGroup(version: MutableIntState, picker: MutableState<String?>) {
    GroupCard {
        // Passes the preference key and its default (true here, false for auto-resume) to
        // SwitchRow.
        SwitchRow("播放失败自动下一首", PlayerController.AUTO_SKIP_KEY, true, Icons.Default.SkipNext, Color(0xFF3FA9F5))
        GroupDivider()
        SwitchRow("启动时继续上次播放", PlayerController.AUTO_RESUME_KEY, false, Icons.Default.PlayCircle, Color(0xFF2EB872))
        GroupDivider()
        // 预加载下一首：提前把下一首下载好，切歌无需等待，听完自动清理
        val preloadOn = remember { androidx.compose.runtime.mutableStateOf(Preloader.enabled) }
        // preloadOn copies the flag only on first composition; the switch and a row tap both
        // update the local state and the global flag together, so they stay equal.
        CardRow(
            title = "预加载下一首",
            icon = Icons.Default.PlayCircle,
            iconTint = Color(0xFF7F5AF0),
            subtitle = "提前把下一首下载好，切歌不用再等；听完自动清理",
            trailing = { Switch(preloadOn.value, { e -> preloadOn.value = e; Preloader.enabled = e }) },
            onClick = { preloadOn.value = !preloadOn.value; Preloader.enabled = preloadOn.value }
        )

        GroupDivider()
        // 播放时保持声音通道打开，防歌曲开头被功放、蓝牙吞掉
        val warmupOn = remember { androidx.compose.runtime.mutableStateOf(AudioWarmup.enabled) }
        // Uses the same local-plus-global update as the preload row, here for AudioWarmup.enabled.
        CardRow(
            title = "防止歌曲开头被吞",
            icon = Icons.Default.PlayCircle,
            iconTint = Color(0xFF3FA9F5),
            subtitle = "播放时保持声音通道打开（车机功放、蓝牙起步慢时有用）",
            trailing = { Switch(warmupOn.value, { e -> warmupOn.value = e; AudioWarmup.enabled = e }) },
            onClick = { warmupOn.value = !warmupOn.value; AudioWarmup.enabled = warmupOn.value }
        )

        GroupDivider()
        // version 变化时重建该行，刷新偏移显示
        key(version.intValue) {
            // Shows an explicit sign and one decimal, so 1.0 becomes "+1.0 秒" and -0.5 becomes
            // "-0.5 秒".
            val offsetValue = String.format("%+.1f 秒", Prefs.double(LyricTiming.USER_OFFSET_KEY))
            // A tap only writes "offset" into the shared picker state and never changes the offset
            // itself.
            CardRow("歌词偏移", icon = Icons.Default.Lyrics, iconTint = Color(0xFFF7B32B),
                value = offsetValue, onClick = { picker.value = "offset" })
        }
    }
}

/** List item wrapping the profile entries in a [GroupCard]; the entries navigate via [nav]. */
@Composable
fun LazyItemScope.ProfileGroupItem(
    nav: NavHostController,
) {
    GroupCard { ProfileGroupContent(nav) }
}
