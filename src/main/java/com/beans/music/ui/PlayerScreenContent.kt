/*
 * Draws the body of the full-screen player inside a BoxWithConstraints scope. From top to bottom
 * it shows a top bar, a two-page cover/lyrics pager with page dots, the title and artist text, a
 * seek bar with times, the transport controls and an optional row of secondary actions.
 * PlayerScreenContent keeps the values and state handles its caller passes in, and its invoke is
 * called with the surrounding box scope so it can read the available height. Dialogs and sheets
 * are not drawn here: buttons only set the caller's MutableState flags (sleep, queue, add-to-list,
 * version switch, rate), and the caller reads those flags. Playback commands go to
 * PlayerController, downloads go to DownloadManager, and favorites go through suspend calls
 * launched on the supplied scope.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.beans.music.core.ToastCenter
import com.beans.music.model.Artist
import com.beans.music.model.LyricLine
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.player.PlayerUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * song, progress, duration and liked are plain values fixed at construction, so a new instance is
 * needed to show a new position or like status. state, cover and lyrics are State handles, and
 * reading their value during composition makes that composition recompose when they change. A null
 * song shows the placeholder and hides every control below the top bar.
 */
internal class PlayerScreenContent(
    private val song: Song?,
    private val onClose: () -> Unit,
    private val state: State<PlayerUiState>,
    private val showSleep: MutableState<Boolean>,
    private val progress: Double,
    private val duration: Double,
    private val scope: CoroutineScope,
    private val cover: State<String>,
    private val lyrics: State<List<LyricLine>>,
    private val liked: Boolean,
    private val showQueue: MutableState<Boolean>,
    private val addDialog: MutableState<Boolean>,
    private val showSwitch: MutableState<Boolean>,
    private val nav: NavHostController,
    private val showRate: MutableState<Boolean>
) {
    /**
     * As an operator function it is called like a function on an instance, with the
     * BoxWithConstraints receiver passed in explicitly so maxHeight can be read.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Short screens hide the secondary action row
        val compact = boxScope.maxHeight < 560.dp
        // Children that use weight(1f) split the height left over after the fixed-size rows, so
        // the pager or placeholder grows and the controls stay at the bottom.
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            // The top bar puts the close and sleep-timer buttons at the ends with the title block
            // between them.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                GlassButton(Icons.Default.KeyboardArrowDown, "关闭", onClose)
                // With weight(1f), the title block takes all width between the two buttons, so its
                // centered texts sit in the middle of the bar.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("正在播放", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // The subtitle uses state's sourceLabel with a prefix when it is set.
                    // Otherwise it falls back to the song source's displayName, and it is blank
                    // when there is neither a label nor a song.
                    Text(
                        state.value.sourceLabel?.let { "来自 $it" } ?: song?.source?.displayName ?: "",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 11.sp,
                        maxLines = 1
                    )
                }
                Box(
                    contentAlignment = Alignment.Center
                ) {
                    // The last argument switches the icon to the theme's primary color while
                    // sleepTimerRemaining is above zero, matching the countdown text below.
                    GlassButton(
                        Icons.Default.Bedtime,
                        "睡眠定时",
                        { showSleep.value = true },
                        if (state.value.sleepTimerRemaining > 0) MaterialTheme.colorScheme.primary else Color.White
                    )
                }
            }
            // The countdown line is shown only while the timer is positive, and it is aligned to
            // the end of the Column under the sleep button.
            if (state.value.sleepTimerRemaining > 0) {
                Text(
                    formatTime(state.value.sleepTimerRemaining) + " 后暂停",
                    modifier = Modifier.align(Alignment.End).padding(end = 16.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp
                )
            }
            // Without a song, the weighted box takes the space the pager would use, so the top bar
            // stays at the top and no playback controls are composed.
            if (song == null) {
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("暂无播放", color = Color.White.copy(alpha = 0.7f))
                }
            } else {
                // The pager is created only when a song exists, with a fixed two pages: page 0 is
                // the cover with a lyric preview and page 1 is the lyrics. Tapping the preview
                // animates to the lyrics.
                val pagerState = rememberPagerState(pageCount = { 2 })
                // A fresh PagerPageContent is built for each page and invoked with the PagerScope
                // and page index. It gets pagerState so the cover page can scroll to the lyrics
                // page.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(1f).fillMaxWidth()
                ) { page ->
                    PagerPageContent(progress, duration, scope, pagerState, state, cover, lyrics)(this, page)
                }
                // In the page indicator, the current page's dot widens and brightens. For example,
                // on page 1 the first dot is 6x6 dp at 0.35 alpha and the second is 14x6 dp at 0.9
                // alpha.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The range 0..<2 must match the pageCount of 2 given to rememberPagerState,
                    // and changing one needs the other changed too.
                    for (i in 0..<2) {
                        Box(
                            modifier = Modifier.padding(3.dp)
                                .size(width = if (pagerState.currentPage == i) 14.dp else 6.dp, height = 6.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = if (pagerState.currentPage == i) 0.9f else 0.35f))
                        )
                    }
                }
                Column(
                    modifier = Modifier.padding(horizontal = 24.dp)
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(
                            modifier = Modifier.weight(1f)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f, fill = false) lets a long title shrink and ellipsize
                                // without stretching a short one, so the VIP badge sits right
                                // after the text instead of at the far edge.
                                Text(
                                    song.name,
                                    modifier = Modifier.weight(1f, fill = false),
                                    color = Color.White,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                if (song.isVIP) {
                                    Spacer(Modifier.width(6.dp))
                                    VipBadge()
                                }
                            }
                            // Only non-empty parts are joined. Artists "A" with album "B" gives "A
                            // · B", an empty album gives "A", and both empty gives a blank line.
                            Text(
                                listOf(song.artists, song.album).filter { it.isNotEmpty() }.joinToString(" · "),
                                color = Color.White.copy(alpha = 0.65f),
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // toggleFavorite is launched on the caller's scope. Because liked is a
                        // constructor value, the heart changes only when the caller passes a new
                        // liked value.
                        LikeButton(liked, { scope.launch { song.toggleFavorite() } }, 28.dp, Color.White)
                    }
                    Spacer(Modifier.height(8.dp))
                    var seekTarget by remember { mutableStateOf<Float?>(null) }
                    // The fraction is clamped to 0..1, and a zero or negative duration yields 0
                    // rather than dividing by it. For example, 90 of 240 gives 0.375, and a
                    // progress of 250 past a 240 duration gives 1.
                    val fraction = if (duration > 0) (progress / duration).toFloat().coerceIn(0f, 1f) else 0f
                    // SeekBar reports a fraction, which is turned back into a position in the same
                    // unit as duration: 0.5 of 240 seeks to 120.
                    SeekBar(fraction, { f -> PlayerController.seekTo(f * duration) })
                    Row {
                        Text(formatTime(progress), color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                        Spacer(Modifier.weight(1f))
                        Text(formatTime(duration), color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The toast reads PlayerController.state directly after togglePlayMode
                        // returns, not the state snapshot this composition holds, so it names the
                        // mode as it stands after the toggle.
                        IconButton(
                            onClick = {
                                PlayerController.togglePlayMode()
                                ToastCenter.show(PlayerController.state.value.playMode.displayName)
                            }
                        ) {
                            Icon(state.value.playMode.icon, state.value.playMode.displayName, tint = Color.White)
                        }
                        IconButton(
                            onClick = { PlayerController.previous() },
                            modifier = Modifier.size(56.dp)
                        ) {
                            Icon(Icons.Default.SkipPrevious, "上一首", tint = Color.White)
                        }
                        // The gold branding swaps the white disc for a gradient, raises the shadow
                        // from 12 dp to 18 dp with a gold glow, and tints the icon with OnGold
                        // instead of black.
                        val goldBrand = isGoldBrand()
                        val ctrlTint = if (goldBrand) OnGold else Color.Black
                        Box(
                            modifier = Modifier.size(74.dp)
                                .shadow(
                                    if (goldBrand) 18.dp else 12.dp,
                                    CircleShape,
                                    ambientColor = if (goldBrand) GoldLight else Color.Black,
                                    spotColor = if (goldBrand) GoldLight else Color.Black
                                )
                                .clip(CircleShape)
                                .then(
                                    if (goldBrand) Modifier.background(Brush.linearGradient(GoldStops))
                                    else Modifier.background(Color.White)
                                )
                                .clickable {
                                    // After a load failure, the same big button retries the
                                    // current song instead of toggling play and pause.
                                    if (state.value.loadFailed) PlayerController.retryCurrent() else PlayerController.togglePlayPause()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Order matters here. loadFailed is checked first, so a failed load
                            // shows the retry icon even while buffering. The spinner appears only
                            // when buffering and playing together, and buffering while paused
                            // still shows the play icon.
                            when {
                                state.value.loadFailed -> {
                                    Icon(
                                        Icons.Default.Refresh,
                                        "重试",
                                        modifier = Modifier.size(36.dp),
                                        tint = ctrlTint
                                    )
                                }
                                state.value.isBuffering && state.value.isPlaying -> {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(30.dp),
                                        color = ctrlTint,
                                        strokeWidth = 3.dp
                                    )
                                }
                                else -> {
                                    Icon(
                                        modifier = Modifier.size(42.dp),
                                        imageVector = if (state.value.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                        tint = ctrlTint,
                                        contentDescription = "播放/暂停"
                                    )
                                }
                            }
                        }
                        IconButton(
                            onClick = { PlayerController.next() },
                            modifier = Modifier.size(56.dp)
                        ) {
                            Icon(Icons.Default.SkipNext, "下一首", tint = Color.White)
                        }
                        IconButton(
                            onClick = { showQueue.value = true }
                        ) {
                            Icon(Icons.AutoMirrored.Filled.QueueMusic, "播放队列", tint = Color.White)
                        }
                    }
                    // There are three layouts. A compact height shows no action row, gold branding
                    // shows round actions with an overflow menu, and any other case shows the
                    // labeled row.
                    if (!compact && isGoldBrand()) {
                        // Downloads are collected only inside this branch. The song counts as
                        // downloaded when any entry has the same identityKey.
                        val downloads by DownloadManager.downloads.collectAsState()
                        val isDownloaded = downloads.any { it.identityKey == song.identityKey }
                        var menuOpen by remember { mutableStateOf(false) }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            RoundAction(
                                if (liked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                "收藏",
                                liked,
                                { scope.launch { song.toggleFavorite() } }
                            )
                            // An already-downloaded song only shows a toast pointing to the
                            // library, so the action cannot enqueue the same song twice.
                            RoundAction(
                                if (isDownloaded) Icons.Default.DownloadDone else Icons.Default.Download,
                                if (isDownloaded) "已下载" else "下载",
                                isDownloaded,
                                {
                                    if (isDownloaded) {
                                        ToastCenter.show("已经下载过了，在「音乐库 → 已下载」")
                                    } else {
                                        DownloadManager.enqueue(song)
                                    }
                                }
                            )
                            RoundAction(Icons.AutoMirrored.Filled.PlaylistAdd, "加入列表", onClick = { addDialog.value = true })
                            RoundAction(Icons.Default.SwapHoriz, "换版本", onClick = { showSwitch.value = true })
                            Box {
                                RoundAction(Icons.Default.MoreHoriz, "更多", onClick = { menuOpen = true })
                                // Whether the menu is open is held in local remembered state, and
                                // each item closes the menu before it acts.
                                DropdownMenu(
                                    expanded = menuOpen,
                                    onDismissRequest = { menuOpen = false }
                                ) {
                                    // The label compares the rate to exactly 1.0f and shows the
                                    // generic speed text at that value. Any other rate is printed
                                    // with an x, for example 1.5 becomes "1.5x".
                                    DropdownMenuItem(
                                        text = { Text(if (state.value.rate == 1.0f) "倍速" else "${state.value.rate}x") },
                                        onClick = {
                                            menuOpen = false
                                            showRate.value = true
                                        }
                                    )
                                    // The artist page uses the song's own source only when it has
                                    // an official API, and otherwise uses NETEASE. The name is the
                                    // first part of artists split on " / " or "、", so "A / B"
                                    // gives "A" and a name with no separator is used whole. split
                                    // always returns at least one element, so first() has
                                    // something to take.
                                    DropdownMenuItem(
                                        text = { Text("歌手") },
                                        onClick = {
                                            menuOpen = false
                                            val src = if (song.source.hasOfficialApi) song.source else SongSource.NETEASE
                                            val artist = Artist("", song.artists.split(" / ", "、").first(), null, src)
                                            nav.openSongs(SongListRequest.ArtistDetail(artist))
                                        }
                                    )
                                }
                            }
                        }
                    } else if (!compact) {
                        // Without gold branding the same actions are shown as labeled buttons,
                        // with speed and artist in the row itself instead of a menu.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            LabeledAction(Icons.AutoMirrored.Filled.PlaylistAdd, "加入列表", { addDialog.value = true })
                            LabeledAction(Icons.Default.SwapHoriz, "换版本", { showSwitch.value = true })
                            // Unlike the gold layout, this download button enqueues the song
                            // without checking whether it is already downloaded.
                            LabeledAction(Icons.Default.Download, "下载", { DownloadManager.enqueue(song) })
                            LabeledAction(
                                Icons.Default.Speed,
                                if (state.value.rate == 1.0f) "倍速" else "${state.value.rate}x",
                                { showRate.value = true }
                            )
                            // This repeats the artist lookup from the overflow menu, so the source
                            // choice and name splitting must be kept the same in both places.
                            LabeledAction(Icons.Default.Person, "歌手") {
                                val src = if (song.source.hasOfficialApi) song.source else SongSource.NETEASE
                                val artist = Artist("", song.artists.split(" / ", "、").first(), null, src)
                                nav.openSongs(SongListRequest.ArtistDetail(artist))
                            }
                        }
                    }
                }
            }
        }
    }
}
