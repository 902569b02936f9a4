package com.beans.music.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavHostController
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.NetEaseWebLogin
import com.beans.music.auth.QQMusicAuth
import com.beans.music.boot.BootReceiver
import com.beans.music.core.BeansLogger
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.store.FavoritesStore
import com.beans.music.sync.LxSyncClient

@Composable
fun ProfileScreen(nav: NavHostController) {
    val neteaseUser by NetEaseAuth.user.collectAsState()
    val neteaseLoggedIn by NetEaseAuth.isLoggedIn.collectAsState()
    val qqLoggedIn by QQMusicAuth.isLoggedIn.collectAsState()
    val qqNickname by QQMusicAuth.nickname.collectAsState()
    val qqVip by QQMusicAuth.vipBadge.collectAsState()
    val kugouLoggedIn by KugouMusicAuth.isLoggedIn.collectAsState()
    val kugouNickname by KugouMusicAuth.nickname.collectAsState()
    val kugouVip by KugouMusicAuth.vipBadge.collectAsState()
    val syncStatus by LxSyncClient.status.collectAsState()
    // 改完音质 / 偏移后自增，让对应条目重新读取当前值
    var refresh by remember { mutableIntStateOf(0) }
    var dialog by remember { mutableStateOf<String?>(null) }
    var logoutTarget by remember { mutableStateOf<SongSource?>(null) }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item { Spacer(Modifier.height(16.dp)) }
        item { Spacer(Modifier.height(8.dp)) }
        item { SettingRow("下载管理", "") { nav.navigate("downloads") } }
        item { Spacer(Modifier.height(16.dp)) }
        item {
            Column {
                AccountRow(
                    SongSource.QQ,
                    if (qqLoggedIn) qqNickname else null,
                    qqVip,
                    onLogin = { nav.navigate("login/qq") },
                    onLogout = { logoutTarget = SongSource.QQ },
                )
                GroupDivider()
                AccountRow(
                    SongSource.NETEASE,
                    if (neteaseLoggedIn) neteaseUser?.nickname else null,
                    null,
                    onLogin = { nav.navigate("login/netease") },
                    onLogout = { logoutTarget = SongSource.NETEASE },
                )
                GroupDivider()
                AccountRow(
                    SongSource.KUGOU,
                    if (kugouLoggedIn) kugouNickname else null,
                    kugouVip,
                    onLogin = { nav.navigate("login/kugou") },
                    onLogout = { logoutTarget = SongSource.KUGOU },
                )
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
        item { SettingRow("洛雪同步", syncStatus.toString()) { nav.navigate("lxSync") } }
        item { Spacer(Modifier.height(16.dp)) }
        item {
            // BeansAudioQuality.current and ThirdPartyAudioQuality.current/downloadCurrent are
            // read as plain values here, so nothing recomposes when the dialogs write new prefs.
            // Changing refresh changes this key, which discards the group and rebuilds it so the
            // rows read the new value. The quality and offset dialogs must keep incrementing
            // refresh after saving.
            key(refresh) {
                SettingRow("官方播放音质", BeansAudioQuality.current.displayName) { dialog = "official" }
                SettingRow("会员歌曲音质", ThirdPartyAudioQuality.current.displayName) { dialog = "third" }
                SettingRow("下载音质", ThirdPartyAudioQuality.downloadCurrent.displayName) { dialog = "download" }
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
        item {
            key(refresh) {
                // The format always shows a sign and one decimal, for example 1.5 becomes "+1.5
                // 秒", -0.5 becomes "-0.5 秒" and 0.0 becomes "+0.0 秒".
                SettingRow("歌词偏移", "%+.1f 秒".format(Prefs.double("beans.lyricOffset"))) { dialog = "offset" }
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
        item {
            Column {
                SettingRow("深色 / 浅色模式", ThemeSettings.mode.value.label) { dialog = "theme" }
                SettingRow("界面主题", if (BrandSettings.gold.value) "托子金黑（默认）" else "经典") { dialog = "brand" }
                SettingRow("播放页样式", PlayerStyleSettings.style.value.label) { dialog = "playerStyle" }
                SettingRow("歌词字号", LyricSettings.size.value.label) { dialog = "lyricSize" }
            }
        }
        item { Spacer(Modifier.height(16.dp)) }
        item {
            Column {
                AutostartRows()
                GroupDivider()
                SettingRow("日志", "") { nav.navigate("log") }
            }
        }
    }

    // These strings must match the ones assigned to dialog by the rows above. An unknown value
    // falls through to else, and no dialog is shown.
    when (dialog) {
        "brand" -> ChoiceDialog(
            "界面主题",
            listOf("托子金黑（默认）", "经典"),
            if (BrandSettings.gold.value) 0 else 1,
        ) { i ->
            if (i != null) BrandSettings.set(i == 0)
            // ChoiceDialog passes null on cancel or dismiss. Every branch saves only for a
            // non-null index, but always clears dialog so the dialog closes either way.
            dialog = null
        }
        "playerStyle" -> ChoiceDialog(
            "播放页样式",
            PlayerStyle.entries.map { it.label },
            PlayerStyleSettings.style.value.ordinal,
        ) { i ->
            if (i != null) PlayerStyleSettings.set(PlayerStyle.entries[i])
            dialog = null
        }
        "lyricSize" -> ChoiceDialog(
            "歌词字号",
            LyricSize.entries.map { it.label },
            LyricSettings.size.value.ordinal,
        ) { i ->
            if (i != null) LyricSettings.set(LyricSize.entries[i])
            dialog = null
        }
        "theme" -> ChoiceDialog(
            "深色 / 浅色模式",
            ThemeMode.entries.map { it.label },
            ThemeSettings.mode.value.ordinal,
        ) { i ->
            if (i != null) ThemeSettings.set(ThemeMode.entries[i])
            dialog = null
        }
        "official" -> ChoiceDialog(
            "官方播放音质",
            BeansAudioQuality.entries.map { it.displayName },
            BeansAudioQuality.current.ordinal,
        ) { i ->
            if (i != null) Prefs.putString("beans.audioQuality", BeansAudioQuality.entries[i].level)
            dialog = null
            refresh++
        }
        "third" -> ChoiceDialog(
            "会员歌曲音质",
            ThirdPartyAudioQuality.entries.map { it.displayName },
            ThirdPartyAudioQuality.current.ordinal,
        ) { i ->
            if (i != null) Prefs.putString("beans.thirdPartyAudioQuality", ThirdPartyAudioQuality.entries[i].raw)
            dialog = null
            refresh++
        }
        "download" -> ChoiceDialog(
            "下载音质",
            ThirdPartyAudioQuality.entries.map { it.displayName },
            ThirdPartyAudioQuality.downloadCurrent.ordinal,
        ) { i ->
            if (i != null) Prefs.putString("beans.downloadAudioQuality", ThirdPartyAudioQuality.entries[i].raw)
            dialog = null
            refresh++
        }
        "offset" -> {
            // This builds 21 steps from -5.0 to +5.0 s in 0.5 s increments; for example, index 0
            // is -5.0, index 10 is 0.0 and index 20 is +5.0. The picked index maps straight back
            // into this list when saving.
            val values = (-10..10).map { it * 0.5 }
            val current = Prefs.double("beans.lyricOffset")
            ChoiceDialog(
                "歌词偏移（正数=歌词提前）",
                values.map { "%+.1f 秒".format(it) },
                values.indexOfFirst { it == current }.coerceAtLeast(0),
            ) { i ->
                if (i != null) Prefs.putDouble("beans.lyricOffset", values[i])
                dialog = null
                refresh++
            }
        }
        else -> {}
    }

    // A non-null logoutTarget shows the confirm dialog. Confirm, cancel and dismiss each reset it
    // to null.
    logoutTarget?.let { target ->
        AppAlertDialog(
            onDismissRequest = { logoutTarget = null },
            title = { Text("退出${target.displayName}登录？") },
            confirmButton = {
                TextButton(onClick = {
                    when (target) {
                        // NetEase logout also clears the WebView login cookies and resets NetEase
                        // favorites. This way the next web login does not silently reuse the old
                        // session, and old favorites do not linger.
                        SongSource.NETEASE -> {
                            NetEaseAuth.logout()
                            NetEaseWebLogin.clearWebCookies()
                            FavoritesStore.resetNetease()
                        }
                        SongSource.QQ -> QQMusicAuth.logout()
                        SongSource.KUGOU -> KugouMusicAuth.logout()
                        else -> {}
                    }
                    ToastCenter.show("已退出登录")
                    logoutTarget = null
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { logoutTarget = null }) { Text("取消") } },
        )
    }
}

/**
 * This private key shadows the runtime key inside this file. It keys the content on value and
 * wraps it in a Column, so several rows can share one LazyColumn item and still stack vertically.
 */
@Composable
private fun key(value: Int, content: @Composable () -> Unit) {
    androidx.compose.runtime.key(value) {
        Column { content() }
    }
}

@Composable
private fun AccountRow(source: SongSource, nickname: String?, vipName: String?, onLogin: () -> Unit, onLogout: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SourceBadge(source = source, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(source.displayName, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    nickname ?: "未登录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (vipName != null) {
                    Spacer(Modifier.width(6.dp))
                    VipBadge()
                }
            }
        }
        if (nickname == null) {
            Text(
                "登录",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable(onClick = onLogin)
                    .padding(horizontal = 18.dp, vertical = 7.dp),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        } else {
            Text(
                "退出",
                modifier = Modifier
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .clickable(onClick = onLogout)
                    .padding(horizontal = 18.dp, vertical = 7.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun SwitchRow(title: String, key: String, default: Boolean, icon: ImageVector? = null, tint: Color = MaterialTheme.colorScheme.primary) {
    // The initial value is read from Prefs once per composition lifetime. Each change updates the
    // local state and writes the pref together, so the two stay in step.
    var checked by remember { mutableStateOf(Prefs.bool(key, default)) }
    CardRow(
        title = title,
        icon = icon,
        iconTint = tint,
        trailing = {
            Switch(checked = checked, onCheckedChange = { checked = it; Prefs.putBool(key, it) })
        },
        onClick = { checked = !checked; Prefs.putBool(key, checked) },
    )
}

// 车机开机自动启动相关设置
@Composable
private fun AutostartRows() {
    val ctx = LocalContext.current
    var enabled by remember { mutableStateOf(Prefs.bool("beans.car.autostart", false)) }
    // 后台启动 Activity 需要「显示在其他应用上层」权限
    var hasOverlay by remember { mutableStateOf(BootReceiver.canStartFromBackground(ctx)) }
    var showGrantDialog by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The overlay permission is granted in system settings outside the app. It is re-checked on
    // every ON_RESUME so the subtitle and prompt update when the user comes back. The observer is
    // removed on dispose to avoid leaking it.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) hasOverlay = BootReceiver.canStartFromBackground(ctx)
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    CardRow(
        title = "开机自动启动",
        icon = Icons.Default.PowerSettingsNew,
        iconTint = Color(0xFFFF6B6B),
        subtitle = if (enabled && !hasOverlay) "还需要允许「显示在其他应用上层」，点这里去开启" else "车机开机后自动打开并继续播放",
        trailing = {
            Switch(
                checked = enabled,
                onCheckedChange = { on ->
                    enabled = on
                    Prefs.putBool("beans.car.autostart", on)
                    if (on && !hasOverlay) showGrantDialog = true
                },
            )
        },
        onClick = {
            if (enabled && !hasOverlay) showGrantDialog = true
            else { enabled = !enabled; Prefs.putBool("beans.car.autostart", enabled); if (enabled && !hasOverlay) showGrantDialog = true }
        },
    )
    // The background option only applies to autostart, so it is shown only while autostart is
    // enabled.
    if (enabled) {
        GroupDivider()
        SwitchRow(
            "自动启动后退到后台",
            "beans.car.autostartBackground",
            default = false,
            icon = Icons.Default.Navigation,
            tint = Color(0xFF3FA9F5),
        )
    }
    GroupDivider()
    // This follows the same pattern as SwitchRow: local state seeded from the pref, and every
    // toggle writes it back immediately.
    var openPlayer by remember { mutableStateOf(Prefs.bool("beans.car.openPlayerOnLaunch", false)) }
    CardRow(
        title = "启动时直接进入全屏播放页",
        icon = Icons.Default.PlayCircle,
        iconTint = Color(0xFF7F5AF0),
        subtitle = "打开 App（包括开机自动启动）后直接显示大封面和歌词，不停在首页",
        trailing = {
            Switch(checked = openPlayer, onCheckedChange = { openPlayer = it; Prefs.putBool("beans.car.openPlayerOnLaunch", it) })
        },
        onClick = { openPlayer = !openPlayer; Prefs.putBool("beans.car.openPlayerOnLaunch", openPlayer) },
    )
    if (showGrantDialog) {
        AppAlertDialog(
            onDismissRequest = { showGrantDialog = false },
            title = { Text("注意：需要授权") },
            text = { Text("") },
            confirmButton = {
                TextButton(onClick = {
                    showGrantDialog = false
                    runCatching {
                        // The settings screen is opened for this package only.
                        // FLAG_ACTIVITY_NEW_TASK is added because ctx is not guaranteed to be an
                        // Activity. startActivity can throw if the device has no such screen,
                        // which is why it sits inside runCatching with a manual fallback toast.
                        ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { ToastCenter.show("打不开权限设置，请在车机「设置 → 应用」里手动开启") }
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { showGrantDialog = false }) { Text("取消") } },
        )
    }
}

@Composable
fun ChoiceDialog(title: String, options: List<String>, selected: Int, onResult: (Int?) -> Unit) {
    AppAlertDialog(
        onDismissRequest = { onResult(null) },
        title = { Text(title) },
        text = {
            LazyColumn {
                items(options.size) { i ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onResult(i) }.padding(vertical = 12.dp, horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(options[i], Modifier.weight(1f))
                        // Only the entry matching selected gets the check mark. An index outside 0
                        // until options.size marks nothing.
                        if (i == selected) Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onResult(null) }) { Text("取消") } },
    )
}

@Composable
fun LogScreen(nav: NavHostController) {
    // The log is snapshotted once on entry, so lines logged while the screen is open appear only
    // after reopening it. Copy uses this same snapshot.
    var lines by remember { mutableStateOf(BeansLogger.snapshot()) }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("日志") },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) } },
            actions = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(lines.joinToString("\n"))); ToastCenter.show("已复制") }) { Text("复制") }
                TextButton(onClick = { BeansLogger.clear(); lines = emptyList() }) { Text("清空") }
            },
        )
        HorizontalDivider()
        SelectionContainer {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
                // 最新在上
                lines.asReversed().forEach { line ->
                    Text(line, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                }
            }
        }
    }
}
