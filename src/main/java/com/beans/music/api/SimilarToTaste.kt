/*
 * Builds a taste recommendation from a pool of liked, cloud-favourite and recently played songs.
 * The pool is removed of duplicates by name and first artist. Six seeds are picked per day, and
 * their similar songs are fetched at the same time. The results are then merged in turn, skipping
 * favourites and repeats.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.util.Calendar
import kotlin.random.Random

/**
 * 按口味推荐——从用户的口味信号取种子拉取相似歌曲候选，
 * 跨种子去重后返回。口味信号不足 3 首或候选不足 10 首时返回 null。
 */
internal suspend fun similarToTaste(limit: Int): QQMusicApi.DailyResult? {
    // 口味信号去重，格式 "歌名|首位歌手"（也用于种子池与候选的跨种子去重）
    fun key(song: Song) = MultiSearch.norm(song.name) + "|" + MultiSearch.norm(song.artists.split(" / ", "、").first())

    // 口味信号：本地「我喜欢的音乐」+ QQ 收藏（单曲，需登录）+ 播放历史
    val loved = LocalLibraryStore.playlists.value.find { it.id == "love" }?.songs.orEmpty()
    // A failed favourites request counts as no cloud songs rather than ending the recommendation.
    val cloud = if (QQMusicApi.auth.loggedIn) runCatching { QQMusicApi.favoriteSongs(60) }.getOrDefault(emptyList()) else emptyList()
    val recent = PlayerController.history.value
    // distinctBy keeps the first occurrence, so a loved song wins over the same song in favourites
    // or history.
    val pool = (loved.take(80) + cloud + recent.take(40)).distinctBy { key(it) }
    if (pool.size < 3) {
        return null
    }
    // 每日换种子（按日期洗牌取 6 首）
    val seeds = pool.shuffled(Random(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + Calendar.getInstance().get(Calendar.YEAR) * 400)).take(6)

    // 并发拉取各种子的相似歌曲；已收藏的歌不再推荐
    val lists = coroutineScope { seeds.map { seed -> async { similarSongsFor(seed) } }.map { it.await() } }
    // This set also removes duplicates across seeds, because add returns false for a key it has
    // already seen.
    val exclude = (loved + cloud).mapTo(HashSet()) { key(it) }
    val candidates = ArrayList<Song>()
    val max = lists.maxOfOrNull { it.size } ?: 0
    var i = 0
    // Takes songs in turn from each list, one position at a time. For example, lists of sizes 3
    // and 1 yield a0, b0, a1, a2.
    while (i < max) {
        for (list in lists) {
            val song = list.getOrNull(i) ?: continue
            if (exclude.add(key(song))) {
                candidates.add(song)
            }
        }
        i++
    }
    BeansLogger.log("按口味推荐：种子 ${seeds.size} 首（${seeds.joinToString("、") { it.name }}），得到 ${candidates.size} 首", LogLevel.INFO)
    // The threshold of 10 is checked before take(limit), so a small limit can still return fewer
    // songs.
    return if (candidates.size >= 10) QQMusicApi.DailyResult("为你推荐", candidates.take(limit), "similar") else null
}
