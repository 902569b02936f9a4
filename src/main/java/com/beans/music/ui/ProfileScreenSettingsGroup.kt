/*
 * Builds the settings card of the profile screen from several settings flows, each collected as
 * Compose state so that a change recomposes its row. Four rows change no setting themselves; they
 * write a key string ("brand", "theme", "lyricSize" or "playerStyle") into the shared picker
 * state. The smooth-mode row is the exception and toggles PerfSettings directly.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * picker comes from the caller, so the keys written here are visible outside. This class only
 * writes it and never reads or clears it.
 */
internal class ProfileScreenSettingsGroup(private val picker: MutableState<String?>) {

    @Suppress("DEPRECATION")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val mode by ThemeSettings.mode.collectAsState()
        GroupCard {
            val gold by BrandSettings.gold.collectAsState()
            CardRow(
                title = "界面主题",
                icon = Icons.Default.Palette,
                iconTint = MaterialTheme.colorScheme.primary,
                value = if (gold) "托子金黑" else "经典",
                onClick = remember { { picker.value = "brand" } },
            )
            GroupDivider()
            CardRow(
                title = "深色 / 浅色模式",
                icon = Icons.Default.DarkMode,
                iconTint = Color(0xFF7F5AF0),
                value = mode.label,
                onClick = remember { { picker.value = "theme" } },
            )
            GroupDivider()
            val lyricSize by LyricSettings.size.collectAsState()
            CardRow(
                title = "歌词字号",
                icon = Icons.Default.FormatSize,
                iconTint = Color(0xFFF7B32B),
                value = lyricSize.label,
                onClick = remember { { picker.value = "lyricSize" } },
            )
            GroupDivider()
            val smooth by PerfSettings.smooth.collectAsState()
            CardRow(
                title = "流畅模式",
                subtitle = "关掉模糊背景、页面切换动画和大部分动效，觉得卡顿时打开",
                icon = Icons.Default.PlayCircle,
                iconTint = Color(0xFF2EB872),
                onClick = remember(smooth) {
                    {
                        PerfSettings.set(!smooth)
                    }
                },
                trailing = { PerfSwitchContent(smooth) },
            )
            GroupDivider()
            val playerStyle by PlayerStyleSettings.style.collectAsState()
            CardRow(
                title = "播放页样式",
                icon = Icons.Default.PlayCircle,
                iconTint = Color(0xFF7F5AF0),
                value = playerStyle.label,
                onClick = remember { { picker.value = "playerStyle" } },
            )
        }
    }
}
