/*
 * Builds the discover page. DiscoverScreen picks a platform from the saved choice and login state
 * and shows that platform's disk-cached page at once. It then runs loadDiscover, which launches
 * the platform's loading steps in parallel. Each step writes its result through updateDiscover
 * into one shared accumulator under a lock and hands a merged snapshot to the screen. When every
 * step has finished, the merged result replaces the page and is saved to the disk cache; if
 * nothing loaded and nothing is on screen, an error is shown instead.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── 发现页：平台切换、推荐卡片、歌单、排行榜、推荐歌曲 ─────────────────────────

/**
 * 分步模块共用的写回：把一步的结果写进累积数据 [acc]，再把合并后的数据（[DiscoverData.merged]）
 * 交给页面，所以每一步完成就能先显示出来。
 */
fun updateDiscover(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
    f: (DiscoverData) -> DiscoverData,
) {
    // The steps run side by side; the lock keeps one step's write from dropping another's.
    val next = synchronized(acc) { f(acc.element).also { acc.element = it } }
    // Called after the lock is released, so the page callback never holds up another step's write.
    // It receives the merged form of the snapshot this step just stored.
    onPartial(next.merged())
}

/** 按平台并行跑分步模块，全部完成才返回。 */
private suspend fun loadDiscover(
    source: SongSource,
    neteaseLoggedIn: Boolean,
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) = coroutineScope {
    // Each entry is one independent loader. All of them get the same accumulator and callback, so
    // their results land in one DiscoverData.
    val steps: List<suspend () -> Unit> = when (source) {
        SongSource.QQ -> listOf(
            { qqDailyForYou(acc, onPartial) },
            { qqTopListsCards(acc, onPartial) },
            { loadHotPlaylistsPartial(acc, onPartial) },
        )
        SongSource.NETEASE -> listOf(
            { loadDiscoverSongs(neteaseLoggedIn, acc, onPartial) },
            { netEaseTopListsCards(acc, onPartial) },
            { recommendedPlaylists(neteaseLoggedIn, acc, onPartial) },
        )
        // Bilibili has a single ranking step. Any source not matched above, Kugou included, falls
        // to the else branch below.
        SongSource.BILIBILI -> listOf({ bilibiliMusicRanking(acc, onPartial) })
        // 酷狗：每日推荐、排行榜、推荐歌单
        else -> listOf(
            { loadEverydayRecommendPartial(acc, onPartial) },
            { loadTopListsPartial(acc, onPartial) },
            { loadDiscoverPlaylists(acc, onPartial) },
        )
    }
    // Every step is a child of coroutineScope. loadDiscover therefore returns only after the last
    // one finishes, and cancelling the caller cancels all of them.
    steps.forEach { step -> launch { step() } }
}

/** 按当前时刻问好。 */
fun greeting(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 5..10 -> "早上好"
    in 11..12 -> "中午好"
    in 13..17 -> "下午好"
    in 18..22 -> "晚上好"
    else -> "夜深了"
}

/** 推荐歌曲一行的点击：从这首开始播放整份推荐。 */
fun SongClick(song: Song, data: DiscoverData): () -> Unit = { PlayerController.playSong(song, data.songs) }

/**
 * 新数据刚显示时（[revealing] 为 true）按 [index] 错开淡入，换平台（[src] 变化）时重播；
 * 其余时候（包括减少动效）原样显示。
 */
