/*
 * Shows the app-update alert that matches the current value of the shared AppUpdater.state flow,
 * and draws nothing for any other state. Each button or dismissal that closes an alert writes Idle
 * back into that same flow, which hides the dialog on the next recomposition. From Available, the
 * user can start a download, which first checks install permission. Downloading shows a progress
 * bar and cannot be dismissed, Failed shows the error message, and Manual shows the saved file
 * path and a selectable download link.
 */
package com.beans.music.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.beans.music.BuildConfig
import com.beans.music.core.ToastCenter
import com.beans.music.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UpdateDialog() {
    // Collecting the flow here makes any write to AppUpdater.state, including this dialog's own
    // writes of Idle, recompose it.
    val state by AppUpdater.state.collectAsState()
    val context = LocalContext.current
    // Coroutines launched in this scope are cancelled if UpdateDialog leaves composition.
    val scope = rememberCoroutineScope()
    // Binding the value to s lets the smart cast to each State subtype hold inside the lambdas,
    // which a delegated property would not allow.
    when (val s = state) {
        is AppUpdater.State.Available -> AppAlertDialog(
            onDismissRequest = { AppUpdater.state.value = AppUpdater.State.Idle },
            confirmButton = {
                TextButton(onClick = { installUpdate(context, scope, s) }) { Text("下载并安装") }
            },
            dismissButton = {
                TextButton(onClick = { AppUpdater.state.value = AppUpdater.State.Idle }) { Text("以后再说") }
            },
            title = { Text("发现新版本 ${s.release.versionName}") },
            text = {
                Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    // The installed version comes from BuildConfig, so the user can compare it
                    // with the offered version in the title.
                    Text(
                        "当前版本 ${BuildConfig.VERSION_NAME}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // When the notes are blank, the spacer is skipped too, so no empty gap follows
                    // the version line.
                    if (s.release.notes.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(s.release.notes)
                    }
                }
            },
        )

        // The download cannot be dismissed while it is running.
        is AppUpdater.State.Downloading -> AppAlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在下载 ${s.release.versionName}") },
            text = {
                Column {
                    // The progress is passed as a lambda, so the bar reads s.progress when it
                    // draws.
                    LinearProgressIndicator(
                        progress = { s.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The percentage is truncated, not rounded: a progress of 0.457 becomes 45.7,
                    // then 45%.
                    Text("${(s.progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
                }
            },
        )

        is AppUpdater.State.Failed -> AppAlertDialog(
            onDismissRequest = { AppUpdater.state.value = AppUpdater.State.Idle },
            confirmButton = {
                TextButton(onClick = { AppUpdater.state.value = AppUpdater.State.Idle }) { Text("好") }
            },
            title = { Text("下载失败") },
            text = { Text(s.message) },
        )

        is AppUpdater.State.Manual -> AppAlertDialog(
            onDismissRequest = { AppUpdater.state.value = AppUpdater.State.Idle },
            confirmButton = {
                TextButton(onClick = { openManualLink(context, s) }) { Text("打开下载链接") }
            },
            dismissButton = {
                TextButton(onClick = { AppUpdater.state.value = AppUpdater.State.Idle }) { Text("关闭") }
            },
            title = { Text("请手动安装 ${s.release.versionName}") },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    Text("这台设备的系统不允许 App 自己安装更新。")
                    Spacer(Modifier.height(10.dp))
                    // With no saved path, only the browser link is offered.
                    if (s.savedPath != null) {
                        Text("安装包已经下载好，保存在「${s.savedPath}」，用系统自带的文件管理打开它就能安装（歌单和设置都会保留）。")
                        Spacer(Modifier.height(10.dp))
                    }
                    Text("也可以用浏览器打开下面的地址下载安装：", style = MaterialTheme.typography.bodySmall)
                    // The link can be selected so the user can copy it by hand when no browser
                    // opens.
                    SelectionContainer {
                        Text(
                            s.release.url,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            },
        )

        else -> Unit
    }
}

private fun installUpdate(
    context: Context,
    scope: CoroutineScope,
    state: AppUpdater.State.Available,
) {
    // Without permission, the function returns before downloading and the state stays Available,
    // so the dialog remains open for a second tap.
    if (!AppUpdater.ensureInstallPermission(context)) {
        ToastCenter.show("请先允许托子音乐「安装未知应用」，再点一次更新（找不到这个设置也可以直接再点一次）")
        return
    }
    // The download runs in the dialog's scope, so leaving composition cancels it.
    scope.launch { AppUpdater.downloadAndInstall(context, state.release) }
}

private fun openManualLink(context: Context, state: AppUpdater.State.Manual) {
    // runCatching catches the failure when no activity can handle the VIEW intent, and the user
    // sees a toast instead.
    runCatching {
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(state.release.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure { ToastCenter.show("没有可用的浏览器") }
    // The dialog closes even when opening the browser failed.
    AppUpdater.state.value = AppUpdater.State.Idle
}
