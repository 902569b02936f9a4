/*
 * Builds the About rows of the profile screen. One row navigates to the "logs" route; the other
 * starts an update check and reflects AppUpdater's state. Collecting that state recomposes the
 * version subtitle on each change and restarts the effect keyed on it.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

import com.beans.music.BuildConfig
import com.beans.music.core.ToastCenter
import com.beans.music.update.AppUpdater

import kotlinx.coroutines.launch

internal class ProfileScreenAboutCard(private val nav: NavHostController) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        CardRow(
            title = "运行日志",
            subtitle = "播放出问题时可以看这里",
            icon = Icons.Default.BugReport,
            iconTint = Color(0xFF9C9CA8),
            onClick = remember(nav) { { nav.navigate("logs") } },
        )
        GroupDivider()
        val updateState by AppUpdater.state.collectAsState()
        // This coroutine scope shadows the ColumnScope parameter inside the function. It is
        // cancelled when the card leaves composition, which also cancels a check that is still
        // running.
        val scope = rememberCoroutineScope()
        // 已是最新版时短弹一条提示再回到 Idle
        LaunchedEffect(updateState) {
            if (updateState is AppUpdater.State.UpToDate) {
                ToastCenter.show("已是最新版本 ${BuildConfig.VERSION_NAME}")
                // The reset changes the key to Idle, so the effect runs once more and finds
                // nothing to do.
                AppUpdater.state.value = AppUpdater.State.Idle
            }
        }
        CardRow(
            title = "版本",
            subtitle = if (updateState is AppUpdater.State.Checking) "正在检查更新…" else "点击检查更新",
            value = "托子音乐 ${BuildConfig.VERSION_NAME}",
            icon = Icons.Default.Info,
            iconTint = Color(0xFF9C9CA8),
            onClick = remember(scope) {
                {
                    scope.launch { AppUpdater.check() }
                }
            },
        )
    }
}
