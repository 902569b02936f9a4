/*
 * Fans one keyword search out to several music sources and combines the results into one list.
 * search sends a single source to its API; searchEach and searchAllProgressive run many sources in
 * parallel coroutines, turning any exception or timeout into an empty list. merge interleaves the
 * per-source lists in songSources order and drops near-duplicates, and the progressive variant
 * re-merges after each non-empty source finishes.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** 多平台（含哔哩哔哩）搜索聚合：每平台独立超时/容错，结果交错合并并去重。 */
object MultiSearch {
    /** 合并时交错取用的音乐平台（顺序：QQ > 网易 > 酷我 > 酷狗 > 咪咕）。 */
    val songSources = listOf(
        SongSource.QQ, SongSource.NETEASE, SongSource.KUWO, SongSource.KUGOU, SongSource.MIGU,
    )

    /** 搜索面板快捷选择的可选平台列表（包含 B 站）。 */
    val searchChips: List<SongSource> = songSources + SongSource.BILIBILI

    suspend fun search(source: SongSource, keyword: String, limit: Int = 30): List<Song> = when (source) {
        SongSource.QQ -> QQMusicApi.searchSongs(keyword, limit)
        SongSource.NETEASE -> NetEaseApi.search(keyword, limit)
        // 酷我走 LX 搜索
        SongSource.KUWO -> LxSearchApi.kuwo(keyword, 1, limit)
        SongSource.KUGOU -> KugouMusicApi.searchSongs(keyword, limit)
        SongSource.MIGU -> LxSearchApi.migu(keyword, 1, limit)
        // B 站用其自家接口
        SongSource.BILIBILI -> BilibiliApi.search(keyword)
        // LOCAL has no remote search, so it always yields an empty list here.
        SongSource.LOCAL -> emptyList()
    }

    /** 并发搜各平台，每平台 12 秒超时。任一平台超时/失败只影响它自己（结果为空）。返回 平台→结果。 */
    suspend fun searchEach(
        keyword: String,
        limit: Int = 20,
        sources: List<SongSource> = songSources,
    ): Map<SongSource, List<Song>> = coroutineScope {
        val deferred = sources.map { s ->
            async { s to (withTimeoutOrNull(12000L) { runCatching { search(s, keyword, limit) }.getOrNull() } ?: emptyList()) }
        }
        deferred.awaitAll().toMap()
    }

    /** 同 searchEach 但每平台出结果（非空）就回调 onUpdate（已合并去重的当前快照），让搜索界面结果逐批上屏。
     * 每平台 8 秒超时；全部平台完成后返回最终合并结果。 */
    suspend fun searchAllProgressive(keyword: String, limitEach: Int = 20, onUpdate: (List<Song>) -> Unit): List<Song> = coroutineScope {
        // 用 ConcurrentHashMap：各平台协程同时往里写，onUpdate(merge(each)) 遍历时不会抛 ConcurrentModificationException。
        val each = ConcurrentHashMap<SongSource, List<Song>>()
        // Only songSources are searched, so BILIBILI never appears in progressive results.
        songSources.map { s ->
            launch {
                val list = withTimeoutOrNull(8000L) { runCatching { search(s, keyword, limitEach) }.getOrNull() } ?: emptyList()
                each[s] = list
                // An empty result skips the callback, so if every source comes back empty,
                // onUpdate never fires and only the return value reports the outcome.
                if (list.isNotEmpty()) onUpdate(merge(each))
            }
        }.joinAll()
        // Runs after joinAll, so this final merge sees every source's list.
        merge(each)
    }

    /** 同时搜所有平台并按「交错合并 + 去重」合并为一个更丰富的列表。 */
    suspend fun searchAll(keyword: String, limitEach: Int = 20): List<Song> = merge(searchEach(keyword, limitEach))

    internal fun merge(each: Map<SongSource, List<Song>>): List<Song> {
        // 交错合并：按平台轮转各取一条；名称、歌手相同且时长相差不超过 3 的视为重复。
        val lists = songSources.map { each[it].orEmpty() }
        // The round count is the longest list's size; an empty map gives 0 and an empty result.
        val size = (lists.maxOfOrNull { it.size }) ?: 0
        val result = ArrayList<Song>()
        val seen = ArrayList<Triple<String, String, Double>>()
        // Rank-major, source-minor: QQ [a, b] and NETEASE [c] yield a, c, b.
        for (i in 0 until size) for (l in lists) {
            val s = l.getOrNull(i) ?: continue
            val k = Triple(norm(s.name), norm(s.artists), s.duration)
            // Linear scan of all kept keys; with equal normalized name and artists, durations
            // 200.0 and 202.5 collide, so the earlier-placed song is kept.
            if (seen.any { it.first == k.first && it.second == k.second && abs(it.third - k.third) <= 3.0 }) continue
            seen.add(k); result.add(s)
        }
        return result
    }

    /**
     * NFKC folds full-width forms before lowercasing and stripping whitespace and punctuation, so
     * "Hello, World!" becomes "helloworld".
     */
    fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
            .replace(Regex("[\\s\\p{Punct}·・’'“”‘、，。！？：；/&]+"), "")
}
