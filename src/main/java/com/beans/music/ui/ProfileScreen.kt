/*
 * Builds the "my" page in Compose, with a profile list, its settings dialogs and a log viewer.
 * ProfileScreen collects login state from the three auth objects and creates the shared screen
 * state: a settings version counter, a picker key, a logout target and the overlay-permission
 * flag. It hands all of these to the list, whose rows only write a picker key or a logout target.
 * ProfileScreen then reads those values to show a ChoiceDialog or a logout confirmation, saves the
 * choice to Prefs and clears the value so the dialog closes. Switch rows seed local state from
 * Prefs once and write each change straight back. LogScreen shows a one-time snapshot of the
 * logger, newest first, and can copy or clear it.
 */
package com.beans.music.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Sync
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import com.beans.music.account.AccountManager
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.NetEaseWebLogin
import com.beans.music.auth.QQMusicAuth
import com.beans.music.boot.BootReceiver
import com.beans.music.core.BeansLogger
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.LyricTiming
import com.beans.music.model.NetEaseUser
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.store.FavoritesStore
import com.beans.music.sync.LxSyncClient

/** 待打开的选择框：设置行写入的键（"official"、"theme"、"offset"…），由 [ProfileScreen] 决定打开哪个。 */
typealias Choice = String

/**
 * Root of the page. Its state is created with remember so it survives recomposition and is shared
 * between the list rows, which write it, and the dialogs further down, which read it and reset it
 * to null.
 */
