package com.beans.music.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * A reusable song-list screen. Renders any [SongListRequest] with:
 *
 *  * Collapsing header that fades its contents as the user scrolls
 *  * Multi-select + bottom action bar (Favorite, Add to Playlist, Download, Remove)
 *  * In-memory load cache keyed by request so reopening a list paints instantly
 */
// Recently loaded song lists, keyed by request. Kept in access order;
// once size > 8 the eldest-accessed entry is dropped.
private val songListCache = object : LinkedHashMap<SongListRequest, List<Song>>(8, 0.75f, true) {
    // The third constructor argument turns on access order, so every read through
    // songListCache[req] also counts as a use and keeps that entry from being the next one
    // dropped.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<SongListRequest, List<Song>>): Boolean =
        size > 8
}

@Composable
fun SongListScreen(nav: NavHostController, req: SongListRequest) {
    // The list is seeded from the cache, so reopening a list that was already loaded paints its
    // songs on the first frame instead of showing the spinner.
    val songs = remember { mutableStateOf(songListCache[req]) }
    // Local lists never start in the loading state. Only remote lists with nothing in the cache
    // do.
    val isLoading = remember { mutableStateOf(songListCache[req] == null && !req.isLocal) }
    // This effect is keyed on the Boolean rather than on the list, so it runs again only when
    // songs flips between null and non-null, not on every reload.
    LaunchedEffect(songs.value != null) {
        if (songs.value != null && isLoading.value) {
            // The loading flag stays on for one more second after songs first arrive.
            delay(1000)
            isLoading.value = false
        }
    }
    val error = remember { mutableStateOf<String?>(null) }
    val reloadTick = remember { mutableIntStateOf(0) }

    // Filter text (the filter field sits above the list)
    val searchQuery = remember { mutableStateOf("") }

    // Add-to-playlist dialog state — used for the header "+" and for
    // the bulk-select bar's Add-to-Playlist action.
    val showHeaderAdd = remember { mutableStateOf(false) }
    var showBatchAdd by remember { mutableStateOf(false) }

    // Spotify / Apple Music matching progress (done, total) of the running load
    val progress = remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Multi-select state
    val isSelecting = remember { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }

    // Load (or reload) the list the first time it opens OR when reloadTick bumps.
    // For local lists the load is also keyed on the observed playlists,
    // downloads, history and favorites, so the screen reloads whenever
    // any of them changes.
    val playlists by LocalLibraryStore.playlists.collectAsState()
    val downloadsList by DownloadManager.downloads.collectAsState()
    val historyList by PlayerController.history.collectAsState()
    val neteaseFavorites by FavoritesStore.neteaseFavoriteSongs.collectAsState()
    val qqFavorites by FavoritesStore.qqFavoriteSongs.collectAsState()
    val kugouFavorites by FavoritesStore.kugouFavoriteSongs.collectAsState()
    // Lists compare by content, so a change in any of these six flows gives a key unequal to the
    // last one and restarts the load effect. Remote lists use the constant Unit, so these flows
    // never trigger their reload.
    val localRevision = if (req.isLocal) {
        listOf(playlists, downloadsList, historyList, neteaseFavorites, qqFavorites, kugouFavorites)
    } else {
        Unit
    }
    // A retry only bumps reloadTick. Because req is unchanged, the same request loads again.
    LaunchedEffect(req, reloadTick.intValue, localRevision) {
        // The old error is cleared, but songs is left alone, so the current list stays on screen
        // while the reload runs.
        error.value = null
        runCatching { req.load { done, total -> spotifyImportProgressUpdate(done, total, progress) } }
            .onSuccess { loaded ->
                songs.value = loaded
                songListCache[req] = loaded
                // An empty remote result is shown as an error screen with a retry button. An empty
                // local list shows the blank placeholder instead.
                if (loaded.isEmpty() && !req.isLocal) error.value = "暂无歌曲"
            }
            .onFailure { e ->
                // A restarted or left effect is cancelled, not failed: the newer load owns the state.
                if (e is CancellationException) throw e
                error.value = e.message ?: "加载失败"
                // On failure, songs already on screen are kept. The list becomes empty only when
                // nothing was loaded yet, which ends the spinner and lets the error screen show.
                if (songs.value == null) songs.value = emptyList()
            }
        progress.value = null
    }

    // Search results
    val filtered = remember(songs.value, searchQuery.value) {
        val list = songs.value ?: emptyList()
        // Matching ignores case and checks name, artists and album. A blank query, including one
        // that is only spaces, returns the list unchanged.
        if (searchQuery.value.isBlank()) list else list.filter {
            it.name.contains(searchQuery.value, true) ||
            it.artists.contains(searchQuery.value, true) ||
            it.album.contains(searchQuery.value, true)
        }
    }

    // Only songs that match the current search count as selected. Keys hidden by the search stay
    // in selectedKeys, and so still count toward the "已选 N 首" number, but no bulk action applies
    // to them.
    val selectedSongs = filtered.filter { it.identityKey in selectedKeys.value }
    // This is false for an empty filtered list, so the toggle then offers 全选 rather than 取消全选.
    val allSelected = filtered.isNotEmpty() && filtered.all { it.identityKey in selectedKeys.value }

    val listState = rememberLazyListState()
    val (itemHeightPx, collapseFraction) = rememberCollapse(listState)

    // Auto-snap: once scrolling stops with the header partially collapsed,
    // ease the scroll to the nearer end state.
    LaunchedEffect(listState.isScrollInProgress) {
        // A fraction within 0.02 of either end is treated as already settled, so tiny leftover
        // offsets do not start another animation.
        if (!listState.isScrollInProgress &&
            listState.firstVisibleItemIndex == 0 &&
            collapseFraction.value > 0.02f && collapseFraction.value < 0.98f
        ) {
            // This snaps to the nearer end. For example, with a 600px range a fraction of 0.6
            // scrolls to an offset of 600 (collapsed), and 0.4 scrolls back to 0.
            val target = if (collapseFraction.value > 0.5f) itemHeightPx.value else 0f
            // The scroll is relative. For example, at an offset of 360 toward a target of 600, it
            // scrolls by 240.
            val delta = target - listState.firstVisibleItemScrollOffset
            listState.animateScrollBy(delta, Motion.smooth())
        }
    }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 24.dp),
            content = SongListContent(
                filtered, req.title, req, listState, progress, searchQuery, error,
                isSelecting, selectedKeys, reloadTick, isLoading, showHeaderAdd, songs,
            ),
        )

        // Top app bar — its background fades in as the user scrolls.
        // Renders in two modes:
        //  1) Normal: back + title + search + select-toggle + import/add
        //  2) Selecting: close + "已选 N 首" + 取消全选 / 全选
        Row(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerLow.copy(alpha = collapseFraction.value))
                .statusBarsPadding()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (isSelecting.value) {
                IconButton(onClick = { isSelecting.value = false; selectedKeys.value = emptySet() }) {
                    Icon(Icons.Default.Close, "退出选择")
                }
                Text(
                    "已选 ${selectedKeys.value.size} 首",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // 全选 replaces the selection with exactly the filtered songs, dropping any selected
                // keys hidden by the current search.
                TextButton(onClick = {
                    if (allSelected) selectedKeys.value = emptySet()
                    else selectedKeys.value = filtered.map { it.identityKey }.toSet()
                }) { Text(if (allSelected) "取消全选" else "全选") }
            } else {
                IconButton(onClick = { nav.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                }
                val textAlpha = ((collapseFraction.value - 0.5f) * 2f).coerceIn(0f, 1f)
                Text(
                    req.title,
                    modifier = Modifier
                        .weight(1f)
                        .graphicsLayer {
                            alpha = textAlpha
                            translationY = (1f - textAlpha) * 8.dp.toPx()
                        },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Entering select mode always starts with an empty selection.
                IconButton(
                    onClick = { isSelecting.value = true; selectedKeys.value = emptySet() },
                    enabled = !songs.value.isNullOrEmpty(),
                ) { Icon(Icons.Default.Checklist, "选择") }
                // For a remote list source the "+" button imports the whole
                // list into My Playlists; otherwise it opens the add-to-playlist
                // dialog for the filtered songs.
                val importKey = req.importKey
                // importKey holds the region first and the source id second.
                if (importKey != null) {
                    IconButton(
                        onClick = {
                            val src = songs.value ?: emptyList()
                            if (src.isNotEmpty()) {
                                val region = importKey.first
                                val sourceId = importKey.second
                                // Spotify / Apple Music imports are stored
                                // as not playable.
                                val needsProxy = region == "spotify" || region == "applemusic"
                                // The returned flag tells whether a new playlist was created or an
                                // existing one was updated, and picks the toast text.
                                val (pl, created) = LocalLibraryStore.importRemotePlaylist(
                                    region,
                                    sourceId,
                                    req.title,
                                    src,
                                    !needsProxy,
                                )
                                ToastCenter.show(
                                    if (created) "已加入我的歌单「${pl.name}」，${src.size} 首"
                                    else "已更新我的歌单「${pl.name}」，${src.size} 首"
                                )
                            }
                        },
                        enabled = !songs.value.isNullOrEmpty(),
                    ) { AddToMyPlaylistIcon() }
                } else {
                    IconButton(
                        onClick = { showHeaderAdd.value = true },
                        enabled = !songs.value.isNullOrEmpty(),
                    ) { Icon(Icons.Default.Add, "添加到歌单") }
                }
            }
        }

        // Multi-select bottom bar — overlaps the list so the already-selected
        // songs stay visible when the user wants to pick more.
        if (isSelecting.value) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    BarAction(Icons.Default.Favorite, "收藏到我的收藏", MaterialTheme.colorScheme.primary) {
                        // Every bar action does nothing while the selection is empty, so select
                        // mode stays open.
                        if (selectedSongs.isNotEmpty()) {
                            // Adds straight into the "love" collection; the
                            // returned count is how many were actually added.
                            val added = LocalLibraryStore
                                .addSongs(selectedSongs, LocalLibraryStore.LOVE_ID)
                            ToastCenter.show(
                                if (added > 0)
                                    "已收藏 $added 首到「我的收藏」"
                                else
                                    "这些歌已经在「我的收藏」里了"
                            )
                            // After the action, select mode is left and the selection is cleared.
                            isSelecting.value = false
                            selectedKeys.value = emptySet()
                        }
                    }
                    BarAction(Icons.AutoMirrored.Filled.PlaylistAdd, "加入歌单") {
                        // Select mode is left only when the dialog is dismissed.
                        if (selectedSongs.isNotEmpty()) showBatchAdd = true
                    }
                    // Songs in the downloads list are already downloaded, so the download action
                    // is hidden there.
                    if (req !is SongListRequest.Downloads) {
                        BarAction(Icons.Default.Download, "下载") {
                            if (selectedSongs.isNotEmpty()) {
                                DownloadManager.enqueueAll(selectedSongs)
                                isSelecting.value = false
                                selectedKeys.value = emptySet()
                            }
                        }
                    }
                    // Bulk removal is offered only for local playlists, because removal needs
                    // req.playlistId.
                    if (req is SongListRequest.Local) {
                        BarAction(Icons.Default.Delete, "移除") {
                            if (selectedSongs.isNotEmpty()) {
                                LocalLibraryStore.removeSongsFrom(req.playlistId, selectedSongs)
                                ToastCenter.show("已移除 ${selectedSongs.size} 首")
                                isSelecting.value = false
                                selectedKeys.value = emptySet()
                            }
                        }
                    }
                }
            }
        }
    }

    if (showHeaderAdd.value) {
        // The header "+" and 全部加入列表 add the songs that match the current filter, not the whole list.
        AddToPlaylistDialog(filtered, onDismiss = { showHeaderAdd.value = false })
    }
    if (showBatchAdd) {
        // Dismissing the bulk dialog also leaves select mode and clears the selection.
        AddToPlaylistDialog(selectedSongs, onDismiss = { showBatchAdd = false; isSelecting.value = false; selectedKeys.value = emptySet() })
    }
    // Back closes select mode first. Outside select mode this handler is disabled, so back
    // navigates as usual.
    BackHandler(enabled = isSelecting.value) {
        isSelecting.value = false; selectedKeys.value = emptySet()
    }
}

