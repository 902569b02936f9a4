/*
 * Draws the Discover list header inside one lazy item: a platform picker, a refresh button and,
 * depending on the chosen platform, either that platform's own home or the recommendation cards.
 * The class only holds shared state objects passed in from outside. Invoking it reads those
 * objects to pick the layout, and the picker and refresh callbacks write back into them. The
 * platform is held in two Boolean flags plus the song source, and the picker sets at most one flag
 * at a time.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.beans.music.core.Prefs
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController

import java.util.Calendar

internal class DiscoverHeaderItem(
    private val spotify: MutableState<Boolean>,
    private val appleMusic: MutableState<Boolean>,
    private val nav: NavHostController,
    private val data: DiscoverData?,
    private val source: MutableState<SongSource>,
    private val ranksExpanded: MutableState<Boolean>,
    private val reload: MutableIntState,
    private val revealing: MutableState<Boolean>
) {
    @Composable
    public operator fun LazyItemScope.invoke() {
        // 平台下标：0 QQ音乐，1 网易云，2 Spotify，3 Apple Music，4 B站
        val platformIndex = if (spotify.value) 2 else if (appleMusic.value) 3 else if (source.value == SongSource.QQ) 0 else if (source.value == SongSource.BILIBILI) 4 else 1;
        // The keys are the state holders, not their values, so the same lambda survives value
        // changes. It reads and writes the states only when a platform is picked.
        val onPlatformSelected = remember<(Int) -> Unit>(spotify, appleMusic) {
            { i: Int ->
                spotify.value = i == 2;
                appleMusic.value = i == 3;
                // Indexes 2 and 3 leave source untouched, so the last song source is kept behind
                // the flags. For example, picking 2 sets spotify true and appleMusic false and
                // leaves source as it was.
                when (i) {
                    0 -> { source.value = SongSource.QQ }
                    1 -> { source.value = SongSource.NETEASE }
                    4 -> { source.value = SongSource.BILIBILI }
                }
                ranksExpanded.value = false;
                // The stored key follows the same priority as platformIndex. Picking 3 stores
                // "applemusic", while picking 0 stores the raw value of the QQ source.
                val chosen = if (spotify.value) "spotify" else if (appleMusic.value) "applemusic" else source.value.raw;
                HomePlatformChoice.chosen = chosen;
                Prefs.putString("beans.discover.platform", chosen);
            }
        };
        val isGoldBrand = isGoldBrand();
        // Both layouts pass the same index and callback to their picker, so selection behaves the
        // same in each. Only the header widgets, labels and spacing differ.
        if (isGoldBrand) {
            Row(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Tuoz1Wordmark();
                    Text(greeting() + "\uff0c\u4eca\u5929\u60f3\u542c\u70b9\u4ec0\u4e48", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium);
                };
                PlatformMenuButton(listOf("QQ音乐", "网易云", "Spotify", "Apple Music", "B站"), platformIndex, onPlatformSelected);
                Spacer(modifier = Modifier.width(8.dp));
                // Each press adds one to the shared counter, so 3 becomes 4. The new value is what
                // the Spotify and Apple Music homes receive below.
                val onRefresh = remember<() -> Unit> {
                    { reload.intValue = reload.intValue + 1 }
                };
                CircleAction(Icons.Default.Refresh, "\u5237\u65b0", onRefresh);
            };
            Spacer(modifier = Modifier.height(16.dp));
        } else {
            PageHeader(greeting(), "\u53d1\u73b0\u597d\u97f3\u4e50") {
                CircleAction(Icons.Default.Refresh, "\u5237\u65b0", { reload.intValue = reload.intValue + 1 });
            };
            Spacer(modifier = Modifier.height(8.dp));
            PillSwitcher(listOf("QQ音乐", "网易云", "Spotify", "Apple", "B站"), platformIndex, onPlatformSelected, Modifier.padding(horizontal = 16.dp), {});
            Spacer(modifier = Modifier.height(14.dp));
        };
        // Spotify 与 Apple Music 使用各自的首页
        if (spotify.value) {
            SpotifyHome(nav, reload.intValue);
            return
        };
        if (appleMusic.value) {
            AppleMusicHome(nav, reload.intValue);
            return
        };
        // B站 不显示下方的推荐卡片
        if (source.value == SongSource.BILIBILI) {
            return
        };
        if (isGoldBrand) {
            // ── 金色 Hero：推荐歌单 ──
            if (data != null && data.songs.isNotEmpty()) {
                val playerState = PlayerController.state.collectAsState();
                val subtitle = "" + data.songs.size + " 首 · 根据你的口味每天更新";
                val coverURL = data.songs.first().coverURL;
                // This is true only while playback is running and the current song's identityKey
                // matches one of these songs. A paused match, or no current song, gives false.
                val isPlayingHere = playerState.value.isPlaying && data.songs.any { s -> s.identityKey == playerState.value.currentSong?.identityKey }
                val onOpenAll = remember<() -> Unit>(nav, data) { { nav.openSongs(SongListRequest.Static(data.songsTitle, data.songs)) } };
                // Playback starts from index 0 of the whole recommended list.
                val onPlay = remember<() -> Unit>(data) { { PlayerController.play(data.songs, 0) } };
                GoldHeroCard(data.songsTitle, subtitle, coverURL, isPlayingHere, onOpenAll, onPlay, Modifier.padding(horizontal = 16.dp).then(revealModifier(revealing, source, 0)));
                Spacer(modifier = Modifier.height(14.dp));
            }
        }
        // 每日推荐 + 私人 FM（非 QQ）/ 排行榜（QQ）双卡
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // This is the current day of the month as text, so the 7th shows "7".
            val dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH).toString();
            val colors = if (isGoldBrand) { listOf<Color>(Color(0xFFC99A3C), Color(0xFF7A5512)) } else { listOf<Color>(Color(0xFFFF6B6B), Color(0xFFF2384A)) };
            // The lambda reads source.value when tapped rather than when remembered, so nav is the
            // only key it needs.
            val onDaily = remember<() -> Unit>(nav) { { nav.openSongs(SongListRequest.Daily(source.value)) } };
            QuickCard("\u6bcf\u65e5\u63a8\u8350", "\u6839\u636e\u4f60\u7684\u53e3\u5473\u66f4\u65b0", colors, Modifier.weight(1f), dayOfMonth, null, onDaily);
            // A non-QQ source gets the FM card. QQ gets its first rank only when data exists and
            // has ranks; otherwise the daily card is the row's only weighted child and takes the
            // full width.
            if (source.value != SongSource.QQ) {
                val fmColors = if (isGoldBrand) { listOf<Color>(Color(0xFF3A3340), Color(0xFF1C1820)) } else { listOf<Color>(Color(0xFF7F5AF0), Color(0xFF4C3BCF)) };
                val onFm = remember<() -> Unit>(nav) { { nav.openSongs(SongListRequest.PersonalFM(source.value)) } };
                QuickCard("\u79c1\u4eba FM", "\u4e00\u76f4\u64ad\u653e\u597d\u6b4c", fmColors, Modifier.weight(1f), null, Icons.Default.Radio, onFm);
            } else if (data != null) {
                val ranks = data.ranks;
                if (ranks.isNotEmpty()) {
                    val topRank = ranks.first();
                    val rankColors = if (isGoldBrand) { listOf<Color>(Color(0xFF3A3340), Color(0xFF1C1820)) } else { listOf<Color>(Color(0xFF2EC4B6), Color(0xFF13A57B)) };
                    val onRank = remember<() -> Unit>(nav, topRank) { { nav.openSongs(topRank.request) } };
                    QuickCard(topRank.title, "\u70ED\u95E8\u699C\u5355", rankColors, Modifier.weight(1f), null, Icons.Default.CalendarToday, onRank);
                }
            }
        }
    }
}
