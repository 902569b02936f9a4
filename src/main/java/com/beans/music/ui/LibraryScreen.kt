/*
 * Builds the library tab and its playlist dialogs. LibraryScreen collects downloads, history,
 * local playlists and sync status, and lays them out as list items. It keeps three pieces of
 * dialog state: a create flag, plus rename and delete targets where any non-null target shows its
 * dialog. The list-content helper at the end feeds the checked remote playlists into
 * importAllPlaylists and sends manual link imports through a shared dialog state.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist
import com.beans.music.sync.LxSyncClient
import kotlinx.coroutines.launch

/** 音乐库：已下载 / 最近播放、平台账号的「我喜欢」、导入与同步状态、我的歌单（新建、重命名、排序、删除）。 */
@Composable
fun LibraryScreen(nav: NavHostController) {
    val downloads = DownloadManager.downloads.collectAsState()
    val history = PlayerController.history.collectAsState()
    val localPlaylists = LocalLibraryStore.playlists.collectAsState()
    val syncStatus = LxSyncClient.status.collectAsState()
    val createDialog = remember { mutableStateOf(false) }
    // A non-null target opens the matching dialog below, and setting it back to null closes it.
    val renameTarget = remember { mutableStateOf<LocalPlaylist?>(null) }
    val deleteTarget = remember { mutableStateOf<LocalPlaylist?>(null) }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
        item { PageHeader("音乐库") }
        item { LibraryGroupCardItem(nav, downloads, history) }
        item { PlatformFavoritesItem(nav) }
        item { SyncStatusItem(syncStatus, nav).invoke(this, 0) }
        item { MyPlaylistsHeader(createDialog)(this) }
        item { LibraryPlaylistItem(localPlaylists, nav, renameTarget, deleteTarget) }
    }

    if (createDialog.value) {
        PlaylistNameDialog("新建歌单", "", "创建", onDismiss = { createDialog.value = false }) { name ->
            LocalLibraryStore.createPlaylist(name)
        }
    }
    renameTarget.value?.let { p ->
        PlaylistNameDialog("重命名歌单", p.name, "确定", onDismiss = { renameTarget.value = null }) { name ->
            LocalLibraryStore.renamePlaylist(p.id, name)
        }
    }
    // The song count in the message comes from the LocalPlaylist captured when delete was chosen.
    // Confirm clears the target before deleting.
    deleteTarget.value?.let { p ->
        AppAlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("删除歌单") },
            text = { Text("删除「${p.name}」？歌单里的 ${p.songs.size} 首歌会一起移除。") },
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    LocalLibraryStore.deletePlaylist(p.id)
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
        )
    }
}

/** 已登录平台（QQ、网易云、酷狗）账号的「我喜欢」，一个平台一行，点开是它的歌；都没登录时不显示。 */
@Composable
private fun PlatformFavoritesItem(nav: NavHostController) {
    // All three sources are collected on every composition and filtered only afterwards. The
    // number of collectAsState calls is therefore the same whatever the login state.
    val rows = listOf(
        Triple(SongSource.QQ, QQMusicAuth.isLoggedIn, FavoritesStore.qqFavoriteSongs),
        Triple(SongSource.NETEASE, NetEaseAuth.isLoggedIn, FavoritesStore.neteaseFavoriteSongs),
        Triple(SongSource.KUGOU, KugouMusicAuth.isLoggedIn, FavoritesStore.kugouFavoriteSongs),
    ).map { (source, logged, songs) -> Triple(source, logged.collectAsState().value, songs.collectAsState().value.size) }
        .filter { it.second }
    // When no platform is logged in, the whole card is skipped.
    if (rows.isEmpty()) return
    GroupCard {
        rows.forEachIndexed { i, (source, _, count) ->
            if (i > 0) GroupDivider()
            // The value is the size of that account's favorites list, for example "12" for twelve
            // songs.
            CardRow("${source.displayName} · 我喜欢", Icons.Default.Favorite, Color(0xFFFF4D6A), value = count.toString()) {
                nav.openSongs(SongListRequest.Favorites(source))
            }
        }
    }
}