@Composable
private fun BarAction(
    icon: ImageVector,
    label: String,
    tint: Color? = null,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = tint ?: MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(3.dp))
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * This builds the per-row menu entries for each list kind. Favorites get an entry only for the QQ
 * source. Every other kind gets no entries.
 */
internal fun SongListRequest.removeAction(s: Song): List<Pair<String, () -> Unit>> = when (this) {
    is SongListRequest.Local ->
        listOf("从歌单移除" to { LocalLibraryStore.removeSong(playlistId, s) })
    is SongListRequest.Downloads ->
        listOf("删除下载" to { DownloadManager.remove(s) })
    is SongListRequest.History ->
        listOf("从记录移除" to { PlayerController.removeHistory(s) })
    is SongListRequest.Favorites -> when (source) {
        SongSource.QQ ->
            listOf("移除收藏" to { FavoritesStore.removeQQFavorite(s) })
        else -> emptyList()
    }
    else -> emptyList()
}

/**
 * Collapse progress of the header: 0 at the top, 1 once the header has scrolled by its height
 * minus 100dp. While item 0 is still the first visible item the pixel offset is used so the fade
 * follows the finger. Returns (collapse range in px, fraction).
 */
@Composable
private fun rememberCollapse(listState: LazyListState): Pair<State<Float>, State<Float>> {
    // 100.dp is converted using the current density. For example, at a density of 3 it becomes
    // 300px.
    val collapseThresholdPx = LocalDensity.current.run { 100.dp.toPx() }
    // This is the scroll distance over which the header collapses: the header's height minus
    // 100dp, never less than 1px. It is 0 while item 0 is not laid out. For example, a 900px
    // header at density 3 gives 900 − 300 = 600px.
    val itemHeightPx = remember(listState) {
        derivedStateOf {
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == 0 }
                ?.let { (it.size - collapseThresholdPx).coerceAtLeast(1f) } ?: 0f
        }
    }
    val collapseFraction = remember(listState) {
        derivedStateOf {
            val firstIdx = listState.firstVisibleItemIndex
            // Once the header has scrolled fully off screen, the bar stays fully collapsed no
            // matter how far the list scrolls.
            if (firstIdx > 0) 1f
            else {
                // The 0 guard avoids dividing by zero before the header has been measured.
                if (itemHeightPx.value <= 0f) 0f
                else (listState.firstVisibleItemScrollOffset / itemHeightPx.value).coerceIn(0f, 1f)
            }
        }
    }
    return itemHeightPx to collapseFraction
}

