/*
 * Starts one child coroutine per chart or pick id and stores each playlist's name and cover in
 * bulkMetas as it arrives.
 */
package com.beans.music.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.beans.music.spotify.SpotifyImporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadSpotifyHome(
    rev: Int,
    bulkMetas: SnapshotStateMap<String, Pair<String, String?>>
) {
    // The coroutines run in the caller's scope, so this returns before the fetches finish. An id
    // that appears in both lists is fetched twice.
    for (id in (spotifyCharts + spotifyPicks).map { it.first }) launch {
        val cached = SpotifyImporter.listCache["playlist/$id"]
        // 缓存仅在未请求重新加载时使用
        val playlist =
            if (cached != null && rev == 0) cached else runCatching {
                SpotifyImporter.fetch(
                    "playlist", id
                )
            }.getOrNull()
        if (playlist != null) bulkMetas[id] = playlist.name to playlist.coverURL
    }
}
