/*
 * Turns a description of a song list into the list's title, cover and songs. The sealed request
 * carries the display title and cover, and `load` picks the backend for each variant: a platform
 * API, an in-memory store, or an importer that matches external tracks to playable sources. The
 * companion registry stores a request under an integer key so that it can be fetched again with
 * `get`. Album and artist loading first try the source's direct endpoint, then fall back to name
 * searches whose results are filtered by normalized album and artist names.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.api.artistHotSongs
import com.beans.music.api.dailyForYou
import com.beans.music.api.favoriteSongs
import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** 歌曲列表数据来源(路由 + 加载路径的标识) */
sealed class SongListRequest(open val title: String, open val coverURL: String? = null) {
    /**
     * The title and cover come from the wrapped playlist, so they follow whatever the playlist
     * model holds.
     */
    data class RemotePlaylist(val playlist: Playlist) : SongListRequest(playlist.name, playlist.coverURL)
    data class QQTop(val id: Long, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)
    data class KugouRank(val id: Long, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)
    /**
     * Only QQ and NETEASE get the generic daily title; KUGOU and every other source get the
     * Kugou-labelled title.
     */
    data class Daily(val source: SongSource) : SongListRequest(if (source == SongSource.QQ || source == SongSource.NETEASE) "每日推荐" else "酷狗每日推荐")
    data class PersonalFM(val source: SongSource) : SongListRequest("私人 FM")
    data class AlbumDetail(val album: Album) : SongListRequest(album.name, album.coverURL)
    data class ArtistDetail(val artist: Artist) : SongListRequest(artist.name, artist.coverURL)
    data class Local(val playlistId: String, override val title: String) : SongListRequest(title)
    /**
     * The title is built from the source's displayName, so each source yields a distinct
     * favourites title.
     */
    data class Favorites(val source: SongSource) : SongListRequest("${source.displayName} · 我喜欢")
    data object Downloads : SongListRequest("已下载")
    data object History : SongListRequest("最近播放")
    /**
     * `load` returns these songs unchanged, with no network or store access.
     */
    data class Static(override val title: String, val songs: List<Song>) : SongListRequest(title)
    /** 在线导入的 Spotify 歌单 —— 匹配到可播歌源 */
    data class SpotifyPlaylist(val id: String, override val title: String, override val coverURL: String?) : SongListRequest(title, coverURL)

    /** Apple Music 歌单 —— 匹配到可播歌源 */
    data class AppleMusicPlaylist(
        val storefront: String, val id: String, override val title: String, override val coverURL: String?
    ) : SongListRequest(title, coverURL)

    /** Apple Music 图表榜单 */
    data class AppleMusicChart(val storefront: String, override val title: String) : SongListRequest(title)

    /** 是否为在线导入 */
    val isExternal: Boolean
        get() = this is SpotifyPlaylist || this is AppleMusicPlaylist || this is AppleMusicChart

    /** 导入跟踪用的 (来源, ID) 键;不可导入的来源为 null */
    val importKey: Pair<String, String>? get() = when (this) {
        is SpotifyPlaylist -> "spotify" to "playlist:${id}"
        is AppleMusicPlaylist -> "applemusic" to "playlist:${id}"
        is AppleMusicChart -> "applemusic" to "chart:$storefront"
        is RemotePlaylist -> playlist.takeIf { it.source.hasOfficialApi }?.let { it.source.providerCode to it.id.toString() }
        else -> null
    }

    /**
     * These four variants are served from stores or player state rather than a remote request by
     * `load`.
     */
    val isLocal: Boolean get() = this is Local || this is Favorites || this is Downloads || this is History

