// Stand-in data: the small music catalog every service stand-in answers from, each in its own
// JSON shape (read from catalog.json on the test classpath).
package com.beans.music.stubs

import org.json.JSONArray
import org.json.JSONObject

object Catalog {
    data class Artist(val id: Long, val name: String)
    data class Album(val id: Long, val name: String, val artist: Artist, val year: Int)
    data class Song(
        val id: Long,
        val title: String,
        val artists: List<Artist>,
        val album: Album,
        val duration: Int,
        val vip: Boolean,
        val lyric: List<Pair<Double, String>>,
        val translation: List<Pair<Double, String>>,
    ) {
        val artistNames: String get() = artists.joinToString(" / ") { it.name }
        /** LRC text of [lines], e.g. "[00:01.20]line". */
        fun lrc(lines: List<Pair<Double, String>> = lyric): String = lines.joinToString("\n") { (t, s) ->
            val cs = (t * 100).toLong()
            "[%02d:%02d.%02d]%s".format(cs / 6000, cs / 100 % 60, cs % 100, s)
        }
    }
    data class SongList(val id: Long, val name: String, val creator: String, val description: String, val songs: List<Song>)
    data class User(val id: Long, val nickname: String, val vip: Int, val playlists: List<SongList>, val liked: List<Song>)

    val root: JSONObject by lazy {
        JSONObject(Catalog::class.java.getResourceAsStream("/catalog.json")!!.readBytes().toString(Charsets.UTF_8))
    }

    val artists: List<Artist> by lazy { root.getJSONArray("artists").objects().map { Artist(it.getLong("id"), it.getString("name")) } }
    val albums: List<Album> by lazy {
        root.getJSONArray("albums").objects().map { o ->
            Album(o.getLong("id"), o.getString("name"), artist(o.getLong("artist"))!!, o.optInt("year"))
        }
    }
    val songs: List<Song> by lazy {
        root.getJSONArray("songs").objects().map { o ->
            Song(
                o.getLong("id"), o.getString("title"),
                o.getJSONArray("artists").longs().map { artist(it)!! },
                album(o.getLong("album"))!!, o.getInt("duration"), o.optBoolean("vip"),
                lines(o.optJSONArray("lyric")), lines(o.optJSONArray("translation")),
            )
        }
    }
    val playlists: List<SongList> by lazy { lists("playlists") }
    val charts: List<SongList> by lazy { lists("charts") }
    val hotKeywords: List<String> by lazy { root.getJSONArray("hotKeywords").let { a -> (0 until a.length()).map { a.getString(it) } } }
    val users: List<User> by lazy {
        root.getJSONArray("users").objects().map { o ->
            User(o.getLong("id"), o.getString("nickname"), o.optInt("vip"),
                o.getJSONArray("playlists").longs().map { playlist(it)!! },
                o.getJSONArray("liked").longs().map { song(it)!! })
        }
    }

    fun artist(id: Long) = artists.firstOrNull { it.id == id }
    fun album(id: Long) = albums.firstOrNull { it.id == id }
    fun song(id: Long) = songs.firstOrNull { it.id == id }
    fun playlist(id: Long) = playlists.firstOrNull { it.id == id }
    fun chart(id: Long) = charts.firstOrNull { it.id == id }
    fun songsBy(artist: Artist) = songs.filter { artist in it.artists }
    fun songsOn(album: Album) = songs.filter { it.album == album }

    /** Songs whose title, artist or album contains [keyword] (case-insensitive). */
    fun search(keyword: String): List<Song> {
        val k = keyword.trim().lowercase()
        if (k.isEmpty()) return emptyList()
        return songs.filter { s ->
            s.title.lowercase().contains(k) || s.album.name.lowercase().contains(k) ||
                s.artists.any { it.name.lowercase().contains(k) }
        }
    }
    fun searchArtists(keyword: String) = artists.filter { it.name.lowercase().contains(keyword.trim().lowercase()) }
    fun searchAlbums(keyword: String) = albums.filter {
        val k = keyword.trim().lowercase()
        it.name.lowercase().contains(k) || it.artist.name.lowercase().contains(k)
    }

    /** A page of [items]: [page] starts at 1. */
    fun <T> page(items: List<T>, page: Int, size: Int): List<T> = items.drop(((page - 1).coerceAtLeast(0)) * size).take(size)

    private fun lists(key: String) = root.getJSONArray(key).objects().map { o ->
        SongList(o.getLong("id"), o.getString("name"), o.optString("creator"), o.optString("description"),
            o.getJSONArray("songs").longs().map { song(it)!! })
    }
    private fun lines(a: JSONArray?): List<Pair<Double, String>> =
        a?.let { (0 until it.length()).map { i -> it.getJSONArray(i).let { l -> l.getDouble(0) to l.getString(1) } } } ?: emptyList()
    fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.longs(): List<Long> = (0 until length()).map { getLong(it) }
}
