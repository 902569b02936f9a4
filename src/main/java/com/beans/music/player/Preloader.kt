/*
 * Downloads the next queued song's audio into a cache folder while the current song plays, so the
 * player can switch to a local file. start() clears leftover files and follows the player state.
 * For each new current song it runs watch, and collectLatest cancels the previous watch along with
 * any download in progress. watch waits until playback is steady, then checks the next song every
 * 4 seconds and calls preload when needs allows it. preload streams the audio into a .part file,
 * renames it with a real extension and records it in ready, which take reads and clearExcept
 * prunes.
 */
package com.beans.music.player

import com.beans.music.BeansApp
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.await
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * "边听边加载下一首" 预加载器。
 *
 * 思路：当前这首【已经开始播放、稳定缓冲】之后，就抽空把"播放队列里的下一首"
 * 的音频文件下载好，存到磁盘。等切到下一首时，[PlayerController] 直接用本地
 * 文件播放，下一首就【立刻】出声 —— 不会卡在"缓冲"。
 *
 * 约束（也是为了不添麻烦）：
 * - 默认开启，可在设置里关闭（[enabled]）；
 * - 只在"当前这首已经播得稳（不在缓冲）之后"才开始预加载下一首，
 *   确保它绝不和【当前这首】的首次缓冲抢网络；
 * - 文件设大小上限（[MAX_BYTES]），避免误下载整段流媒体；
 * - 队列一变（切歌 / 关预加载开关），立刻删掉已预加载的其它歌，不占空间。
 */
object Preloader {

    /** 预加载开关的存储 key（默认开启） */
    const val KEY = "beans.playback.preloadNext"
    /**
     * Stored in Prefs and on by default; switching it off deletes every preloaded file except the
     * current song's.
     */
    var enabled: Boolean
        get() = Prefs.bool(KEY, true)
        set(v) {
            Prefs.putBool(KEY, v)
            if (!v) clearExcept(PlayerController.currentSong?.identityKey)
        }

    /**
     * 当前这首稳定播放多少秒（且不再缓冲）之后，才去预加载下一首。
     */
    private const val START_AFTER_SECONDS = 12.0

    /** 单首预加载的体积上限，超过就放弃（防误下整段流媒体） */
    private const val MAX_BYTES = 80L * 1024 * 1024

    /** 已预加载好的一首歌的本地文件信息 */
    class Ready(val file: File, val label: String, val ext: String, val thirdParty: Boolean = false)

    /** 已预加载好的：歌曲唯一键 → 本地文件信息 */
    private val ready = ConcurrentHashMap<String, Ready>()
    /**
     * Runs on the Main dispatcher and switches to IO only for the download; SupervisorJob keeps
     * one failing child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Each call deletes every file in the preload folder and launches one more collector.
     */
    fun start() {
        // 清掉上次会话遗留的预加载文件
        runCatching { dir.listFiles()?.forEach { it.delete() } }
        scope.launch {
            // Comparing by identityKey means progress or buffering updates do not restart watch; a
            // null song leaves no watcher running.
            PlayerController.state
                .map { it.currentSong }
                .distinctUntilChanged { a, b -> a?.identityKey == b?.identityKey }
                .collectLatest { song ->
                    if (song != null) watch(song)
                }
        }
    }

    /**
     * 取出（只返回仍存在且非空的）预加载文件；文件已不在时把记录移走。
     */
    fun take(song: Song): Ready? {
        // When preloading is off this returns null even if a file still exists.
        if (!enabled) return null
        val r = ready[song.identityKey] ?: return null
        // A missing or zero-length file drops its entry, so needs() reports the song as not ready
        // and it can be tried again.
        return if (r.file.exists() && r.file.length() > 0) r else {
            ready.remove(song.identityKey); null
        }
    }

    /**
     * Recomputed on every access and calls mkdirs each time, so the folder is recreated if the
     * cache was cleared.
     */
    private val dir: File
        get() = File(BeansApp.context.cacheDir, "preload").also { it.mkdirs() }

    /** 清掉除当前歌外的所有预加载文件（队列变化 / 关开关时） */
    private fun clearExcept(keepKey: String?) {
        // Iterates over a copy of the entries, so removing from the map inside the loop is fine; a
        // null keepKey removes every entry.
        for ((key, r) in ready.entries.toList()) {
            if (key == keepKey) continue
            runCatching { r.file.delete() }
            ready.remove(key)
        }
    }

    // ─── 监视主循环 ───────────────────────────────────────────────────

