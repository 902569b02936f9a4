package com.beans.music.api

import com.beans.music.model.Song
import java.util.concurrent.CancellationException

/**
 * A singer's track list ordered by listen count.
 *
 * Observable wire format (c.y.qq.com):
 * - request: GET c.y.qq.com/v8/fcg-bin/fcg_v8_singer_track_cp.fcg with
 *   singer_mid, order=listen, begin, num, format=json
 * - response.data.list: [musicData { ... }]
 * - paging by `begin`; track items may carry top-level fields instead of a
 *   musicData wrapper, so `musicData ?: item` covers both.
 */
internal suspend fun QQMusicApi.artistHotSongs(mid: String?, limit: Int): List<Song> {
    if (mid.isNullOrEmpty()) return emptyList()
    val requested = limit.coerceAtLeast(1)
    // Each page asks for at most 30 tracks. Larger limits are filled over several pages.
    val size = requested.coerceAtMost(30)
    val songs = mutableListOf<Song>()
    val seen = HashSet<String>()
    var begin = 0
    while (songs.size < requested) {
        val url =
            "https://c.y.qq.com/v8/fcg-bin/fcg_v8_singer_track_cp.fcg?singer_mid=$mid" +
                "&order=listen&begin=$begin&num=$size&format=json"
        val root = try {
            get(url)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        } ?: break
        val data = root.optJSONObject("data")
        val page = data?.list("list").orEmpty()
        if (page.isEmpty()) break
        var added = 0
        for (item in page) {
            val song = (item.optJSONObject("musicData") ?: item).song() ?: continue
            // The same song can come back on a later page; only its first occurrence counts toward
            // the limit.
            if (!seen.add(song.identityKey)) continue
            songs.add(song)
            added += 1
            if (songs.size >= requested) break
        }
        // A page that adds nothing new ends the loop, so it cannot refetch the same offset
        // forever.
        if (added > 0) {
            // The offset moves by the raw page size, duplicates included, so paging stays aligned
            // with the server.
            begin += page.size
            // A page shorter than the requested size is taken as the last one.
            if (page.size < size) break
        } else {
            break
        }
    }
    // The loop can stop mid-page once the limit is reached; take keeps the result at the requested
    // count.
    return songs.take(requested)
}