@Composable
fun ProfileScreen(nav: NavHostController) {
    // The State holders are passed down without being read here. A login or nickname change
    // therefore recomposes only the rows that read .value, not all of ProfileScreen.
    val neUser = NetEaseAuth.user.collectAsState()
    val neLogged = NetEaseAuth.isLoggedIn.collectAsState()
    val qqLogged = QQMusicAuth.isLoggedIn.collectAsState()
    val qqNick = QQMusicAuth.nickname.collectAsState()
    val qqVip = QQMusicAuth.vipBadge.collectAsState()
    val kgLogged = KugouMusicAuth.isLoggedIn.collectAsState()
    val kgNick = KugouMusicAuth.nickname.collectAsState()
    val kgVip = KugouMusicAuth.vipBadge.collectAsState()
    // 改完音质 / 偏移后自增，让对应条目重新读取当前值
    val version = remember { mutableIntStateOf(0) }
    // Null means no dialog is open. A row stores a key such as "offset", and the when block below
    // maps that key to its dialog.
    val picker = remember { mutableStateOf<Choice?>(null) }
    // A non-null source opens the logout confirmation for that platform, and every exit path of
    // that dialog sets it back to null.
    val logoutTarget = remember { mutableStateOf<SongSource?>(null) }
    // 后台启动 Activity 需要「显示在其他应用上层」权限
    val ctx = LocalContext.current
    // Checked once at first composition and then again on every ON_RESUME. Returning from the
    // system overlay settings page therefore updates the autostart row without leaving the screen.
    val canAutostart = remember { mutableStateOf(BootReceiver.canStartFromBackground(ctx)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle, so a new lifecycle owner registers a fresh observer. The block must end
    // in a DisposableEffectResult, and the object built from lifecycle and obs fills that role.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_RESUME) canAutostart.value = BootReceiver.canStartFromBackground(ctx)
        }
        lifecycle.addObserver(obs)
        LifecycleObserverDisposable(lifecycle, obs)
    }

    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
        content = ProfileListBuilder(
            nav, qqLogged, qqNick, qqVip, logoutTarget,
            neLogged, neUser, kgLogged, kgNick, kgVip,
            canAutostart, version, picker,
        ),
    )

    // These strings must match the ones the rows write into picker. An unknown value falls
    // through to else, and no dialog is shown.
    when (picker.value) {
        "brand" -> ChoiceDialog(
            "界面主题",
            listOf("托子金黑（默认）", "经典"),
            if (BrandSettings.gold.value) 0 else 1,
        ) { i ->
            if (i != null) BrandSettings.set(i == 0)
            // ChoiceDialog passes null on cancel or dismiss. Every branch saves only for a
            // non-null index, but always clears picker so the dialog closes either way.
            picker.value = null
        }
        "playerStyle" -> ChoiceDialog(
            "播放页样式",
            PlayerStyle.entries.map { it.label },
            PlayerStyleSettings.style.value.ordinal,
        ) { i ->
            if (i != null) PlayerStyleSettings.set(PlayerStyle.entries[i])
            // The options list is built from PlayerStyle.entries in order, so index i maps back to
            // the label that was tapped. The ordinal preselects the saved style.
            picker.value = null
        }
        "lyricSize" -> ChoiceDialog(
            "歌词字号",
            LyricSize.entries.map { it.label },
            LyricSettings.size.value.ordinal,
        ) { i ->
            if (i != null) LyricSettings.set(LyricSize.entries[i])
            // Same pattern as the style picker: LyricSize labels and entries share one order, so
            // the list index and the ordinal line up.
            picker.value = null
        }
        "theme" -> ChoiceDialog(
            "深色 / 浅色模式",
            ThemeMode.entries.map { it.label },
            ThemeSettings.mode.value.ordinal,
        ) { i ->
            if (i != null) ThemeSettings.set(ThemeMode.entries[i])
            picker.value = null
        }
        "official" -> ChoiceDialog(
            "官方播放音质",
            BeansAudioQuality.entries.map { it.displayName },
            BeansAudioQuality.current.ordinal,
        ) { i ->
            if (i != null) Prefs.putString(BeansAudioQuality.KEY, BeansAudioQuality.entries[i].level)
            // Quality is stored as the entry's level string under BeansAudioQuality.KEY, and
            // BeansAudioQuality.current is what preselects it the next time.
            picker.value = null
            // Sits outside the null check, so it also bumps on cancel. Rows keyed on the counter
            // just re-read values that did not change.
            version.intValue++
        }
        "third" -> ChoiceDialog(
            "会员歌曲音质",
            ThirdPartyAudioQuality.entries.map { it.displayName },
            ThirdPartyAudioQuality.current.ordinal,
        ) { i ->
            if (i != null) Prefs.putString(ThirdPartyAudioQuality.KEY, ThirdPartyAudioQuality.entries[i].raw)
            // The member-song quality stores raw rather than level, under its own key, separate
            // from the official quality.
            picker.value = null
            version.intValue++
        }
        "download" -> ChoiceDialog(
            "下载音质",
            ThirdPartyAudioQuality.entries.map { it.displayName },
            ThirdPartyAudioQuality.downloadCurrent.ordinal,
        ) { i ->
            if (i != null) Prefs.putString(ThirdPartyAudioQuality.DOWNLOAD_KEY, ThirdPartyAudioQuality.entries[i].raw)
            // Download quality uses DOWNLOAD_KEY and downloadCurrent. It shares the labels of the
            // member-song quality but is stored and read independently of it.
            picker.value = null
            version.intValue++
        }
        "offset" -> {
            // Twenty-one steps from -10 to 10, each times 0.5, give -5.0 to +5.0 seconds in
            // half-second steps: index 0 is -5.0, index 10 is 0.0 and index 20 is 5.0.
            val values = (-10..10).map { it * 0.5 }
            // Read on every composition while the dialog is open, so the preselection follows the
            // value currently saved.
            val current = Prefs.double(LyricTiming.USER_OFFSET_KEY)
            // Labels render like "+1.5 秒" or "-0.5 秒". Preselection uses exact equality: a stored
            // 0.3 matches no step, so indexOfFirst returns -1 and the clamp to 0 highlights -5.0.
            ChoiceDialog(
                "歌词偏移（正数=歌词提前）",
                values.map { "%+.1f 秒".format(it) },
                values.indexOfFirst { it == current }.coerceAtLeast(0),
            ) { i ->
                if (i != null) Prefs.putDouble(LyricTiming.USER_OFFSET_KEY, values[i])
                picker.value = null
                version.intValue++
            }
        }
        else -> {}
    }

    // Shown while a logout target is set. Confirm, cancel and outside dismiss all clear it, and
    // only confirm logs out.
    logoutTarget.value?.let { target ->
        AppAlertDialog(
            onDismissRequest = { logoutTarget.value = null },
            title = { Text("退出${target.displayName}登录？") },
            confirmButton = {
                TextButton(onClick = {
                    when (target) {
                        // Besides its own logout, NetEase also clears the web-login cookies and
                        // resets the NetEase favorites store. QQ and Kugou only call their own
                        // logout.
                        SongSource.NETEASE -> {
                            NetEaseAuth.logout()
                            NetEaseWebLogin.clearWebCookies()
                            FavoritesStore.resetNetease()
                        }
                        SongSource.QQ -> QQMusicAuth.logout()
                        // A source outside these three falls to the empty else branch, yet still
                        // shows the toast and closes the dialog.
                        SongSource.KUGOU -> KugouMusicAuth.logout()
                        else -> {}
                    }
                    ToastCenter.show("已退出登录")
                    logoutTarget.value = null
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { logoutTarget.value = null }) { Text("取消") } },
        )
    }
}