    /** 异步加载歌曲列表(根据 source 调用对应 API;本地源走 store;static 直接返回);[onProgress] 收 Spotify 匹配进度 */
    suspend fun load(onProgress: (Int, Int) -> Unit = { _, _ -> }): List<Song> = when (this) {
        is RemotePlaylist -> when (playlist.source) {
            SongSource.NETEASE -> NetEaseApi.playlistTracks(playlist.id)
            // A QQ playlist id of -201 is sent to favoriteSongs instead of playlistSongs.
            SongSource.QQ -> if (playlist.id == -201L) QQMusicApi.favoriteSongs() else QQMusicApi.playlistSongs(playlist.id)
            // A remote playlist from any other source loads as an empty list, not an error.
            SongSource.KUGOU -> KugouMusicApi.playlistSongs(playlist.id)
            else -> emptyList()
        }
        is QQTop -> QQMusicApi.topListSongs(id, 100)
        is KugouRank -> KugouMusicApi.rankSongs(id, 100)
        is Daily -> when (source) {
            SongSource.NETEASE -> NetEaseApi.dailyRecommend()
            // The QQ daily call returns an object, and only its songs field is kept.
            SongSource.QQ -> QQMusicApi.dailyForYou(30).songs
            else -> KugouMusicApi.everydayRecommend(50)
        }
        is PersonalFM -> when (source) {
            // Only KUGOU uses the Kugou FM; every other source, QQ included, falls through to
            // NetEase.
            SongSource.KUGOU -> KugouMusicApi.personalFM(30)
            else -> NetEaseApi.personalFM(30)
        }
        is AlbumDetail -> loadAlbum(album)
        is ArtistDetail -> loadArtist(artist)
        is Local -> LocalLibraryStore.playlists.value.firstOrNull { it.id == playlistId }?.songs ?: emptyList()
        is Favorites -> when (source) {
            // Each favourites branch reads the store's current value at the moment of the call.
            // The last branch takes the local playlist with LOVE_ID, or an empty list if it is
            // absent.
            SongSource.NETEASE -> FavoritesStore.neteaseFavoriteSongs.value
            SongSource.QQ -> FavoritesStore.qqFavoriteSongs.value
            SongSource.KUGOU -> FavoritesStore.kugouFavoriteSongs.value
            else -> LocalLibraryStore.playlists.value.firstOrNull { it.id == LocalLibraryStore.LOVE_ID }?.songs ?: emptyList()
        }
        is Downloads -> DownloadManager.downloads.value
        is History -> PlayerController.history.value
        is Static -> songs
        is SpotifyPlaylist -> SpotifyImporter.loadMatched("playlist", id, onProgress).matched
        is AppleMusicPlaylist -> AppleMusicApi.loadMatched(AppleMusicApi.Ref(storefront, "playlist", id)).matched
        is AppleMusicChart -> AppleMusicApi.matchChart(
            title, AppleMusicHomeCache.charts(storefront).songs
        ).matched
    }

    /**
     * `register` and `get` share the map and the counter, and either may be called from any thread
     * because both structures are concurrent.
     */
    companion object {
        // 按整数 key 暂存请求对象
        private val registry = ConcurrentHashMap<Int, SongListRequest>()
        /**
         * The counter starts at 0 and is incremented before use, so the first key handed out is 1.
         */
        private val counter = AtomicInteger()

        /**
         * Every call returns a new key, even when an equal request is already registered.
         */
        fun register(req: SongListRequest): Int { val k = counter.incrementAndGet(); registry[k] = req; return k }
        /**
         * Returns null for any key that was never returned by `register`.
         */
        fun get(key: Int): SongListRequest? = registry[key]
    }
}

/**
 * Keeps the text after the first '-', or the whole id when there is none: "ne-123" gives "123",
 * "123" stays "123", and "a-b-c" gives "b-c".
 */
private fun rawId(id: String): String = id.substringAfter('-', id)

/**
 * 按来源加载某专辑的歌曲，返回 [Song] 列表。
 *
 * - 网易云：先取专辑歌曲；为空或失败时回退名称搜索。
 * - 其他来源：按「艺人 + 专辑名」及专辑名搜索歌曲，再按专辑和艺人过滤。
 */
