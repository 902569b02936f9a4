/*
 * Brings playlists into the app. ImportScreen watches the QQ, NetEase and Kugou login flows, loads
 * each logged-in account's playlists, and passes all of this state to the list builder. Spotify
 * and Apple Music links go through LinkImportDialog, whose confirm button runs importLink on the
 * screen's coroutine scope. importLink sets the shared busy flag, loads and matches the playlist,
 * stores it in the local library and reports the outcome in a toast. While busy is set, the list
 * shows ImportProgressRow.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.api.KugouMusicApi
import com.beans.music.api.QQMusicApi
import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.ToastCenter
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.store.LocalLibraryStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 导入歌单：Spotify / Apple Music 链接，已登录平台（QQ、网易云、酷狗）的歌单打开或全部导入。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportScreen(nav: NavHostController) {
    // Dialog visibility flags; dismissing a dialog sets its flag back to false.
    val spotifyDialog = remember { mutableStateOf(false) }
    val appleDialog = remember { mutableStateOf(false) }
    val qqPlaylists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    val kgPlaylists = remember { mutableStateOf<List<Playlist>>(emptyList()) }
    // QQ 歌单读取中 / 链接导入中
    val qqLoading = remember { mutableStateOf(false) }
    // True from the moment a link import starts until it ends in any way. Both link dialogs and
    // the progress row share it.
    val importBusy = remember { mutableStateOf(false) }
    val nePlaylists = NetEaseAuth.playlists.collectAsState()
    val neLogged = NetEaseAuth.isLoggedIn.collectAsState()
    val qqLogged = QQMusicAuth.isLoggedIn.collectAsState()
    val kgLogged = KugouMusicAuth.isLoggedIn.collectAsState()
    // Link imports are launched in this scope, so they are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Clearing first means a logout or a re-login never shows the previous account's list. A
    // failed request leaves the list empty instead of throwing.
    LaunchedEffect(qqLogged.value) {
        qqPlaylists.value = emptyList()
        if (qqLogged.value) {
            qqLoading.value = true
            qqPlaylists.value = runCatching { QQMusicApi.userPlaylists() }.getOrDefault(emptyList())
            qqLoading.value = false
        }
    }
    // Unlike QQ and Kugou, the NetEase list is read from NetEaseAuth.playlists; this effect only
    // calls loadLibrary once logged in.
    LaunchedEffect(neLogged.value) { if (neLogged.value) NetEaseAuth.loadLibrary() }
    // Uses the same reset-then-load pattern as QQ, but without a loading flag.
    LaunchedEffect(kgLogged.value) {
        kgPlaylists.value = emptyList()
        if (kgLogged.value) kgPlaylists.value = runCatching { KugouMusicApi.userPlaylists() }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("导入歌单") },
            navigationIcon = {
                IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            },
        )
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            ImportListBuilder(
                spotifyDialog, appleDialog, qqPlaylists, qqLoading, nav, nePlaylists,
                neLogged, qqLogged, kgLogged, importBusy, kgPlaylists,
            ).invoke(this)
        }
    }

    // Both dialogs go through importLink. Only the loader lambda differs: it turns the link into a
    // LinkImport keyed "type:id".
    if (spotifyDialog.value) {
        LinkImportDialog(
            "导入 Spotify 歌单", "https://open.spotify.com/playlist/…",
            recognized = SpotifyImporter::looksLikeSpotify,
            onDismiss = { spotifyDialog.value = false },
        ) { text ->
            importLink(scope, importBusy) {
                // Any exception thrown here, including from the forced unwrap, is caught by
                // importLink and shown as a failure toast.
                val (type, id) = SpotifyImporter.parseLink(text)!!
                val r = SpotifyImporter.loadMatched(type, id)
                // Only the number of unmatched songs is kept, for the toast.
                LinkImport("spotify", "$type:$id", r.list.name, r.matched, r.unmatched.size)
            }
        }
    }
    if (appleDialog.value) {
        LinkImportDialog(
            "导入 Apple Music 歌单", "https://music.apple.com/…",
            recognized = { AppleMusicApi.parseLink(it) != null },
            onDismiss = { appleDialog.value = false },
        ) { text ->
            importLink(scope, importBusy) {
                // Confirm is enabled only when this same parseLink returned non-null for the
                // current text, so the forced unwrap holds.
                val ref = AppleMusicApi.parseLink(text)!!
                val r = AppleMusicApi.loadMatched(ref)
                LinkImport("applemusic", "${ref.type}:${ref.id}", r.list.name, r.matched, r.unmatched.size)
            }
        }
    }
}

/** 导入页的列表内容：链接导入、各平台歌单；一个平台也没登录时显示登录提示。 */
internal fun importScreenListContent(
    spotifyDialog: MutableState<Boolean>,
    appleDialog: MutableState<Boolean>,
    qqPlaylists: MutableState<List<Playlist>>,
    qqLoading: MutableState<Boolean>,
    nav: NavHostController,
    nePlaylists: State<List<Playlist>>,
    neLogged: State<Boolean>,
    qqLogged: State<Boolean>,
    kgLogged: State<Boolean>,
    importBusy: MutableState<Boolean>,
    kgPlaylists: MutableState<List<Playlist>>,
    scope: LazyListScope,
) {
    // Item order is: link cards, the progress row while busy, then the QQ, NetEase and Kugou
    // sections for logged-in platforms. The login prompt appears only when none of the three is
    // logged in.
    with(scope) {
        item { importScreenCardsItem(spotifyDialog, appleDialog) }
        if (importBusy.value) item { ImportProgressRow() }
        if (qqLogged.value) {
            item { importScreenQqItem(qqPlaylists) }
            // While QQ playlists load, a bar stands in for the list. Once loading ends the list
            // item appears, whether or not it is empty.
            if (qqLoading.value) item { LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) }
            else item { importScreenRemoteItem(qqPlaylists, nav) }
        }
        if (neLogged.value) {
            // The NetEase user is collected inside this item rather than passed in from the
            // screen.
            item { NetEasePlaylistsHeader(NetEaseAuth.user.collectAsState(), nePlaylists)(this) }
            item { NetEasePlaylistsItem(nav, nePlaylists)(this) }
        }
        if (kgLogged.value) {
            item { KuGouPlaylistsHeader(kgPlaylists)(this) }
            item { KuGouPlaylistsItem(nav, kgPlaylists)(this) }
        }
        if (!qqLogged.value && !neLogged.value && !kgLogged.value) item { LoginCardItem(nav)(this) }
    }
}