fun revealModifier(revealing: MutableState<*>, src: MutableState<*>, index: Int): Modifier = Modifier.composed {
    // composed gives each list item its own remember and effect. When revealing holds anything
    // other than true, or reduced motion is on, the item gets a plain Modifier and appears at
    // once.
    if (revealing.value != true || Motion.reduced) return@composed Modifier
    val key = src.value
    // Keyed on the platform, so switching source discards the finished animation and starts again
    // from 0, which is fully transparent.
    val progress = remember(key) { Animatable(0f) }
    // revealItem gets this item's index and its Animatable. Both are keyed the same way, so they
    // restart together.
    LaunchedEffect(key) { revealItem(index, progress) }
    // In car mode the item only fades and does not slide. Otherwise it starts 12dp lower, which is
    // 24px on a density-2 screen.
    val offsetPx = if (!Motion.car) with(LocalDensity.current) { 12.dp.toPx() } else 0f
    Modifier.graphicsLayer {
        alpha = progress.value
        // Example: at progress 0.5 the item is half transparent and 0.5 × 24px = 12px below its
        // resting place.
        translationY = (1f - progress.value) * offsetPx
    }
}

/** 渐变快捷卡片：标题、说明，右上角是角标文字（如日期）或图标。 */
@Composable
fun QuickCard(
    title: String,
    subtitle: String,
    colors: List<Color>,
    modifier: Modifier = Modifier,
    badge: String? = null,
    icon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // Modifiers apply in order. Clipping before the background rounds the gradient, and padding
    // after clickable keeps the 14dp inset inside the touch area.
    Box(
        modifier
            .height(96.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(colors))
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Column(Modifier.align(Alignment.BottomStart)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A badge wins over an icon. With both null, the top-right corner stays empty.
        if (badge != null) {
            Text(badge, Modifier.align(Alignment.TopEnd), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        } else if (icon != null) {
            Icon(icon, null, Modifier.align(Alignment.TopEnd).size(26.dp), tint = Color.White)
        }
    }
}

/**
 * Hosts the discover list. Platform, reload counter, reveal flag and data live in remembered state
 * here, and the header item receives that state along with the navigator.
 */
@Composable
fun DiscoverScreen(nav: NavHostController) {
    val qqLoggedIn by QQMusicAuth.isLoggedIn.collectAsState()
    val neteaseLoggedIn by NetEaseAuth.isLoggedIn.collectAsState()
    // "spotify" / "applemusic" 走各自的首页，其余是 SongSource.raw
    val initial = remember { HomePlatformChoice.initial(qqLoggedIn, neteaseLoggedIn) }
    val spotify = remember { mutableStateOf(initial == "spotify") }
    val appleMusic = remember { mutableStateOf(initial == "applemusic") }
    // An initial choice that matches no SongSource.raw, such as "spotify", leaves source at QQ.
    val source = remember { mutableStateOf(SongSource.entries.firstOrNull { it.raw == initial } ?: SongSource.QQ) }
    val ranksExpanded = remember { mutableStateOf(false) }
    // Incrementing this counter, as the error box does, restarts the load effect below without
    // changing any other key.
    val reload = remember { mutableIntStateOf(0) }
    val revealing = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<DiscoverData?>(null) }
    // 当前显示的数据属于哪个平台；换平台时先从磁盘缓存秒开
    val shownFor = remember { mutableStateOf<SongSource?>(null) }

    // Restarts whenever the platform, a login flag or the reload counter changes. Restarting
    // cancels the running load and all of its parallel steps.
    LaunchedEffect(source.value, spotify.value, appleMusic.value, reload.intValue, qqLoggedIn, neteaseLoggedIn) {
        // Spotify and Apple Music have their own home inside the header item, so nothing is loaded
        // here for them.
        if (spotify.value || appleMusic.value) return@LaunchedEffect
        val src = source.value
        // The cache is read only when the platform differs from the one on screen. A reload or a
        // login change on the same platform keeps the current page in place.
        if (shownFor.value != src) {
            // If this yields null, data stays null and the steps below paint the page as they
            // arrive.
            data.value = withContext(Dispatchers.IO) { DiscoverDiskCache.load(src) }
            shownFor.value = src
        }
        // With a page already on screen (cache or an earlier load) the steps fill the accumulator
        // quietly and the page is swapped once at the end; otherwise each step shows as it lands.
        val painted = data.value != null
        val acc = Ref.ObjectRef<DiscoverData>().apply { element = DiscoverData() }
        loadDiscover(src, neteaseLoggedIn, acc, onPartial = { d ->
            if (!painted) {
                // The reveal animation is switched on only for the first snapshot that lands on an
                // empty page.
                if (data.value == null) revealing.value = true
                data.value = d
            }
        })
        // Read after loadDiscover has returned, so every step's write is included.
        val fresh = acc.element.merged()
        if (fresh.songs.isEmpty() && fresh.ranks.isEmpty() && fresh.playlists.isEmpty()) {
            // 全部失败：已有内容就留着，没有内容才显示错误
            val shown = data.value
            if (shown == null || (shown.songs.isEmpty() && shown.ranks.isEmpty() && shown.playlists.isEmpty())) {
                data.value = fresh.copy(error = "加载失败，请检查网络后重试")
            }
        } else {
            // Fresh results replace the page even when it was already painted, and they are saved
            // for the next instant open of this platform.
            data.value = fresh
            withContext(Dispatchers.IO) { DiscoverDiskCache.save(src, fresh) }
        }
        // revealing stays true for 900ms after the load; items composed after that, for example by
        // scrolling, render without the fade.
        delay(900)
        revealing.value = false
    }

    val d = data.value
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The header is the first item for every platform, and its fixed key gives it a stable
        // identity as the items below change.
        item(key = "header") {
            with(DiscoverHeaderItem(spotify, appleMusic, nav, d, source, ranksExpanded, reload, revealing)) { invoke() }
        }
        // Spotify / Apple Music 的内容都在头部条目里
        if (spotify.value || appleMusic.value) return@LazyColumn
        // With no data yet, not even from the cache, only the skeleton is shown.
        if (d == null) {
            item { SkeletonDiscover() }
            return@LazyColumn
        }
        // The error box appears only when nothing at all is available; partial data that carries
        // an error is still shown.
        if (d.error != null && d.songs.isEmpty() && d.ranks.isEmpty() && d.playlists.isEmpty()) {
            item { ErrorBox(d.error) { reload.intValue += 1 } }
            return@LazyColumn
        }
        if (d.playlists.isNotEmpty()) {
            item(key = "playlists") {
                GroupTitle("推荐歌单")
                // Each playlist becomes a RankCard whose request opens that remote playlist.
                CoverCardRow(d.playlists.map { RankCard(it.name, it.creatorName, it.coverURL, SongListRequest.RemotePlaylist(it)) }, nav)
            }
        }
        if (d.ranks.isNotEmpty()) {
            item(key = "ranks") {
                GroupTitle("排行榜")
                GroupCard { with(DiscoverRanksContent(d, ranksExpanded, nav)) { Content() } }
            }
        }
        if (d.songs.isNotEmpty()) {
            item(key = "songsTitle") { GroupTitle(d.songsTitle, "${d.songs.size} 首") }
            val row = DiscoverSongItem(d.songs, revealing, source, d)
            // The index prefix keeps keys unique even when two songs share an identityKey, since
            // LazyColumn rejects duplicate keys.
            items(d.songs.size, key = { i -> "$i-${d.songs[i].identityKey}" }) { i ->
                Box(Modifier.padding(horizontal = 8.dp)) { row(this@items, i) }
            }
        }
    }
}

/** 横向滑动的封面卡片（歌单、精选），点开卡片的歌曲列表。 */
@Composable
internal fun CoverCardRow(cards: List<RankCard>, nav: NavHostController) {
    // Each card is 128dp wide, the same as its cover, so the title wraps to the cover's width.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        itemsIndexed(cards) { _, card ->
            Column(
                Modifier
                    .width(128.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { nav.openSongs(card.request) },
            ) {
                Cover(card.coverURL, 128.dp, 12.dp)
                Spacer(Modifier.height(6.dp))
                Text(card.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // An empty subtitle is left out, so the card ends right after the title.
                if (card.subtitle.isNotEmpty()) {
                    Text(card.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
