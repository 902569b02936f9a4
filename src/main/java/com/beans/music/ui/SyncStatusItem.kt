package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.beans.music.sync.LxSyncClient

/**
 * Lazy-list item keyed to the sync client's status: the import row, then the LX sync row with
 * the status text in its colour. The item index is ignored.
 */
internal class SyncStatusItem(
    private val syncStatus: State<LxSyncClient.SyncStatus>,
    private val nav: NavHostController,
) { @Composable fun invoke(s: LazyItemScope, i: Int) {
    // Order matters. A disabled client wins over a stale connected flag. A message containing "连接"
    // counts as connecting unless it also contains "失败", since failure messages include that word
    // too.
    val (text, dotColor) = when { !LxSyncClient.enabled -> "未启用" to MaterialTheme.colorScheme.onSurfaceVariant; syncStatus.value.connected -> "已连接" to Color(0xFF2EB872); syncStatus.value.message.contains("连接") && !syncStatus.value.message.contains("失败") -> "连接中" to Color(0xFFF0A020); else -> "未连接" to MaterialTheme.colorScheme.error }; GroupCard { ImportPlaylistRowContent(nav).invoke(this)
        GroupDivider()
        CardRow("洛雪同步", Icons.Default.Sync, dotColor, value = text) { nav.navigate("lxsync") } } } }
