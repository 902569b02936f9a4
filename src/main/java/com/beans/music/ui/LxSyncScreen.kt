/*
 * Settings and dialogs for syncing through LxSyncClient. The screen edits the server address,
 * turns syncing on or off, connects with a code, reconnects, disconnects and clears stored keys,
 * and shows a status line from syncStatusText. LxSyncDialogs reacts to the client's needCode and
 * modeRequest flows and sends the user's answer back through submitCode, dismissCode or
 * answerMode. The screen keeps local copies of the address and the switch, and it reads the switch
 * again from the client whenever status changes.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.core.ToastCenter
import com.beans.music.sync.LxSyncClient

/** 同步状态文案：有消息时就是消息本身（连接中、失败原因…），没有时按是否开启显示。 */
fun syncStatusText(s: LxSyncClient.SyncStatus): String = when {
    s.connected -> "已连接"
    s.message.isNotEmpty() -> s.message
    LxSyncClient.enabled -> "未连接"
    else -> "未开启"
}

/** 首次同步时的合并方式（洛雪音乐同步协议的取值）和说明。 */
private val syncModes = listOf(
    "merge_local_remote" to "本机列表 合并 远程列表",
    "merge_remote_local" to "远程列表 合并 本机列表",
    "overwrite_local_remote" to "本机列表 覆盖 远程列表",
    "overwrite_remote_local" to "远程列表 覆盖 本机列表",
    "overwrite_local_remote_full" to "本机列表 完全覆盖 远程列表",
    "overwrite_remote_local_full" to "远程列表 完全覆盖 本机列表",
)

/** 洛雪同步设置页：服务地址、开关、连接码连接、重连 / 断开、清除密钥、状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LxSyncScreen(nav: NavHostController) {
    val status by LxSyncClient.status.collectAsState()
    // An edit buffer: typing changes only this field until 保存 is pressed.
    var host by remember { mutableStateOf(LxSyncClient.host) }
    // Holds the message returned by saveHost; null means no error, and any edit clears it.
    var hostError by remember { mutableStateOf<String?>(null) }
    // 开关存在 Prefs 里；状态每次变化（连接、断开、登录失效关同步）都重新读一次
    var enabled by remember { mutableStateOf(LxSyncClient.enabled) }
    // Runs again on each new status value, so changes the client makes to the setting on its own
    // show up on the switch.
    LaunchedEffect(status) { enabled = LxSyncClient.enabled }
    // Whether this screen's own code dialog is showing.
    var askCode by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("洛雪同步") },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                }
            },
        )
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            item {
                GroupCard {
                    // The switch and a tap on the row both flip the local value at once and pass
                    // the new value to setEnabled; the icon tint changes while connected.
                    CardRow(
                        title = "同步状态",
                        icon = Icons.Default.Sync,
                        iconTint = if (status.connected) Color(0xFF2EB872) else MaterialTheme.colorScheme.onSurfaceVariant,
                        subtitle = syncStatusText(status),
                        trailing = {
                            Switch(enabled, { on -> enabled = on; LxSyncClient.setEnabled(on) })
                        },
                        onClick = { enabled = !enabled; LxSyncClient.setEnabled(enabled) },
                    )
                }
            }
            item {
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    OutlinedTextField(
                        value = host,
                        onValueChange = { host = it; hostError = null },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("同步服务地址") },
                        placeholder = { Text("http://") },
                        singleLine = true,
                        isError = hostError != null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    )
                    // The hint line also serves as the error line: the saveHost message replaces
                    // the hint and takes the error colour.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            hostError ?: "填写洛雪音乐同步服务的地址，例如电脑端开启同步后显示的地址",
                            Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = if (hostError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // saveHost returns an error message or null; the toast appears only for
                        // null.
                        TextButton(onClick = {
                            hostError = LxSyncClient.saveHost(host)
                            if (hostError == null) ToastCenter.show("地址已保存")
                        }) { Text("保存") }
                    }
                }
            }
            item {
                GroupCard {
                    CardRow("用连接码连接", Icons.Default.Key, Color(0xFFF7B32B), "首次连接需要输入同步服务显示的连接码") {
                        askCode = true
                    }
                    GroupDivider()
                    // Reconnect and disconnect call the client directly, with no toast and no
                    // change to local state.
                    CardRow("重新连接", Icons.Default.Refresh, Color(0xFF3FA9F5)) { LxSyncClient.reconnect() }
                    GroupDivider()
                    CardRow("断开连接", Icons.Default.LinkOff, MaterialTheme.colorScheme.onSurfaceVariant) {
                        LxSyncClient.disconnect()
                    }
                    GroupDivider()
                    CardRow("清除已配对的密钥", Icons.Default.Delete, MaterialTheme.colorScheme.error, "清除后下次连接需要重新输入连接码") {
                        LxSyncClient.forgetKeys()
                        ToastCenter.show("已清除配对密钥")
                    }
                }
            }
        }
    }

    // The dialog closes before connecting, and connectWithCode gets the address as typed, which
    // can differ from the saved one if 保存 was not pressed.
    if (askCode) {
        CodeDialog(
            onSubmit = { code -> askCode = false; LxSyncClient.connectWithCode(host, code) },
            onDismiss = { askCode = false },
        )
    }
}

/** 根层弹窗：同步服务要求连接码时的输入框，首次同步时的合并方式选择。 */
@Composable
fun LxSyncDialogs() {
    val needCode by LxSyncClient.needCode.collectAsState()
    val modeRequest by LxSyncClient.modeRequest.collectAsState()
    // The dialog does not close itself; it stays until the client turns needCode false.
    if (needCode) {
        CodeDialog(onSubmit = { LxSyncClient.submitCode(it) }, onDismiss = { LxSyncClient.dismissCode() })
    }
    // A null index from ChoiceDialog is answered as "cancel", and any other index sends that
    // mode's protocol value; an empty serverName gives the generic title.
    modeRequest?.let { req ->
        ChoiceDialog(
            if (req.serverName.isEmpty()) "选择同步方式" else "与「${req.serverName}」首次同步",
            syncModes.map { it.second },
            -1,
        ) { i -> LxSyncClient.answerMode(if (i == null) "cancel" else syncModes[i].first) }
    }
}

@Composable
private fun CodeDialog(onSubmit: (String) -> Unit, onDismiss: () -> Unit) {
    // Remembered per appearance of the dialog, so the field starts empty each time it opens.
    var code by remember { mutableStateOf("") }
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("输入连接码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("在洛雪音乐同步服务上查看连接码")
                OutlinedTextField(
                    code, { code = it.trim() },
                    singleLine = true,
                    label = { Text("连接码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSubmit(code) }, enabled = code.isNotEmpty()) { Text("连接") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