/** 输入歌单名的对话框；名字去掉首尾空白后为空时不能确认。 */
@Composable
private fun PlaylistNameDialog(
    title: String,
    initial: String,
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial is read only when the dialog enters composition.
    var name by remember { mutableStateOf(initial) }
    // Confirm closes the dialog first and then passes the trimmed name; for example, "  Rock  "
    // becomes "Rock".
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name, { name = it }, singleLine = true, placeholder = { Text("歌单名") }) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * ColumnScope adapter that runs PlaylistCardContent's lambda inside this column.
 */
@Composable
internal fun ColumnScope.PlaylistGroupCardContent(
    localPlaylists: State<List<LocalPlaylist>>,
    nav: NavHostController,
    renameTarget: MutableState<LocalPlaylist?>,
    deleteTarget: MutableState<LocalPlaylist?>,
) {
    PlaylistCardContent(localPlaylists, nav, renameTarget, deleteTarget).invoke(this)
}

@Composable
internal fun ColumnScope.PlaylistMenuItems(
    playlist: LocalPlaylist,
    menu: MutableState<Boolean>,
    renameTarget: MutableState<LocalPlaylist?>,
    deleteTarget: MutableState<LocalPlaylist?>,
) {
    PlaylistMenuContent(playlist, menu, renameTarget, deleteTarget)
}

/** 歌单菜单的四项文字。 */
internal object PlaylistMenuLabels {
    val rename: @Composable () -> Unit = { Text("重命名") }
    val moveUp: @Composable () -> Unit = { Text("上移") }
    val moveDown: @Composable () -> Unit = { Text("下移") }
    val delete: @Composable () -> Unit = { Text("删除") }
}

/** 手动导入的请求：粘贴 [source]（"spotify" / "applemusic"）的歌单链接。 */
internal data class ManualImportRequest(val source: String)

/**
 * 音乐库的导入列表：两种链接导入（交给 [dialogState] 的对话框），远端歌单勾选后一起导入，
 * 有进度时显示 [total] 个里 [failed] 个失败；点一行打开这个歌单。
 */
internal fun libraryScreenListContent(
    dialogState: MutableState<ManualImportRequest?>,
    playlists: State<List<Playlist>>,
    nav: NavHostController,
    busy: MutableState<Boolean>,
    selection: MutableState<Set<String>>,
    total: State<Int>,
    failed: State<Int>,
    scope: LazyListScope,
) = with(scope) {
    item {
        GroupCard {
            CardRow("导入 Spotify 歌单", Icons.Default.Link, Color(0xFF1DB954)) { dialogState.value = ManualImportRequest("spotify") }
            GroupDivider()
            CardRow("导入 Apple Music 歌单", Icons.Default.Link, Color(0xFFFA2D48)) { dialogState.value = ManualImportRequest("applemusic") }
        }
    }
    /**
     * The selection holds "source:id" keys, the same form used as item keys below. Keys with no
     * matching playlist are simply ignored by this filter.
     */
    item {
        // This scope belongs to the item, so a running import is cancelled if the item leaves
        // composition.
        val co = rememberCoroutineScope()
        val picked = playlists.value.filter { "${it.source}:${it.id}" in selection.value }
        // The progress note appears only once total is above zero, for example "5 个，1 个失败".
        GroupTitle("远端歌单", if (total.value > 0) "${total.value} 个，${failed.value} 个失败" else null) {
            // The selection is cleared after importAllPlaylists returns.
            TextButton(onClick = {
                busy.value = true
                co.launch { importAllPlaylists(picked, busy); selection.value = emptySet() }
            }, enabled = picked.isNotEmpty() && !busy.value) { Text("导入所选") }
        }
    }
    /**
     * Keying by source and id keeps each playlist's row and checkbox state attached to it when the
     * list changes order.
     */
    items(playlists.value, key = { "${it.source}:${it.id}" }) { p ->
        val key = "${p.source}:${p.id}"
        // Ticking adds the key and unticking removes it; because selection is a Set, repeated adds
        // change nothing.
        CardRow(p.name, subtitle = "${p.trackCount} 首", trailing = {
            Checkbox(key in selection.value, { on -> selection.value = if (on) selection.value + key else selection.value - key })
        }) { nav.openSongs(SongListRequest.RemotePlaylist(p)) }
    }
}
