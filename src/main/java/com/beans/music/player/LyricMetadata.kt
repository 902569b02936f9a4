/*
 * Mirrors the current lyric line into the playing media item's title while the preference switch
 * is on. start collects PlayerController's current song, and collectLatest runs one follow loop
 * per song, cancelling the previous loop on a change. follow polls every 400 ms, loads lyrics once
 * and picks the line for the current progress. apply rewrites the current item's metadata only if
 * that item still belongs to the song. Each start call adds another collector.
 */
package com.beans.music.player

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.model.LyricLine
import com.beans.music.model.Song
import com.beans.music.ui.currentLineIndex
import com.beans.music.ui.lyricBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * 把当前行歌词"放进媒体信息"——把当前播放条目的 title 改写成当前歌词行(artist 改为
 * "歌名 - 原歌手",没有歌词行时就是真 title/artist)。
 *
 * 只在行变化时才写入;开关关了时,若之前写过歌词行就还原真 title/artist 一次。
 * 只动当前条目的副本,不改共享的 metadata。默认关。
 */
object LyricMetadata {
    const val KEY = "beans.car.lyricInTitle"
    var enabled: Boolean
        get() = Prefs.bool(KEY, false)
        set(v) = Prefs.putBool(KEY, v)

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; apply reads and replaces
     * player items on this main-thread scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 还没写过任何内容的标记 */
    private const val UNSET = "\u0000"

    fun start() {
        scope.launch {
            // Comparing by identityKey ignores progress-only state updates, so the loop restarts
            // only on a real song change; a null song leaves no loop running.
            PlayerController.state
                .map { it.currentSong }
                .distinctUntilChanged { a, b -> a?.identityKey == b?.identityKey }
                .collectLatest { song -> if (song != null) follow(song) }
        }
    }

    private suspend fun follow(song: Song) {
        var line: String? = UNSET      // 上次写出的行:UNSET=还没写过;null=写出的是真 title/artist
        var lyrics: List<LyricLine>? = null
        while (true) {
            delay(400)
            // 关了就只在写过歌词行时还原一次,之后回到"还没写过"
            if (!enabled) {
                if (line != UNSET && line != null) apply(song, null)
                line = UNSET
                continue
            }
            // A load failure becomes an empty list, not null, so it is not retried for this song
            // and the real title is shown.
            if (lyrics == null) lyrics = runCatching { lyricBody(LyricsRepository.lyrics(song)) }
                .onFailure { BeansLogger.log("歌词放进媒体信息：歌词加载失败 ${it.message}", LogLevel.DEBUG) }
                .getOrNull().orEmpty()
            val l = lyrics.orEmpty()
            // An out-of-range index or blank text yields null, meaning the real title and artist.
            val wanted: String? = l.getOrNull(currentLineIndex(l, PlayerController.progressSeconds))?.text
                ?.trim()?.takeIf { it.isNotEmpty() }
            // 写出失败(当前条目还不是这首歌——刚切歌)就不记"已写",下轮再补
            if (wanted != line && apply(song, wanted)) line = wanted
        }
    }

    /** @return 当前条目仍是 [song] 且写入成功;false 时上层下轮再补 */
    private fun apply(song: Song, line: String?): Boolean {
        val p = PlayerController.exoPlayer
        val item = p.currentMediaItem ?: return false
        if (item.mediaId != song.identityKey) return false   // 当前条目已不是这首歌
        val base = item.mediaMetadata.buildUpon()
            .setTitle(line ?: song.name)
            .setArtist(if (line != null) "${song.name} - ${song.artists}" else song.artists)
            .build()
        // An exception here reports false, so follow retries on the next tick.
        return runCatching {
            p.replaceMediaItem(p.currentMediaItemIndex, item.buildUpon().setMediaMetadata(base).build())
        }.isSuccess
    }
}
