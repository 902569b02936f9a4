/*
 * Merges three top lists fetched concurrently, drops duplicate songs, shuffles the result with a
 * day-seeded generator and trims it to limit.
 */
package com.beans.music.api

import com.beans.music.model.Song

import java.util.Calendar

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun recommendSongsResult(limit: Int): List<Song> {
    val dayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    val out = mutableListOf<Song>()
    val seen = HashSet<String>()
    // Each list is asked for at least 8 songs, or a third of limit rounded up: limit 30 gives 32 /
    // 3 = 10.
    val perCategory = maxOf(8, (limit + 2) / 3)

    val chunks = coroutineScope {
        listOf(26L, 27L, 62L).map { id ->
            async { topListSongsOrNull(id, perCategory) }
        }.map { it.await() }
    }
    for (chunk in chunks) {
        if (chunk != null) {
            for (song in chunk) {
                // The first occurrence of each identityKey wins, so earlier lists take precedence
                // over later ones.
                if (seen.add(song.identityKey)) out.add(song)
            }
        }
    }
    // Seeded by the day of the year, so the order stays the same for a whole day.
    val rng = SeededRNG(dayOfYear.toLong() * 2654435761L)
    rng.shuffle(out)
    return out.take(maxOf(limit, 0))
}
