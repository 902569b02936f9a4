// Stand-in for NetEase Cloud Music's plain web API (music.163.com/api/...): search, hot words,
// the account and playlists of the MUSIC_U cookie's user, charts, recommendations, playlist /
// album / artist songs, lyrics and song URLs, all computed from the Catalog.
package com.beans.music.stubs

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every answer is built from the in-memory Catalog rather than NetEase's data, so only catalog
 * songs, albums, artists, users and lists exist.
 */
object NetEaseStub : StubServer.Service {
    /** Id of a user's "我喜欢的音乐" list: the user's own id. */
    private fun likedList(user: Catalog.User) = Catalog.SongList(user.id, "我喜欢的音乐", user.nickname, "", user.liked)

    private val fmCursor = AtomicInteger()

    override fun handle(call: StubServer.Call): StubServer.Reply? {
        // Login is plain: any MUSIC_U is the catalog user with that id, else the first user.
        val user = call.cookie("MUSIC_U")?.takeIf { it.isNotEmpty() }
            ?.let { c -> Catalog.users.firstOrNull { it.id.toString() == c } ?: Catalog.users.first() }
        val p = call.path
        val limit = call.param("limit")?.toIntOrNull() ?: 30
        val needsLogin = p in setOf("/api/v1/discovery/recommend/resource", "/api/v3/discovery/recommend/songs", "/api/v1/radio/get")
        if (needsLogin && user == null) return reply(o("code" to 301, "message" to "需要登录"))
        val body: JSONObject = when {
            p == "/api/cloudsearch/pc" -> {
                val kw = call.param("s").orEmpty()
                val offset = call.param("offset")?.toIntOrNull() ?: 0
                fun <T> cut(l: List<T>) = l.drop(offset).take(limit)
                o("result" to when (call.param("type")) {
                    "100" -> o("artists" to arr(cut(Catalog.searchArtists(kw)).map { o("id" to it.id, "name" to it.name, "picUrl" to "") }))
                    "10" -> o("albums" to arr(cut(Catalog.searchAlbums(kw)).map { album(it) }))
                    else -> Catalog.search(kw).let { o("songs" to arr(cut(it).map { s -> song(s) }), "songCount" to it.size) }
                })
            }
            p == "/api/search/hot" -> o("result" to o("hots" to arr(Catalog.hotKeywords.map { o("first" to it) })))
            p == "/api/nuser/account/get" -> o(
                "account" to user?.let { o("id" to it.id) },
                // Stand-ins answer not-VIP.
                "profile" to user?.let { o("userId" to it.id, "nickname" to it.nickname, "avatarUrl" to "", "vipType" to 0) },
            )
            p == "/api/user/playlist" -> {
                val owner = Catalog.users.firstOrNull { it.id.toString() == call.param("uid") }
                val lists = owner?.let { listOf(likedList(it)) + it.playlists }.orEmpty()
                o("playlist" to arr(lists.map { playlist(it, if (owner != null && it.id == owner.id) 5 else 0) }))
            }
            p == "/api/v1/discovery/recommend/resource" ->
                o("recommend" to arr(Catalog.playlists.filterNot { it in user!!.playlists }.map { playlist(it, picUrl = true) }))
            p == "/api/personalized/playlist" -> o("result" to arr(Catalog.playlists.take(limit).map { playlist(it, picUrl = true) }))
            p == "/api/toplist" -> o("list" to arr(Catalog.charts.map {
                o("id" to it.id, "name" to it.name, "coverImgUrl" to "", "updateFrequency" to "每天更新")
            }))
            p == "/api/v3/discovery/recommend/songs" -> {
                // Songs not yet liked, those by the liked songs' artists first.
                val liked = user!!.liked
                val picks = Catalog.songs.filterNot { it in liked }
                    .sortedByDescending { s -> s.artists.count { a -> liked.any { a in it.artists } } }
                o("data" to o("dailySongs" to arr(picks.map { song(it) })))
            }
            p == "/api/personalized/newsong" -> o("result" to arr(
                Catalog.songs.sortedByDescending { it.album.year }.take(limit).map { o("id" to it.id, "name" to it.title, "song" to song(it, old = true)) },
            ))
            p == "/api/v1/radio/get" -> {
                // Unlike NetEase's personal FM, which picks for each listener, this walks the
                // catalog in order, three songs a call, on one cursor shared by all users: with 10
                // songs the calls give songs 0–2, 3–5, 6–8, then 9, 0, 1.
                val start = fmCursor.getAndAdd(3)
                o("data" to arr((0 until 3).map { song(Catalog.songs[(start + it) % Catalog.songs.size], old = true) }))
            }
            p == "/api/v6/playlist/detail" -> {
                val id = call.param("id")?.toLongOrNull()
                val list = id?.let { Catalog.playlist(it) ?: Catalog.chart(it) ?: Catalog.users.firstOrNull { u -> u.id == it }?.let(::likedList) }
                    ?: return reply(o("code" to 404, "message" to "歌单不存在"))
                // As on the real service, without a login only the first few tracks come in full;
                // trackIds always lists them all.
                val n = if (user == null) 3 else call.param("n")?.toIntOrNull() ?: 1000
                o("playlist" to playlist(list).put("tracks", arr(list.songs.take(n).map { song(it) }))
                    .put("trackIds", arr(list.songs.map { o("id" to it.id) })))
            }
            p == "/api/v3/song/detail" -> {
                val ids = JSONArray(call.param("c") ?: "[]").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("id") } }
                o("songs" to arr(ids.mapNotNull { Catalog.song(it) }.map { song(it) }))
            }
            p.startsWith("/api/v1/album/") -> {
                val album = p.substringAfterLast('/').toLongOrNull()?.let { Catalog.album(it) }
                    ?: return reply(o("code" to 404, "message" to "专辑不存在"))
                o("album" to album(album), "songs" to arr(Catalog.songsOn(album).map { song(it) }))
            }
            p.startsWith("/api/v1/artist/") -> {
                val artist = p.substringAfterLast('/').toLongOrNull()?.let { Catalog.artist(it) }
                    ?: return reply(o("code" to 404, "message" to "歌手不存在"))
                o("artist" to o("id" to artist.id, "name" to artist.name), "hotSongs" to arr(Catalog.songsBy(artist).map { song(it) }))
            }
            p == "/api/song/lyric" -> {
                val s = call.param("id")?.toLongOrNull()?.let { Catalog.song(it) }
                o("lrc" to o("lyric" to s?.lrc().orEmpty()), "tlyric" to o("lyric" to s?.lrc(s.translation).orEmpty()))
            }
            p == "/api/song/enhance/player/url/v1" -> {
                val level = call.param("level") ?: "standard"
                val ids = JSONArray(call.param("ids") ?: "[]").let { a -> (0 until a.length()).map { a.getLong(it) } }
                // Unpaid: VIP songs get no URL.
                o("data" to arr(ids.map { id ->
                    val s = Catalog.song(id)
                    o("id" to id, "level" to level, "url" to s?.takeIf { !it.vip }?.let { StubServer.audioUrl("netease-$id-$level") })
                }))
            }
            else -> return null
        }
        return reply(body)
    }

    private fun reply(body: JSONObject) = StubServer.Reply.json(body.apply { if (!has("code")) put("code", 200) }.toString())

    private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun arr(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }

    /** New shape (ar / al / dt) or the older one (artists / album / duration). */
    private fun song(s: Catalog.Song, old: Boolean = false) = o(
        "id" to s.id, "name" to s.title, "fee" to if (s.vip) 1 else 0,
        (if (old) "artists" else "ar") to arr(s.artists.map { o("id" to it.id, "name" to it.name) }),
        (if (old) "album" else "al") to o("id" to s.album.id, "name" to s.album.name, "picUrl" to ""),
        (if (old) "duration" else "dt") to s.duration * 1000L,
    )

    private fun album(a: Catalog.Album) = o(
        "id" to a.id, "name" to a.name, "picUrl" to "", "size" to Catalog.songsOn(a).size,
        "artist" to o("id" to a.artist.id, "name" to a.artist.name),
    )

    /**
     * Image URLs are always empty strings here, in playlists as in songs and albums, where NetEase
     * answers with picture links.
     */
    private fun playlist(l: Catalog.SongList, specialType: Int = 0, picUrl: Boolean = false) = o(
        "id" to l.id, "name" to l.name, (if (picUrl) "picUrl" else "coverImgUrl") to "", "trackCount" to l.songs.size,
        "creator" to o("nickname" to l.creator), "specialType" to specialType,
    )
}