/**
 * 「我的」页的卡片列表：账号头、平台账号、下载与同步、播放、音质、外观、车机、关于。
 * [canAutostart] 是能否从后台拉起界面（悬浮窗权限），[settingsVersion] 变化时重读音质和偏移，
 * 各行把要打开的选择框写进 [pendingChoice]。
 */
internal fun buildProfileList(
    nav: NavHostController,
    qqLogged: State<Boolean>,
    qqNick: State<String>,
    qqVip: State<String>,
    logoutTarget: MutableState<SongSource?>,
    neLogged: State<Boolean>,
    neUser: State<NetEaseUser?>,
    kgLogged: State<Boolean>,
    kgNick: State<String>,
    kgVip: State<String>,
    canAutostart: State<Boolean>,
    settingsVersion: MutableIntState,
    pendingChoice: MutableState<Choice?>,
    scope: LazyListScope,
) = with(scope) {
    // Each call adds one lazy item, so the order here is the on-screen card order, starting with a
    // 16dp top gap.
    item { Spacer(Modifier.height(16.dp)) }
    item { ProfileHeaderItem(nav) }
    item { AccountsCardItem(nav, qqLogged, qqNick, qqVip, logoutTarget, neLogged, neUser, kgLogged, kgNick, kgVip).invoke(this, 0) }
    item { ProfileGroupItem(nav) }
    item { PlaybackSettingsGroup(settingsVersion, pendingChoice) }
    item { PickerKeyedItem(settingsVersion, pendingChoice).invoke(this, 0) }
    item { ProfileScreenSettingsGroup(pendingChoice)(this) }
    // canAutostart is passed as State, so only AutostartRows reads it and re-renders when
    // ProfileScreen refreshes it on resume.
    item { GroupCard { AutostartRows(canAutostart) } }
    item { GroupCard { ProfileScreenAboutCard(nav)(this) } }
}