    private suspend fun watch(current: Song) {
        // The current song's entry is kept because take may still be handing its file to the
        // player.
        clearExcept(current.identityKey)   // 切歌后换了队列，之前预加载的作废

        // 等当前这首稳定地开始播放（不在缓冲、已过安全时间）
        delay(1500)
        // Polls every 1.5 s; at 10 s of steady playback it keeps waiting, and at 12 s or more it
        // moves on.
        while (true) {
            if (enabled) {
                val st = PlayerController.state.value
                if (st.isPlaying && !st.isBuffering &&
                    PlayerController.progressSeconds >= START_AFTER_SECONDS
                ) break
            }
            delay(1500)
        }
        BeansLogger.log(
            "预加载：${current.name} 已播稳，下一首=${PlayerController.peekNext()?.name ?: "无"}",
            LogLevel.DEBUG,
        )

        // 每 4 秒检查一次：下一首变了、或还没预加载过，就去预加载。
        // （尝试前先记下 key，同一首下一首不会被连续反复尝试）
        var attemptedKey: String? = null
        // attemptedKey is set before the download, so a failed next song is not retried until the
        // next song changes.
        while (true) {
            if (enabled) {
                val next = PlayerController.peekNext()
                if (next != null && next.identityKey != attemptedKey &&
                    next.identityKey != current.identityKey && needs(next)
                ) {
                    attemptedKey = next.identityKey
                    // Deletes any earlier preloaded next song before fetching the new one, so at
                    // most one next song stays on disk.
                    clearExcept(current.identityKey)
                    // The loop is suspended for the whole download; the 4-second checks resume
                    // only after preload returns.
                    preload(next)
                }
            }
            delay(4000)
        }
    }

    private fun needs(song: Song): Boolean {
        // Local songs and songs that already have a local path can play directly and are skipped.
        if (song.source == SongSource.LOCAL || song.localPath != null) return false
        if (DownloadManager.isDownloaded(song)) return false     // 已下载，不用预加载
        return take(song) == null                                 // 还没预加载好
    }

    // ─── 预加载执行 ───────────────────────────────────────────────────

    private suspend fun preload(song: Song) {
        val key = song.identityKey
        // Converting to UInt keeps the minus sign of negative hashes out of the file name.
        val tmp = File(dir, "${key.hashCode().toUInt()}.part")
        try {
            // When no URL is resolved the song is skipped, and attemptedKey stops it being retried
            // every 4 s.
            val resolved = PlayerController.resolveForPreload(song) ?: run {
                BeansLogger.log("预加载下一首：${song.name} 没解析到播放地址，到时候再正常加载", LogLevel.DEBUG)
                return
            }

            val t0 = System.currentTimeMillis()
            val result = withContext(Dispatchers.IO) {
                val reqBuilder = Request.Builder().url(resolved.url)
                for ((k, v) in PlayerController.headersFor(resolved.url, !resolved.isThirdParty)) {
                    reqBuilder.header(k, v)
                }
                val call = Http.withTimeout(180).newCall(reqBuilder.build())
                call.await().use { resp ->
                    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                    val body = resp.body ?: throw Exception("空响应")
                    val mime = body.contentType()?.toString()?.lowercase().orEmpty()
                    // Text, JSON or HTML responses are treated as error pages rather than audio.
                    if (mime.contains("text") || mime.contains("json") || mime.contains("html")) {
                        throw Exception("返回内容不是音频")
                    }
                    // contentLength() is -1 when the size is unknown, so that case passes here and
                    // the byte count in the copy loop enforces the limit.
                    if (body.contentLength() > MAX_BYTES) throw Exception("文件太大，不预加载")
                    // For example, with mime "application/octet-stream" and URL ".../a.m4a?x=1",
                    // this yields "m4a"; an extension that is not 2 to 4 characters long falls
                    // back to "mp3".
                    val ext = when {
                        mime.contains("flac") -> "flac"
                        mime.contains("mpeg") || mime.contains("mp3") -> "mp3"
                        mime.contains("mp4") || mime.contains("m4a") -> "m4a"
                        mime.contains("aac") -> "aac"
                        mime.contains("ogg") -> "ogg"
                        else -> resolved.url.substringBefore('?').substringAfterLast('.', "")
                            .takeIf { it.length in 2..4 }?.lowercase() ?: "mp3"
                    }
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { out ->
                            val buf = ByteArray(64 * 1024)
                            var total = 0L
                            while (true) {
                                // Lets a song change stop the copy between 64 KiB reads instead of
                                // only after the whole body is read.
                                coroutineContext.ensureActive()   // 支持取消
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                total += n
                                if (total > MAX_BYTES) throw Exception("文件太大，不预加载")
                            }
                        }
                    }
                    // Anything under 64 KiB is rejected as an incomplete file.
                    if (tmp.length() < 64 * 1024) throw Exception("文件太小，可能不是完整音频")
                    val finalFile = File(dir, "${key.hashCode().toUInt()}.$ext")
                    // Removes any old file at the target path first, since renameTo can fail when
                    // the target already exists.
                    finalFile.delete()
                    if (!tmp.renameTo(finalFile)) throw Exception("临时文件保存失败")
                    Ready(finalFile, resolved.label, ext, resolved.isThirdParty)
                }
            }
            // The entry is added only after the rename, so take never returns a half-written .part
            // file.
            ready[key] = result
            BeansLogger.log(
                "已预加载下一首：%s（%.1f MB，来源=%s，用时 %.1f 秒）".format(
                    song.name, result.file.length() / 1048576.0, resolved.label, (System.currentTimeMillis() - t0) / 1000.0
                ),
            )
        } catch (ce: CancellationException) {
            // Removes the partial .part file left behind when a song change cancels the download.
            tmp.delete()
            throw ce   // 必须继续抛，别把协程取消吞掉
        } catch (e: Exception) {
            // Any other failure also removes the partial file and is only logged, so normal
            // streaming takes over later.
            tmp.delete()
            BeansLogger.log("预加载下一首失败（到时候再正常加载）：${song.name}｜${e.message}", LogLevel.DEBUG)
        }
    }
}