/** Toggles the row's selection while selecting, otherwise plays the shown list from row [i]. */
internal fun toggleSongSelection(
    key: String,
    shown: List<Song>,
    i: Int,
    selecting: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
) = SongRowClick(key, shown, i, selecting, selectedKeys).invoke()

/** Long press: enters selection mode with only this row selected. */
internal fun startSongSelection(
    key: String,
    selecting: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
) = SongRowLongClick(key, selecting, selectedKeys).invoke()

/**
 * The song list body: collapsing header, then loading rows, the error box, or the action row
 * (播放全部 / 随机播放 / 下载全部 / 全部加入列表), the filter field and the rows ([songs] is the
 * filtered list). [reveal] staggers the rows in while a fresh load lands; [showAddAll] opens the
 * add-to-playlist dialog of the screen.
 */
internal fun songListContent(
    songs: List<Song>,
    title: String,
    request: SongListRequest,
    listState: LazyListState,
    progress: State<Pair<Int, Int>?>,
    filter: MutableState<String>,
    error: MutableState<String?>,
    selecting: MutableState<Boolean>,
    selectedKeys: MutableState<Set<String>>,
    reload: MutableIntState,
    reveal: MutableState<Boolean>,
    showAddAll: MutableState<Boolean>,
    songsState: MutableState<List<Song>?>,
    scope: LazyListScope,
) = with(scope) {
    item(key = "header") { SongListHeader(title, request, songsState, songs.size, listState) }
    val loaded = songsState.value
    if (loaded == null) {
        item(key = "loading") { SongListLoadingRows(request) }
        return@with
    }
    if (error.value != null && songs.isEmpty()) {
        item(key = "error") { SongListErrorItem(error, reload) }
        return@with
    }
    // A reload of an imported list shows its matching progress above the cached songs.
    progress.value?.let { (done, total) ->
        item(key = "progress") {
            Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp)) {
                LinearProgressIndicator(progress = { if (total > 0) done.toFloat() / total else 0f }, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(4.dp))
                Text("正在 QQ / 网易云匹配歌曲 $done / $total", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    if (loaded.isNotEmpty()) {
        item(key = "actions") {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(onClick = { PlayerController.play(songs, 0) }, enabled = songs.isNotEmpty()) { PlayAllContent() }
                FilledTonalButton(onClick = { PlayerController.play(songs.shuffled(), 0) }, enabled = songs.isNotEmpty()) { ShuffleIcon() }
                // Songs in the downloads list are already downloaded.
                if (request !is SongListRequest.Downloads) {
                    FilledTonalButton(onClick = { DownloadManager.enqueueAll(songs) }, enabled = songs.isNotEmpty()) { DownloadAllIcon() }
                }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showAddAll.value = true }, enabled = songs.isNotEmpty()) { AddAllToListIcon() }
            }
        }
        item(key = "filter") { SongListFilterField(filter) }
    }
    if (songs.isEmpty()) {
        // An empty local list, or a filter with no matches.
        item(key = "empty") { SongsEmptyHint() }
    } else {
        val row = SongListItemContent(songs, reveal, songs, request, selecting, selectedKeys)
        // The index prefix keeps the keys unique even when the same song appears twice in the list.
        items(
            songs.size,
            key = SongListItemKey({ index, s -> "$index-${s.identityKey}" }, songs),
            contentType = SongListItemType(songs),
        ) { i ->
            Box(Modifier.padding(vertical = 4.dp, horizontal = 8.dp)) { row(this@items, i) }
        }
    }
}