/** 顶部账号卡：已登录显示头像、用户名和会员状态，未登录提示登录；点击进入账号页。 */
@Composable
fun AccountHeaderCard(nav: NavHostController) {
    // Null means no account is signed in. That choice drives the avatar, the title, the subtitle
    // and the VIP badge below.
    val account by AccountManager.account.collectAsState()
    GroupCard {
        Row(
            Modifier.fillMaxWidth().clickable { nav.navigate("account") }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Copied into a local val because a delegated property cannot be smart-cast. acc can
            // then be used as non-null inside the if.
            val acc = account
            if (acc != null) {
                AccountHeaderAvatar(acc).Content()
            } else {
                // Placeholder avatar for the signed-out case: a 48dp circle holding a person icon.
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // Shows the username when signed in, otherwise a sign-in prompt. The whole row
                // navigates to "account" either way.
                Text(acc?.username ?: "登录托子音乐账号", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    if (acc == null) "登录后歌单自动同步，还能开通会员" else vipStatusText(acc.vipUntil),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The badge needs both an account and AccountManager.isVip(). The subtitle, in
            // contrast, is derived from vipUntil through vipStatusText.
            if (acc != null && AccountManager.isVip()) {
                VipBadge()
                Spacer(Modifier.width(6.dp))
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** 平台账号卡片的内容（QQ、网易云、酷狗），见 [GroupCardContent]。 */
internal class AccountsCardContent(
    private val nav: NavHostController,
    private val qqLogged: State<Boolean>,
    private val qqNick: State<String>,
    private val qqVip: State<String>,
    private val logoutTarget: MutableState<SongSource?>,
    private val neLogged: State<Boolean>,
    private val neUser: State<NetEaseUser?>,
    private val kgLogged: State<Boolean>,
    private val kgNick: State<String>,
    private val kgVip: State<String>,
) {
    /**
     * Forwards the stored arguments to the GroupCardContent extension on the given ColumnScope. A
     * caller can build this object first and render it later inside any column.
     */
    @Composable
    operator fun invoke(s: ColumnScope) {
        s.GroupCardContent(nav, qqLogged, qqNick, qqVip, logoutTarget, neLogged, neUser, kgLogged, kgNick, kgVip)
    }
}

/** 下载管理和洛雪同步两行。 */
@Composable
internal fun ColumnScope.ProfileGroupContent(nav: NavHostController) {
    // The click lambda is remembered per nav, so the same instance is reused across recompositions
    // while nav stays the same.
    CardRow(
        title = "下载管理",
        icon = Icons.Default.Download,
        iconTint = Color(0xFF2EB872),
        onClick = remember(nav) { { nav.openSongs(SongListRequest.Downloads) } },
    )
    GroupDivider()
    // syncStatusText turns the collected status into the row's value text, and a status change
    // recomposes this group.
    val syncStatus by LxSyncClient.status.collectAsState()
    CardRow(
        title = "洛雪同步",
        icon = Icons.Default.Sync,
        iconTint = Color(0xFF3FA9F5),
        value = syncStatusText(syncStatus),
        onClick = remember(nav) { { nav.navigate("lxsync") } },
    )
}

/** 流畅模式开关（[SmoothSwitchContent]），随 [smooth] 更新。 */
@Composable
fun PerfSwitchContent(smooth: Boolean) {
    // rememberUpdatedState gives a State that always holds the latest smooth argument, so content
    // built once still reads the current value.
    SmoothSwitchContent(rememberUpdatedState(smooth)).invoke()
}

/**
 * One platform row. A null name means signed out: the row then shows "未登录" and a login button, and
 * any non-null name shows a logout button. A null or empty vipBadge hides the badge.
 */
@Composable
internal fun AccountRow(source: SongSource, name: String?, vipBadge: String?, onLogin: () -> Unit, onLogout: () -> Unit) {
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
                    name ?: "未登录",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // QQ / 酷狗未开通会员时徽章是空串
                if (!vipBadge.isNullOrEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    VipBadge()
                }
            }
        }
        // The button depends only on name, not on any login flag, so callers must pass null for a
        // signed-out platform.
        if (name == null) {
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

/**
 * Seeds checked from Prefs once per call site. Both the switch and a tap anywhere on the row flip
 * it and write the new value to Prefs at once, so the pref and the UI stay in step.
 */
@Composable
fun SwitchRow(title: String, key: String, default: Boolean, icon: ImageVector? = null, tint: Color = MaterialTheme.colorScheme.primary) {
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
// [canAutostart]：是否已有「显示在其他应用上层」权限，由 ProfileScreen 在回到页面时重新检查
@Composable
private fun AutostartRows(canAutostart: State<Boolean>) {
    val ctx = LocalContext.current
    // Seeded once from Prefs, like SwitchRow. Every later change writes through to AUTOSTART_KEY
    // immediately.
    var enabled by remember { mutableStateOf(Prefs.bool(BootReceiver.AUTOSTART_KEY, false)) }
    // Reads the permission flag that ProfileScreen refreshes on each resume, so granting the
    // permission clears the warning subtitle.
    val hasOverlay by canAutostart
    var showGrantDialog by remember { mutableStateOf(false) }
    // Row tap: when autostart is on but the permission is missing, it only reopens the grant
    // dialog, e.g. enabled=true, hasOverlay=false leaves enabled true. Otherwise it toggles and
    // prompts only if it just turned on without permission.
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
                    Prefs.putBool(BootReceiver.AUTOSTART_KEY, on)
                    if (on && !hasOverlay) showGrantDialog = true
                },
            )
        },
        onClick = {
            if (enabled && !hasOverlay) showGrantDialog = true
            else { enabled = !enabled; Prefs.putBool(BootReceiver.AUTOSTART_KEY, enabled); if (enabled && !hasOverlay) showGrantDialog = true }
        },
    )
    // The background option appears only while autostart is on. Its stored value stays in Prefs
    // while the row is hidden.
    if (enabled) {
        GroupDivider()
        SwitchRow(
            "自动启动后退到后台",
            BootReceiver.BACKGROUND_KEY,
            default = false,
            icon = Icons.Default.Navigation,
            tint = Color(0xFF3FA9F5),
        )
    }
    GroupDivider()
    // Same seed-once, write-through pattern as SwitchRow, written out here so the row can show a
    // subtitle.
    var openPlayer by remember { mutableStateOf(Prefs.bool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, false)) }
    CardRow(
        title = "启动时直接进入全屏播放页",
        icon = Icons.Default.PlayCircle,
        iconTint = Color(0xFF7F5AF0),
        subtitle = "打开 App（包括开机自动启动）后直接显示大封面和歌词，不停在首页",
        trailing = {
            Switch(checked = openPlayer, onCheckedChange = { openPlayer = it; Prefs.putBool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, it) })
        },
        onClick = { openPlayer = !openPlayer; Prefs.putBool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, openPlayer) },
    )
    // Raised by turning autostart on, or by tapping the row, while the overlay permission is
    // missing. Both buttons and outside dismiss close it.
    if (showGrantDialog) {
        AppAlertDialog(
            onDismissRequest = { showGrantDialog = false },
            title = { Text("注意：需要授权") },
            text = { Text("") },
            confirmButton = {
                TextButton(onClick = {
                    showGrantDialog = false
                    runCatching {
                        // Opens the overlay-permission page for this package through a package:
                        // URI. NEW_TASK allows starting it from a non-Activity context, and any
                        // failure falls to the toast.
                        ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.onFailure { ToastCenter.show("打不开权限设置，请在车机「设置 → 应用」里手动开启") }
                }) { Text("去设置") }
            },
            dismissButton = { TextButton(onClick = { showGrantDialog = false }) { Text("取消") } },
        )
    }
}

/**
 * Reports through onResult: null for outside dismiss and for the cancel button, which is the only
 * button. Each list row receives its index, the options, selected and onResult.
 */
@Composable
fun ChoiceDialog(title: String, options: List<String>, selected: Int, onResult: (Int?) -> Unit) {
    AppAlertDialog(
        onDismissRequest = { onResult(null) },
        title = { Text(title) },
        text = {
            LazyColumn {
                // Only the entry matching selected is marked. An index outside 0 until
                // options.size marks nothing.
                items(options.size) { i -> ChoiceDialogItem(i, options, selected, onResult) }
            }
        },
        confirmButton = { TextButton(onClick = { onResult(null) }) { Text("取消") } },
    )
}

/**
 * Shows a snapshot of BeansLogger, not a live feed. Entries logged after the screen opens appear
 * only once it is composed again, and clearing empties both the logger and the list shown.
 */
@Composable
fun LogScreen(nav: NavHostController) {
    // Taken once per entry into composition, and replaced only by the clear action below.
    var lines by remember { mutableStateOf(BeansLogger.snapshot()) }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxSize()) {
        // Copy joins lines in stored order, oldest first, while the body shows them reversed, so
        // the copied text runs opposite to the screen.
        TopAppBar(
            title = { Text("日志") },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            actions = {
                TextButton(onClick = { clipboard.setText(AnnotatedString(lines.joinToString("\n"))); ToastCenter.show("已复制") }) { Text("复制") }
                TextButton(onClick = { BeansLogger.clear(); lines = emptyList() }) { Text("清空") }
            },
        )
        HorizontalDivider()
        // SelectionContainer lets the user select text across several log lines at once.
        SelectionContainer {
            // A plain scrolling Column composes every line up front instead of lazily, so the cost
            // grows with the number of lines in the snapshot.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
                // 最新在上
                lines.asReversed().forEach { line ->
                    Text(line, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                }
            }
        }
    }
}
