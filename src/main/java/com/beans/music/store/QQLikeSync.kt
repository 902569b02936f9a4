/*
 * Mirrors local like and unlike actions to the user's QQ Music favourites. onLocalChange checks
 * the switch and login state, then queues the song list with its liked flag. A single coroutine
 * started in init drains that queue one entry at a time, so two changes are never synced at once.
 * process turns each song into a QQ song through resolve, removes duplicates, sends them in
 * batches of 20 and logs a summary.
 */
package com.beans.music.store

import com.beans.music.api.QQMusicApi
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 本地「标为红心」的歌同步到 QQ 音乐账号的红心歌单「我喜欢」。
 *
 * - 开关默认**开启**，但只在 QQ 音乐已登录时生效。
 * - 每次标心 / 取消标心都会把对应歌曲丢进一个串行队列，后台逐首解析（[QQMusicApi.findSameSong]）→ 调 [QQMusicApi.likeSongs]
 *   收藏 / 取消收藏到「我喜欢」歌单。
 * - 串行 + 非 QQ 源每首间隔 + 每批最多 20 首，一次最多处理 100 首。
 * - 本来就是 QQ 源的歌不再做跨源匹配，直接同步。
 */
object QQLikeSync {

    const val KEY = "beans.qq.syncLikes"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 串行队列：每次标心 / 取消一个操作入队一条。 */
    private val queue = Channel<Pair<List<Song>, Boolean>>(capacity = Channel.UNLIMITED)

    init {
        scope.launch {
            // Each entry is wrapped in runCatching so that one failure is only logged; an uncaught
            // exception would end this loop and nothing queued later would be processed.
            for ((songs, liked) in queue) runCatching { process(songs, liked) }
                .onFailure { BeansLogger.log("同步红心到 QQ 失败：${it.message}", LogLevel.WARN) }
        }
    }

    /** 开关：默认开。 */
    var enabled: Boolean
        get() = Prefs.bool(KEY, default = true)
        set(v) = Prefs.putBool(KEY, v)

    /** 本地红心变化时调用：把这次改动的歌曲丢进队列。 */
    fun onLocalChange(songs: List<Song>, liked: Boolean) {
        if (songs.isEmpty() || !enabled || !QQMusicAuth.isLoggedIn.value) return
        // The channel is unlimited, so trySend never has to wait and this function can stay
        // non-suspending.
        queue.trySend(songs to liked)
    }

    private suspend fun process(songs: List<Song>, liked: Boolean) {
        // 1) 逐首解析成 QQ 歌曲（已经是 QQ 源直接用）；解析不到的算"搜索没找到"
        val resolved = mutableListOf<Song>()
        var unmatched = 0
        // Only the first 100 songs are handled and the rest are dropped, but the log still reports
        // songs.size.
        for (song in songs.take(100)) {
            val qqSong = resolve(song)
            if (qqSong == null) unmatched++ else resolved += qqSong
            // Only songs from other sources wait here, so ten non-QQ songs add about 3 seconds.
            if (song.source != SongSource.QQ) delay(300) // 节流：跨源搜索每首间隔一下
        }
        // 2) 去重（多版本同源可能撞 id / mid），分批同步
        var successCount = 0
        // The key is qqMid, or the id as text when qqMid is null.
        resolved.distinctBy { it.qqMid ?: it.id.toString() }
            .chunked(20)
            .forEach { batch ->
                val ok = runCatching { QQMusicApi.likeSongs(batch, liked) }.getOrDefault(false)
                // A batch that returns false or throws adds nothing to successCount.
                if (ok) successCount += batch.size
            }
        BeansLogger.log(
            "红心同步到 QQ「我喜欢」：${if (liked) "收藏" else "取消"} ${songs.size} 首，" +
                "成功 $successCount 首" + if (unmatched > 0) "，$unmatched 首在 QQ 上没找到" else "",
            if (successCount > 0 || resolved.isEmpty()) LogLevel.INFO else LogLevel.WARN,
        )
    }

    /** 任意源 → QQ 歌曲；QQ 源直接返回，其它源走跨源匹配。匹配不上返回 null。 */
    suspend fun resolve(song: Song): Song? {
        // A QQ song is used as-is only if its id is between 1 and 4,294,967,295; any other QQ song
        // goes through matching like songs from other sources.
        if (song.source == SongSource.QQ && (song.id in 1L..4_294_967_295L)) return song
        return QQMusicApi.findSameSong(song)
    }
}