/** Collapsing header: title, cover and count, each fading as the list scrolls. */
@Composable
private fun SongListHeader(
    title: String,
    req: SongListRequest,
    songsState: MutableState<List<Song>?>,
    count: Int,
    listState: LazyListState,
) {
    val (_, collapseFraction) = rememberCollapse(listState)
    val coverUrl = req.coverURL
        ?: songsState.value?.firstOrNull { it.coverURL != null }?.coverURL
    // Each region fades as the header collapses.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp)
            .padding(top = 72.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Row 1: title text fades
        val textAlpha = ((collapseFraction.value - 0.5f) * 2f).coerceIn(0f, 1f)
        // The title's alpha is 0 until the collapse fraction reaches 0.5, then rises
        // linearly to 1. For example, 0.75 gives 0.5. It slides up from 16dp below as
        // it appears.
        Text(
            title,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.graphicsLayer {
                alpha = textAlpha
                translationY = (1f - textAlpha) * 16.dp.toPx()
            },
        )
        // Row 2: cover art scales + fades
        val coverScale = (1f - collapseFraction.value * 3f).coerceAtLeast(0f)
        // The cover shrinks three times as fast as the collapse, reaching scale 0 at a
        // fraction of one third. Its alpha reaches 0 at a fraction of 0.5.
        Box(
            Modifier.fillMaxWidth().padding(top = 16.dp).graphicsLayer {
                scaleX = coverScale
                scaleY = coverScale
                alpha = (1f - collapseFraction.value * 2f).coerceAtLeast(0f)
            },
            contentAlignment = Alignment.Center,
        ) {
            LoadableCover(
                url = coverUrl,
                size = 180.dp,
                shape = RoundedCornerShape(28.dp),
            )
        }
        // Row 3: subtitle fades
        Text(
            "$count 首",
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp).graphicsLayer {
                alpha = (1f - collapseFraction.value * 2f).coerceAtLeast(0f)
            },
        )
    }
}
