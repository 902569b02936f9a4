package com.beans.music.player

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.model.LyricLine
import com.beans.music.model.LyricParser
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlin.math.abs

/**
 * Resolves time-synced lyrics for any source:
 *  - NetEase: its lrc (with translation) by song id.
 *  - QQ:      its lyric payload by mid.
 *  - KuGou:   LRC payload.
 *  - Bilibili: match a 《》 title from the video name against NetEase search.
 *  - Others:  match the title against NetEase search.
 * Results are cached in-memory (capped LRU) keyed by the song's identity key.
 */
object LyricsRepository {

    /**
     * Access order (third argument true) makes reads refresh an entry, so once more than 60 songs
     * are held the least recently used one is evicted.
     */
    private val cache = object : LinkedHashMap<String, List<LyricLine>>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<LyricLine>>?) = size > 60
    }

    /**
     * Cache-only lookup that never fetches, giving null when nothing is stored yet.
     */
    fun peek(song: Song): List<LyricLine>? = synchronized(cache) { cache[song.identityKey] }

    /** Returns parsed lyric lines (possibly empty). Never throws. */
    suspend fun lyrics(song: Song): List<LyricLine> {
        synchronized(cache) { cache[song.identityKey] }?.let { return it }
        // Any exception from a source API or the parser becomes an empty list, which keeps the
        // "never throws" promise.
        val lines = runCatching {
            when (song.source) {
                SongSource.NETEASE -> {
                    val (lrc, tlyric) = NetEaseApi.lyricWithTranslation(song.id)
                    if (!lrc.isNullOrEmpty()) LyricParser.parse(lrc, tlyric) else emptyList()
                }
                SongSource.QQ -> song.qqMid?.let { QQMusicApi.lyric(it)?.let(LyricParser::parse) } ?: emptyList()
                SongSource.KUGOU -> song.kugouHash?.takeIf { it.isNotEmpty() }
                    ?.let { LyricParser.parse(KugouMusicApi.lyric(it, song.duration)) } ?: emptyList()
                SongSource.BILIBILI -> {
                    // Only an explicit 《》 title is matched, and strictly by duration —
                    // a wrong-song match is worse than showing no lyrics.
                    val title = Regex("《([^》]{1,40})》").find(song.name)?.groupValues?.get(1)?.trim()
                    // Clearing artists keeps the uploader name out of the NetEase query; the
                    // search then uses the bracketed title alone.
                    if (title.isNullOrEmpty()) emptyList()
                    else neteaseMatchLyrics(song.copy(name = title, artists = ""), strictDuration = true)
                }
                else -> neteaseMatchLyrics(song)
            }
        }.getOrElse { emptyList() }
            .filter { it.text.isNotBlank() || it.translation != null }  // drop blank lines without translation
        // Empty results are never cached, so a failed or lyric-less lookup is retried on the next
        // call instead of sticking.
        if (lines.isNotEmpty()) synchronized(cache) { cache[song.identityKey] = lines }
        return lines
    }

    /** Searches NetEase by title + first artist and matches by title + duration.
     *  [strictDuration] skips the name-only fallback — used for bilibili titles,
     *  where a loose match could attach the wrong song. */
    private suspend fun neteaseMatchLyrics(song: Song, strictDuration: Boolean = false): List<LyricLine> {
        // Only the first credited artist goes into the query, so "A、B" searches as "A".
        val artist = song.artists.split('、', '/', ',').firstOrNull()?.trim()
        val query = listOf(song.name, artist.orEmpty()).filter { it.isNotEmpty() }.joinToString(" ")
        val candidates = runCatching { NetEaseApi.search(query, limit = 10) }.getOrElse { emptyList() }
        // Titles must match case-insensitively; a non-positive duration means unknown and skips
        // the check, otherwise the gap must be under 8, e.g. 241 vs 236 passes, 241 vs 230 does
        // not.
        val match = candidates.firstOrNull { it.name.equals(song.name, ignoreCase = true) &&
                (song.duration <= 0 || abs(it.duration - song.duration) < 8.0) }
            ?: candidates.firstOrNull { !strictDuration && it.name.equals(song.name, ignoreCase = true) }
            ?: return emptyList()
        val (lrc, tlyric) = NetEaseApi.lyricWithTranslation(match.id)
        return if (!lrc.isNullOrEmpty()) LyricParser.parse(lrc, tlyric) else emptyList()
    }
}
