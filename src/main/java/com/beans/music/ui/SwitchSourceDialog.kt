/*
 * Searches other platforms for the same song and lets the user swap in a chosen version. When the
 * dialog opens, a keyed effect builds a keyword from the name and first artist and runs
 * MultiSearch.searchEach. It reorders each platform's hits with rank, then stores the map together
 * with a default tab, and the UI shows a spinner until that map exists. Clicking a platform chip
 * changes the tab state. Clicking a result calls apply, which updates the library, updates the
 * queue or queues the song next, and shows a toast; after that the dialog is dismissed.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beans.music.api.MultiSearch
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import kotlin.math.abs

/** 去其它平台搜同一首歌，切换到选中的版本。 */
@Composable
fun SwitchSourceDialog(song: Song, onDismiss: () -> Unit) {
    // Null means the search has not finished yet, and the text slot shows its spinner on exactly
    // this condition.
    val result = remember { mutableStateOf<Map<SongSource, List<Song>>?>(null) }
    // Stays null when every platform came back empty, which makes the list area fall through to
    // the empty message.
    val tab = remember { mutableStateOf<SongSource?>(null) }
    // Keyed on identityKey, so the search reruns only if the same dialog instance is shown for a
    // different song.
    LaunchedEffect(song.identityKey) {
        // Only the first artist is used, split on '、', '/' or ','. For example, name "Sunny" with
        // artists "A/B" gives the keyword "Sunny A". With blank artists, the outer trim drops the
        // trailing space.
        val kw = (song.name + " " + song.artists.split('、', '/', ',').firstOrNull().orEmpty().trim()).trim()
        // Results come back grouped by SongSource; result is assigned only after ranking, so
        // unranked lists are never shown.
        val raw = MultiSearch.searchEach(kw, 20)
        // 各平台内也按「名称相似」重排：与原歌最像的版本排在最前
        val sorted = raw.mapValues { rank(song, it.value) }
        result.value = sorted
        // 默认选中第一个有结果的【其它】平台；其它平台都没有结果时，退回第一个有结果的平台
        tab.value = MultiSearch.songSources.firstOrNull { it != song.source && !raw[it].isNullOrEmpty() }
            ?: MultiSearch.songSources.firstOrNull { !raw[it].isNullOrEmpty() }
    }

    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("")
                Text("${song.name} - ${song.artists}", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        },
        text = {
            val map = result.value
            Column {
                // Once the map is non-null, the chips render even if every list is empty, each
                // showing a count of 0.
                if (map == null) {
                    Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    // 平台标签（横向滚动）
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Chips follow the order of MultiSearch.songSources, not the map's order,
                        // so a platform absent from the map still appears with a count of 0.
                        for (src in MultiSearch.songSources) {
                            val selected = src == tab.value
                            // The count also gates clicking, so the tab can only be moved to
                            // platforms that have hits.
                            val cnt = map[src]?.size ?: 0
                            Row(
                                Modifier.clip(CircleShape)
                                    .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh)
                                    .clickable(enabled = cnt > 0) { tab.value = src }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                SourceBadge(src, 14.dp)
                                Spacer(Modifier.width(5.dp))
                                // For the colour, the selected state wins over the dimmed
                                // zero-count state.
                                Text(
                                    "${src.displayName} $cnt",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (selected) Color.White else if (cnt == 0) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f) else MaterialTheme.colorScheme.onSurface,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    // A null tab and a missing map entry both give an empty list.
                    val list = tab.value?.let { map[it] } ?: emptyList()
                    if (list.isEmpty()) {
                        Text("没有找到其他版本", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        LazyColumn(Modifier.heightIn(max = 360.dp)) {
                            // LazyColumn requires unique keys, so each platform's list must not
                            // repeat an identityKey.
                            items(list, key = { it.identityKey }) { c ->
                                val isCurrent = c.identityKey == song.identityKey
                                Row(
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                        .clickable(enabled = !isCurrent) { apply(song, c); onDismiss() }
                                        .padding(horizontal = 6.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) gives the text column the remaining width, so the
                                    // trailing text after the spacer keeps its room.
                                    Column(Modifier.weight(1f)) {
                                        Text(c.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                            fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal)
                                        Text(listOf(c.artists, c.album).filter { it.isNotBlank() }.joinToString(""), maxLines = 1,
                                            overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    Text(if (isCurrent) "" else c.formattedDuration,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { } },
    )
}

/**
 * 低分 = 更像原歌的那一版。以【名称相似】为主：与原歌名一致的排最前，
 * 名称互为前缀的其次；歌手匹配 / 时长相近再往前。
 */
private fun rank(song: Song, list: List<Song>): List<Song> {
    // Names are compared only after MultiSearch.norm, on both sides.
    val baseName = MultiSearch.norm(song.name)
    // Uses the same first-artist split as the search keyword.
    val baseArtist = MultiSearch.norm(song.artists.split('、', '/', ',').firstOrNull().orEmpty())

    // idx is the hit's position in the platform's original list.
    fun score(s: Song, idx: Int): Int {
        val nm = MultiSearch.norm(s.name)
        // 名称相似度（主导）：完全一致 < 互为前缀 < 其余
        var v = when {
            nm == baseName -> -30
            nm.startsWith(baseName) || baseName.startsWith(nm) -> -15
            else -> 0
        }
        // 歌手再匹配
        if (baseArtist.isNotEmpty() && MultiSearch.norm(s.artists).contains(baseArtist)) v -= 20
        // 时长相近
        if (song.duration > 0 && s.duration > 0 && abs(song.duration - s.duration) <= 3.0) v -= 5
        // v ranges from -55 to 0. Multiplying by 100 keeps idx from crossing into another tier
        // while the list has fewer than 100 entries; for example, -50 at index 7 gives -4993,
        // which still sorts before -2000.
        return v * 100 + idx          // 同档位内保持平台原顺序
    }
    // Indices are paired with each song so that score can use the original order as the
    // tie-breaker.
    return list.mapIndexed { i, s -> s to i }.sortedBy { (s, i) -> score(s, i) }.map { it.first }
}

/** 选中其它平台版本：全局替换歌单里的同一首，队列里有原歌时也替换成新版本。 */
private fun apply(old: Song, replacement: Song) {
    // The returned count decides both the queue branch and the toast text below.
    val changed = LocalLibraryStore.replaceSongEverywhere(old, replacement)
    // Queue membership is matched by identityKey, not by object equality.
    val inQueue = PlayerController.state.value.queue.any { it.identityKey == old.identityKey }
    // If the song was changed in the library but is not in the queue, neither queue branch runs,
    // and only the library is updated.
    if (inQueue) {
        // 原歌就在队列里：直接把这一首换成新版本
        PlayerController.replaceInQueue(old, replacement)
    } else if (changed == 0) {
        // 原歌不在任何歌单也不在队列：插到下一首播放
        PlayerController.playNext(replacement)
    }
    // The toast's branches are ordered: a positive library replacement count takes precedence over
    // the in-queue message.
    ToastCenter.show(
        when {
            changed > 0 -> "${replacement.source.displayName} 版本（替换了 $changed"
            inQueue -> "${replacement.source.displayName}"
            else -> "${replacement.source.displayName} 版本加入下一首播放"
        },
    )
}
