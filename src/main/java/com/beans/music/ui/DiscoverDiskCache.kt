/*
 * Keeps the discover page's last payload as one JSON file per source, so it can be shown again
 * later. `save` turns each rank card into a flat `Rank` record tagged with a kind string and
 * writes a temp file that is then renamed over the real one. `load` reverses the mapping and
 * rebuilds the request from the kind. It returns null on any error or when every list is empty.
 * Both sides share one `Json` instance and the `Data` and `Rank` shapes.
 */
package com.beans.music.ui

import com.beans.music.BeansApp
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The discover page's last payload, on disk: the songs, the chart/list cards and the playlists.
 *
 * One file per source.
 */
internal object DiscoverDiskCache {
    /**
     * The name comes from `source.raw`, so each source's payload sits in its own file under the
     * app's files directory.
     */
    private fun file(source: SongSource): File {
        return File(BeansApp.context.filesDir, "discover-${source.raw}.json")
    }

    /**
     * Any thrown exception becomes a failed `Result` instead of reaching the caller.
     */
    fun save(source: SongSource, d: DiscoverData): Result<Unit> {
        return runCatching {
            // Cards with any other request type are dropped here, so they are missing after a
            // load. Playlist cards keep the whole playlist because `load` needs it to rebuild the
            // request.
            val storedRanks = d.ranks.mapNotNull { card ->
                when (val request = card.request) {
                    is SongListRequest.QQTop -> Rank("qq", request.id, card.title, card.subtitle, card.coverURL)
                    is SongListRequest.KugouRank -> Rank("kugou", request.id, card.title, card.subtitle, card.coverURL)
                    is SongListRequest.RemotePlaylist ->
                        Rank("playlist", request.playlist.id, card.title, card.subtitle, card.coverURL, request.playlist)
                    else -> null
                }
            }
            val file = file(source)
            // Write to a temp file first, then move it over the real one.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(Data.serializer(), Data(d.songs, d.songsTitle, storedRanks, d.playlists)))
            // If the first rename fails, the existing file is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file)
            }
        }
    }

    /** Null if nothing is cached, unreadable, or the cached payload is empty. */
    fun load(source: SongSource): DiscoverData? {
        return try {
            val file = file(source)
            if (!file.exists()) return null
            val data = json.decodeFromString(Data.serializer(), file.readText())
            val restored = DiscoverData(
                songs = data.songs,
                songsTitle = data.songsTitle,
                ranks = data.ranks.mapNotNull { rank ->
                    val request: SongListRequest = when (rank.kind) {
                        "qq" -> SongListRequest.QQTop(rank.id, rank.title, rank.coverURL)
                        "kugou" -> SongListRequest.KugouRank(rank.id, rank.title, rank.coverURL)
                        "playlist" -> SongListRequest.RemotePlaylist(rank.playlist ?: return@mapNotNull null)
                        else -> return@mapNotNull null
                    }
                    RankCard(rank.title, rank.subtitle, rank.coverURL, request)
                },
                playlists = data.playlists
            )
            if (restored.songs.isEmpty() && restored.ranks.isEmpty() && restored.playlists.isEmpty()) null else restored
        } catch (_: Throwable) {
            // This catch covers read, decode and mapping errors, so a corrupt file just reads as
            // no cache.
            null
        }
    }

    @Serializable
    private data class Data(
        val songs: List<Song>,
        val songsTitle: String,
        val ranks: List<Rank>,
        val playlists: List<Playlist>
    )

    /**
     * `kind` must be one of the strings `save` writes ("qq", "kugou", "playlist"), or `load` skips
     * the entry.
     */
    @Serializable
    private data class Rank(
        val kind: String,
        val id: Long,
        val title: String,
        val subtitle: String,
        val coverURL: String? = null,
        val playlist: Playlist? = null
    )

    /**
     * `encodeDefaults` writes null `coverURL` and `playlist` explicitly. `ignoreUnknownKeys` lets
     * files that contain fields these classes don't declare still decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