suspend fun loadAlbum(album: Album): List<Song> {
    // The direct album endpoint is tried only for NETEASE and only when the raw id parses as a
    // Long.
    if (album.source == SongSource.NETEASE) {
        val id = rawId(album.id).toLongOrNull()
        if (id != null) {
            // An exception and an empty result both fall through to the search path below.
            runCatching { NetEaseApi.albumSongs(id) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }
    }

    val artist = album.artistName.trim()
    // A blank artist name gives an empty result even for NETEASE, because the filter below needs
    // an artist to compare.
    if (artist.isBlank()) return emptyList()

    val queries = listOf("$artist ${album.name}", album.name).distinct()
    // Queries run in order, artist plus album name first and then the album name alone; the first
    // query with any matching song wins.
    for (query in queries) {
        // A failed search counts as no results, so the loop moves on to the next query.
        val rawSongs = runCatching {
            when (album.source) {
                SongSource.NETEASE -> NetEaseApi.search(query, 100)
                SongSource.QQ -> QQMusicApi.searchSongs(query, 100)
                SongSource.KUGOU -> KugouMusicApi.searchSongs(query, 100)
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
        // A song must match both album and artist, and `distinctBy` keeps the first song for each
        // identityKey.
        val filtered = rawSongs
            .filter { albumMatches(it.album, album.name) && artistsMatch(artist, it.artists) }
            .distinctBy { it.identityKey }
        if (filtered.isNotEmpty()) return filtered
    }
    return emptyList()
}

/**
 * For example, "Fearless（Deluxe）" becomes "fearless(deluxe)", the lazy regex then removes each
 * bracketed group to leave "fearless", and spaces and punctuation are dropped. Non-Latin letters
 * survive because isLetterOrDigit keeps them.
 */
private fun normalize(value: String): String = value
    .lowercase()
    .replace('（', '(')
    .replace('）', ')')
    .replace(Regex("\\(.*?\\)"), "")
    .filter { it.isLetterOrDigit() }

private fun albumMatches(actual: String, expected: String): Boolean {
    val a = normalize(actual)
    val e = normalize(expected)
    // Both sides must be non-empty after normalizing, so a name made only of bracketed text or
    // punctuation never matches. Containment in either direction is accepted: "fearless" matches
    // "fearlesstaylorsversion".
    return a.isNotEmpty() && e.isNotEmpty() && (a == e || a.contains(e) || e.contains(a))
}

private fun artistsMatch(expected: String, actual: String): Boolean {
    // Both half-width and full-width forms of each separator split names.
    val separators = Regex("[/／,，、&＆+＋|｜;；]")
    val expectedNames = expected.split(separators)
        .map { normalize(it) }
        .filter { it.isNotEmpty() }
    val actualNames = actual.split(separators)
        .map { normalize(it) }
        .filter { it.isNotEmpty() }
    // One matching pair is enough: expected "A & B" and actual "B/C" match on "b".
    return expectedNames.any { e ->
        actualNames.any { a -> a == e || a.contains(e) || e.contains(a) }
    }
}

/**
 * 按来源加载某歌手的热门歌曲，返回 [Song] 列表；为空或失败时回退按歌手名搜索。
 */
suspend fun loadArtist(artist: Artist): List<Song> = when (artist.source) {
    // The hot-songs request (limit 120) is skipped when the id is not numeric; null, a failure or
    // an empty list all lead to a name search of 60.
    SongSource.NETEASE -> {
        val id = rawId(artist.id).toLongOrNull()
        id?.let { runCatching { NetEaseApi.artistHotSongs(it, 120) }.getOrNull()?.takeIf { list -> list.isNotEmpty() } }
            ?: runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
    }
    SongSource.QQ -> {
        val raw = artist.id.substringAfter('-', artist.id)
        // An empty raw id is passed as null. `orEmpty` turns a failure into an empty list, and
        // `ifEmpty` then triggers the name search.
        runCatching { QQMusicApi.artistHotSongs(raw.ifEmpty { null }, 300) }.getOrNull().orEmpty()
            .ifEmpty { runCatching { QQMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList()) }
    }
    // Failure and empty results fall back to a name search, just as in the QQ branch.
    SongSource.KUGOU -> runCatching { KugouMusicApi.artistSongs(artist.id.substringAfter('-', artist.id), 1, 100) }
        .getOrNull().orEmpty()
        .ifEmpty { runCatching { KugouMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList()) }
    else -> runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
}
