package com.beans.music.player

import com.beans.music.api.NetEaseApi
import com.beans.music.model.Song
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

/**
 * Finds covers online for songs without one, searching by title and first artist, and caches
 * the result (including misses) per identity key. Returns null when nothing suitable is found.
 */
object CoverRepository {
    /** identityKey → resolved cover URL (null = no hit, queried) */
    private val cache = HashMap<String, String?>()
    private val lock = Mutex()

    /** The song's own coverURL when present; otherwise a cached or freshly looked-up one. */
    suspend fun coverFor(song: Song): String? {
        song.coverURL?.let { return it }
        // containsKey separates a cached miss (null value) from an unqueried key.
        lock.withLock { if (cache.containsKey(song.identityKey)) return cache[song.identityKey] }
        // Only the first artist is used in the query
        val firstArtist = song.artists.split('\u3001', '/', ',').firstOrNull()?.trim().orEmpty()
        val query = listOf(song.name, firstArtist).filter(String::isNotEmpty).joinToString(" ")
        // Search failures become an empty list, so the miss is cached and not retried.
        val found = runCatching { NetEaseApi.search(query, limit = 8) }.getOrDefault(emptyList())
        // Prefer same title + cover + matching artist and close duration; else first with same title + cover.
        val match = found.firstOrNull {
            it.name.equals(song.name, ignoreCase = true) && it.coverURL != null &&
                (firstArtist.isEmpty() || it.artists.contains(firstArtist, ignoreCase = true)) &&
                (song.duration <= 0 || abs(it.duration - song.duration) < 10.0)
        } ?: found.firstOrNull {
            it.name.equals(song.name, ignoreCase = true) && it.coverURL != null
        }
        val cover = match?.coverURL
        // Two concurrent callers for the same key may both search; the last write wins.
        lock.withLock { cache[song.identityKey] = cover }
        return cover
    }
}
