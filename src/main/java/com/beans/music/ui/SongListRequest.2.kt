package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Song
import com.beans.music.model.SongSource

/**
 * Drops everything up to the first '-', so "x-123" gives "123"; an id with no '-' is returned
 * unchanged.
 */
private fun rawId(id: String): String = id.substringAfter('-', id)

/**
 * 按来源加载某专辑的歌曲，返回 [Song] 列表。
 *
 * - 网易云：先取专辑歌曲；为空或失败时回退名称搜索。
 * - 其他来源：按「艺人 + 专辑名」及专辑名搜索歌曲，再按专辑和艺人过滤。
 */
suspend fun loadAlbum(album: Album): List<Song> {
    if (album.source == SongSource.NETEASE) {
        val id = rawId(album.id).toLongOrNull()
        if (id != null) {
            runCatching { NetEaseApi.albumSongs(id) }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
        }
    }

    val artist = album.artistName.trim()
    // A blank artist name ends the search because every result must pass the artist filter.
    if (artist.isBlank()) return emptyList()

    val queries = listOf("$artist ${album.name}", album.name).distinct()
    for (query in queries) {
        val rawSongs = runCatching {
            when (album.source) {
                SongSource.NETEASE -> NetEaseApi.search(query, 100)
                SongSource.QQ -> QQMusicApi.searchSongs(query, 100)
                SongSource.KUGOU -> KugouMusicApi.searchSongs(query, 100)
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
        val filtered = rawSongs
            .filter { albumMatches(it.album, album.name) && artistsMatch(artist, it.artists) }
            .distinctBy { it.identityKey }
        // Queries are tried in order, and the first one that yields any matching song wins.
        if (filtered.isNotEmpty()) return filtered
    }
    return emptyList()
}

private fun normalize(value: String): String = value
    .lowercase()
    .replace('（', '(')
    .replace('）', ')')
    .replace(Regex("\\(.*?\\)"), "")
    .filter { it.isLetterOrDigit() }

private fun albumMatches(actual: String, expected: String): Boolean {
    val a = normalize(actual)
    val e = normalize(expected)
    // The empty checks matter because contains("") is always true: a title that normalizes to
    // nothing, such as "(Live)", would otherwise match every album.
    return a.isNotEmpty() && e.isNotEmpty() && (a == e || a.contains(e) || e.contains(a))
}

private fun artistsMatch(expected: String, actual: String): Boolean {
    val separators = Regex("[/／,，、&＆+＋|｜;；]")
    val expectedNames = expected.split(separators)
        .map { normalize(it) }
        .filter { it.isNotEmpty() }
    val actualNames = actual.split(separators)
        .map { normalize(it) }
        .filter { it.isNotEmpty() }
    // One shared name is enough: "A & B" matches a song credited only to "b".
    return expectedNames.any { e ->
        actualNames.any { a -> a == e || a.contains(e) || e.contains(a) }
    }
}

/**
 * 按来源加载某歌手的热门歌曲，返回 [Song] 列表；为空或失败时回退按歌手名搜索。
 */
suspend fun loadArtist(artist: Artist): List<Song> = when (artist.source) {
    SongSource.NETEASE -> {
        val id = rawId(artist.id).toLongOrNull()
        // A non-numeric id, a failed call or an empty hot list all fall back to a name search.
        id?.let { runCatching { NetEaseApi.artistHotSongs(it, 120) }.getOrNull()?.takeIf { list -> list.isNotEmpty() } }
            ?: runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
    }
    SongSource.QQ -> {
        val raw = artist.id.substringAfter('-', artist.id)
        // An empty id is passed as null, so the lookup gets only the name.
        runCatching { QQMusicApi.artistHotSongs(raw.ifEmpty { null }, 300) }.getOrNull().orEmpty()
            .ifEmpty { runCatching { QQMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList()) }
    }
    SongSource.KUGOU -> runCatching { KugouMusicApi.artistSongs(artist.id.substringAfter('-', artist.id), 1, 100) }
        .getOrNull().orEmpty()
        .ifEmpty { runCatching { KugouMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList()) }
    else -> runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
}