@Composable
internal fun NetEasePlaylistsContent(nePlaylists: State<List<Playlist>>) {
    importScreenNeItem(nePlaylists)
}

/** 「导入全部」：把列表里的歌单逐个加载并写入我的歌单，进行中显示转圈。 */
@Composable
fun ImportAllButton(playlists: List<Playlist>) {
    // busy belongs to this button, so each platform's import-all spins and disables on its own.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // busy is set before launching, so the button disables at once and a second tap cannot start
    // another run. importAllPlaylists receives the flag.
    TextButton(
        onClick = {
            busy.value = true
            scope.launch { importAllPlaylists(playlists, busy) }
        },
        enabled = playlists.isNotEmpty() && !busy.value,
    ) {
        if (busy.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else Text("导入全部")
    }
}

/** 平台歌单卡片：封面、名字、首数，点一行打开这个歌单。 */
@Composable
fun RemotePlaylistCard(playlists: List<Playlist>, onOpen: (Playlist) -> Unit) {
    GroupCard {
        // An empty list shows a single placeholder line and no rows.
        if (playlists.isEmpty()) {
            Text(
                "没有歌单", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
        }
        // Dividers go only between rows. The 76dp indent is 12dp padding + 52dp cover + 12dp
        // spacer, so each line starts under the text column.
        playlists.forEachIndexed { i, p ->
            if (i > 0) GroupDivider(indent = 76.dp)
            Row(
                Modifier.fillMaxWidth().clickable { onOpen(p) }.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Without a cover URL, a gradient derived from the playlist name is drawn with a
                // note icon on top.
                if (p.coverURL != null) {
                    Cover(p.coverURL, 52.dp, 12.dp)
                } else {
                    Box(
                        Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(placeholderGradient(p.name)),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Default.MusicNote, null, tint = Color.White, modifier = Modifier.size(24.dp)) }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(p.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A zero count is hidden rather than shown as "0 首".
                    if (p.trackCount > 0) {
                        Text("${p.trackCount} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * Shows "done / total" while the importer reports progress, and the reading message while the
 * value is null. The bar gets no progress value, so it is indeterminate.
 */
@Composable
private fun ImportProgressRow() {
    val progress by SpotifyImporter.progress.collectAsState()
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text(
            progress?.let { (done, total) -> "正在 QQ / 网易云匹配歌曲 $done / $total" } ?: "正在读取歌单…",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
    }
}

/** 粘贴链接的对话框；认出链接才能导入。 */
@Composable
private fun LinkImportDialog(
    title: String,
    hint: String,
    recognized: (String) -> Boolean,
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    // The text starts empty each time the dialog enters composition.
    var text by remember { mutableStateOf("") }
    // Recomputed on every edit; it gates the confirm button and the error state. Blank text shows
    // no error, only non-blank text that is not recognized does.
    val ok = recognized(text)
    // Confirm closes the dialog first and then imports the text it had at that moment.
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                text, { text = it },
                placeholder = { Text(hint) },
                supportingText = if (text.isNotBlank() && !ok) ({ Text("没认出链接") }) else null,
                isError = text.isNotBlank() && !ok,
            )
        },
        confirmButton = { TextButton(onClick = { onDismiss(); onImport(text) }, enabled = ok) { Text("导入") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 一次链接导入的结果：写入我的歌单用的（来源, 键）、歌单名、匹配到的歌和没找到的首数。 */
private class LinkImport(val source: String, val key: String, val name: String, val songs: List<Song>, val unmatched: Int)

/** 在页面协程里读链接、匹配并写入我的歌单（按不可播来源存），结束后提示结果。 */
private fun importLink(scope: CoroutineScope, busy: MutableState<Boolean>, load: suspend () -> LinkImport) {
    /**
     * Set synchronously, before the coroutine starts, so the progress row appears on the next
     * frame.
     */
    busy.value = true
    scope.launch {
        try {
            val r = load()
            // A playlist with no matched songs is reported in a toast but not written to the
            // library.
            if (r.songs.isEmpty()) {
                ToastCenter.show("「${r.name}」没有匹配到可播放的歌")
            } else {
                // created chooses between the "added" and "updated" wording of the toast below.
                val (pl, created) = LocalLibraryStore.importRemotePlaylist(r.source, r.key, r.name, r.songs, false)
                val missing = if (r.unmatched > 0) "，${r.unmatched} 首没找到" else ""
                // Example: a new playlist with 20 matched and 3 unmatched songs gives the "added"
                // text ending in "20 首，3 首没找到".
                ToastCenter.show((if (created) "已加入我的歌单「${pl.name}」，" else "已更新我的歌单「${pl.name}」，") + "${r.songs.size} 首$missing")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen stops the import without an error
            // toast.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes a toast carrying the exception's message, or its class
            // name when the message is null.
            ToastCenter.show("导入失败：${e.message ?: e.javaClass.simpleName}")
        } finally {
            // Runs on success, failure and cancellation, so the progress row always goes away.
            busy.value = false
        }
    }
}
