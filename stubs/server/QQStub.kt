// Stand-in for QQ Music (c.y.qq.com fcg endpoints, u.y.qq.com musicu CGI, the y.qq.com home page):
// search, charts, playlists, likes, lyrics, vkey song URLs (served by StubServer's /audio/), login checks.
package com.beans.music.stubs

import com.beans.music.stubs.StubServer.Call
import com.beans.music.stubs.StubServer.Reply
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers QQ Music style requests from the shared Catalog: musicu posts are split into their "req"
 * entries, each answered by module name, the root page of y.qq.com gets the home page, and any
 * other request is routed by the last segment of its path, with null for paths it does not know.
 * Songs, albums and singers get mids made of a letter prefix and the zero-padded catalog id. A
 * request counts as logged in only when it carries a uin and a music key that is neither empty nor
 * in expiredKeys; the key comes from comm or from cookies. Likes, created playlists and deleted
 * playlist ids live in maps and sets shared by all requests, and each user's like list is copied
 * from the catalog the first time it is read. The liked list and the daily list get ids made from
 * LIKED_BASE or DAILY_BASE plus the user id, and dissSongs turns those ids back into songs. Song
 * URLs from vkey are file names served under StubServer's /audio/ path.
 */
object QQStub : StubServer.Service {
    private const val LIKED_BASE = 8_000_000_000L
    private const val DAILY_BASE = 7_000_000_000L

    /** Music keys a test has declared expired: vkey answers 104003, logged-in calls answer 1000. */
    val expiredKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val liked = ConcurrentHashMap<Long, MutableList<Long>>()
    private data class Created(val user: Long, val tid: Long, val name: String)
    private val created = java.util.Collections.synchronizedList(mutableListOf<Created>())
    private val deleted: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val nextTid = AtomicLong(5000)

    private fun mid(s: Catalog.Song) = "S%012d".format(s.id)
    private fun mediaMid(s: Catalog.Song) = "M%012d".format(s.id)
    private fun albumMid(a: Catalog.Album) = "A%012d".format(a.id)
    private fun singerMid(a: Catalog.Artist) = "R%012d".format(a.id)
    fun bySongMid(m: String?) = Catalog.songs.firstOrNull { mid(it) == m }
    fun byMediaMid(m: String?) = Catalog.songs.firstOrNull { mediaMid(it) == m }

    private fun o(vararg pairs: Pair<String, Any?>) = JSONObject(mapOf(*pairs))
    private fun ok(vararg pairs: Pair<String, Any?>) = Reply.json(o("code" to 0, *pairs).toString())

    private fun singers(s: Catalog.Song) = s.artists.map { o("id" to it.id, "mid" to singerMid(it), "name" to it.name) }
    private fun songOld(s: Catalog.Song) = o(
        "songid" to s.id, "songmid" to mid(s), "songname" to s.title, "singer" to singers(s),
        "albumid" to s.album.id, "albummid" to albumMid(s.album), "albumname" to s.album.name,
        "interval" to s.duration, "strMediaMid" to mediaMid(s), "pay" to o("payplay" to if (s.vip) 1 else 0),
    )
    private fun songNew(s: Catalog.Song) = o(
        "id" to s.id, "mid" to mid(s), "name" to s.title, "title" to s.title, "singer" to singers(s),
        "album" to o("id" to s.album.id, "mid" to albumMid(s.album), "name" to s.album.name),
        "interval" to s.duration, "file" to o("media_mid" to mediaMid(s)), "pay" to o("pay_play" to if (s.vip) 1 else 0),
    )

    /** Songs matching every whitespace-separated word of [kw]. */
    private fun search(kw: String) = kw.split(' ').filter { it.isNotBlank() }.map { Catalog.search(it).toSet() }
        .reduceOrNull { a, b -> a intersect b }.orEmpty().toList()

    // ---- login ----

    private fun digits(v: String?) = v.orEmpty().filter { it.isDigit() }.trimStart('0')

    /** The user whose uin and (unexpired) music key the request carries. */
    private fun user(call: Call, comm: JSONObject? = null): Catalog.User? {
        val uin = digits(comm?.optString("uin")).ifEmpty { digits(call.cookie("uin")) }
        val key = comm?.optString("authst").orEmpty().ifEmpty { call.cookie("qm_keyst") ?: call.cookie("qqmusic_key") ?: "" }
        if (key.isEmpty() || key in expiredKeys) return null
        return Catalog.users.firstOrNull { it.id.toString() == uin }
    }

    private fun likedOf(u: Catalog.User) = liked.getOrPut(u.id) { java.util.Collections.synchronizedList(u.liked.map { it.id }.toMutableList()) }
    private fun likedSongs(u: Catalog.User) = likedOf(u).toList().mapNotNull { Catalog.song(it) }
    /** 每日30首: the songs the user has not liked yet. */
    private fun dailySongs(u: Catalog.User) = Catalog.songs.filter { it.id !in likedOf(u) }

    /** Own lists (dirid 201 = 我喜欢) as fcg_user_created_diss / GetUserPlaylist items. */
    private fun ownLists(u: Catalog.User): List<JSONObject> =
        listOf(o("tid" to LIKED_BASE + u.id, "dirid" to 201, "diss_name" to "我喜欢", "diss_cover" to "", "song_cnt" to likedOf(u).size)) +
            u.playlists.filter { it.id !in deleted }.map { o("tid" to it.id, "dirid" to it.id, "diss_name" to it.name, "diss_cover" to "", "song_cnt" to it.songs.size) } +
            created.filter { it.user == u.id && it.tid !in deleted }.map { o("tid" to it.tid, "dirid" to it.tid, "diss_name" to it.name, "diss_cover" to "", "song_cnt" to 0) }

    private fun dissSongs(id: Long): Pair<String, List<Catalog.Song>>? {
        Catalog.playlist(id)?.let { return it.name to it.songs }
        Catalog.users.firstOrNull { it.id == id - LIKED_BASE }?.let { return "我喜欢" to likedSongs(it) }
        Catalog.users.firstOrNull { it.id == id - DAILY_BASE }?.let { return "每日30首" to dailySongs(it) }
        return created.firstOrNull { it.tid == id }?.let { it.name to emptyList() }
    }

    override fun handle(call: Call): Reply? {
        if (call.host == "u.y.qq.com" && call.path == "/cgi-bin/musicu.fcg") return musicu(call)
        if (call.host == "y.qq.com" && call.path == "/") return home()
        val p = call.params
        val page = p["p"]?.toIntOrNull() ?: 1
        val num = (p["n"] ?: p["num"] ?: p["song_num"])?.toIntOrNull() ?: 30
        val begin = (p["begin"] ?: p["song_begin"] ?: p["sin"])?.toIntOrNull() ?: 0
        return when (call.path.substringAfterLast('/')) {
            "client_search_cp" -> if (p["t"] == "8") {
                val albums = Catalog.searchAlbums(p["w"].orEmpty())
                ok("data" to o("album" to o("list" to Catalog.page(albums, page, num).map {
                    o("albumMID" to albumMid(it), "albumName" to it.name, "singerName" to it.artist.name, "song_count" to Catalog.songsOn(it).size)
                })))
            } else {
                val songs = search(p["w"].orEmpty())
                ok("data" to o("song" to o("curpage" to page, "totalnum" to songs.size, "list" to Catalog.page(songs, page, num).map(::songOld))))
            }
            "smartbox_new.fcg" -> ok("data" to o("singer" to o("itemlist" to Catalog.searchArtists(p["key"].orEmpty()).map {
                o("id" to it.id.toString(), "mid" to singerMid(it), "name" to it.name, "pic" to "")
            })))
            "gethotkey.fcg" -> ok("data" to o("hotkey" to Catalog.hotKeywords.mapIndexed { i, k -> o("k" to "$k ", "n" to 1000 - i) }))
            "fcg_myqq_toplist.fcg" -> ok("data" to o("topList" to Catalog.charts.map { c ->
                o("id" to c.id, "topTitle" to c.name, "picUrl" to "", "songList" to c.songs.take(3).map { o("songname" to it.title, "singername" to it.artistNames) })
            }))
            "fcg_v8_toplist_cp.fcg" -> Catalog.chart(p["topid"]?.toLongOrNull() ?: -1)?.let { c ->
                ok("topinfo" to o("ListName" to c.name), "total_song_num" to c.songs.size,
                    "songlist" to c.songs.drop(begin).take(num).map { o("data" to songOld(it)) })
            } ?: Reply.json("""{"code":-1}""")
            "fcg_ucc_getcdinfo_byids_cp.fcg" -> dissSongs(p["disstid"]?.toLongOrNull() ?: -1)?.let { (name, songs) ->
                ok("cdlist" to listOf(o("disstid" to p["disstid"], "dissname" to name, "logo" to "", "songnum" to songs.size,
                    "songlist" to songs.drop(begin).take(num).map(::songOld))))
            } ?: ok("cdlist" to emptyList<Any>())
            "fcg_musiclist_getmyfav.fcg" -> user(call)?.let { u ->
                ok("data" to o("dirinfo" to o("dissid" to LIKED_BASE + u.id, "title" to "我喜欢"), "songlist" to likedSongs(u).map(::songNew)))
            } ?: Reply.json("""{"code":1000}""")
            "fcg_user_created_diss" -> Catalog.users.firstOrNull { it.id.toString() == digits(p["hostuin"]) }?.let { u ->
                ok("data" to o("hostuin" to u.id, "disslist" to ownLists(u)))
            } ?: ok("data" to o("disslist" to emptyList<Any>()))
            // Collected lists: the stand-in users collect none.
            "fcg_get_profile_order_asset.fcg" -> ok("data" to o("cdlist" to emptyList<Any>()))
            "fcg_get_profile_homepage.fcg" -> user(call)?.takeIf { it.id.toString() == digits(p["userid"]) }?.let { u ->
                ok("data" to o("creator" to o("uin" to u.id, "nick" to u.nickname, "headpic" to "", "isvip" to 0, "svip" to 0)))
            } ?: Reply.json("""{"code":1000,"msg":"not login"}""")
            "fcg_music_add2songdir.fcg", "fcg_music_delbatchsong.fcg" -> user(call)?.let { u ->
                val ids = p["midlist"].orEmpty().split(',').mapNotNull { bySongMid(it)?.id }
                like(u, ids, call.path.endsWith("add2songdir.fcg"))
                ok()
            } ?: Reply.json("""{"code":1000}""")
            "create_playlist.fcg" -> user(call)?.let { u ->
                val tid = nextTid.incrementAndGet()
                created += Created(u.id, tid, p["name"].orEmpty())
                ok("dirid" to tid, "tid" to tid)
            } ?: Reply.json("""{"code":1000}""")
            "fcg_fav_modsongdir.fcg" -> {
                val code = if (user(call) == null) 1000 else 0.also { p["deldirids"]?.toLongOrNull()?.let(deleted::add) }
                val json = """{"code":$code}"""
                if (p["format"] == "fs") Reply.text("<html><body><script>document.domain=\"qq.com\";frameElement.callback($json);</script></body></html>", type = "text/html")
                else Reply.json(json)
            }
            "fcg_v8_singer_track_cp.fcg" -> ok("data" to o("list" to singer(p["singer_mid"])
                .let { Catalog.songsBy(it ?: return@let emptyList()) }.drop(begin).take(num).map { o("musicData" to songOld(it)) }))
            "fcg_v8_singer_album.fcg" -> ok("data" to o("list" to Catalog.albums.filter { it.artist == singer(p["singer_mid"]) }.map {
                o("albumMID" to albumMid(it), "albumName" to it.name, "pic" to "", "songnum" to Catalog.songsOn(it).size)
            }))
            // The catalog has no comments.
            "fcg_global_comment_h5.fcg" -> ok("comment" to o("commentlist" to emptyList<Any>(), "commenttotal" to 0), "hot_comment" to o("commentlist" to emptyList<Any>()))
            "fcg_query_lyric_new.fcg" -> {
                // JSONP like the real endpoint; ':' '.' and spaces come back as HTML entities.
                val s = bySongMid(p["songmid"])?.takeIf { it.lyric.isNotEmpty() }
                val body = if (s == null) o("retcode" to -1901, "code" to -1901) else o(
                    "retcode" to 0, "code" to 0,
                    "lyric" to s.lrc().replace(":", "&#58;").replace(".", "&#46;").replace(" ", "&#32;"),
                    "trans" to s.lrc(s.translation),
                )
                Reply.text("MusicJsonCallback($body)", type = "application/javascript; charset=utf-8")
            }
            "fcg_play_single_song.fcg" -> ok("data" to listOfNotNull(bySongMid(p["songmid"])?.let(::songNew)))
            "fcg_get_diss_by_tag.fcg" -> ok("data" to o("list" to Catalog.playlists.map {
                o("dissid" to it.id, "dissname" to it.name, "imgurl" to "", "creator" to o("name" to it.creator))
            }))
            else -> null
        }
    }

    private fun singer(mid: String?) = Catalog.artists.firstOrNull { singerMid(it) == mid }

    private fun like(u: Catalog.User, ids: List<Long>, add: Boolean) {
        val list = likedOf(u)
        synchronized(list) {
            list.removeAll(ids)
            if (add) list.addAll(0, ids)
        }
    }

    /** Home page with the SSR data the app scrapes (hot recommended playlists, no covers). */
    private fun home(): Reply {
        val hot = Catalog.playlists.map { o("cover" to "", "title" to it.name, "song_cnt" to it.songs.size, "content_id" to it.id) }
        return Reply.text("<html><body><script>window.__INITIAL_DATA__ = ${o("hotRecommend" to hot)}</script></body></html>", type = "text/html; charset=utf-8")
    }

    private fun musicu(call: Call): Reply {
        val req = JSONObject(call.text)
        val comm = req.optJSONObject("comm") ?: JSONObject()
        val out = JSONObject().put("code", 0)
        for (key in req.keys().asSequence().filter { it.startsWith("req") }.toList()) {
            val r = req.getJSONObject(key)
            val param = r.optJSONObject("param") ?: JSONObject()
            out.put(key, module(call, comm, r.optString("module") + "." + r.optString("method"), param))
        }
        return Reply.json(out.toString())
    }

    private fun module(call: Call, comm: JSONObject, name: String, param: JSONObject): JSONObject {
        fun data(vararg pairs: Pair<String, Any?>) = o("code" to 0, "data" to o(*pairs))
        val denied = o("code" to 1000)
        return when (name) {
            "music.search.SearchCgiService.DoSearchForQQMusicDesktop" -> {
                val kw = param.optString("query")
                val n = param.optInt("num_per_page", 20)
                data("body" to when (param.optInt("search_type")) {
                    1 -> o("singer" to o("list" to Catalog.searchArtists(kw).take(n).map {
                        o("singerMID" to singerMid(it), "singerName" to it.name, "singerID" to it.id, "singerPic" to "")
                    }))
                    2 -> o("album" to o("list" to Catalog.searchAlbums(kw).take(n).map {
                        o("albumMID" to albumMid(it), "albumName" to it.name, "singerName" to it.artist.name, "albumPic" to "")
                    }))
                    else -> o("song" to o("list" to search(kw).take(n).map(::songNew)))
                })
            }
            "music.musicasset.PlaylistDetailWrite.AddSonglist", "music.musicasset.PlaylistDetailWrite.DelSonglist" -> {
                val u = user(call, comm) ?: return denied
                val songs = param.optJSONArray("v_songInfo") ?: JSONArray()
                val ids = (0 until songs.length()).map { songs.getJSONObject(it).optLong("songId") }.filter { Catalog.song(it) != null }
                like(u, ids, name.endsWith("AddSonglist"))
                data()
            }
            "music.srfDissInfo.DissInfo.CgiGetDiss" -> {
                val u = user(call, comm) ?: return denied
                val b = param.optInt("song_begin")
                data("dirinfo" to o("title" to "我喜欢"), "songlist" to likedSongs(u).drop(b).take(param.optInt("song_num", 300)).map(::songNew))
            }
            "music.musichallSong.PlayListDataServer.GetUserPlaylist" -> {
                val u = Catalog.users.firstOrNull { it.id == param.optLong("uin") }
                data("v_playlist" to if (u == null || param.optInt("order") != 1) emptyList() else ownLists(u))
            }
            "vkey.GetVkeyServer.CgiGetVkey" -> vkey(call, comm, param)
            "music.login.LoginServer.Login" -> {
                val u = Catalog.users.firstOrNull { it.id == param.optLong("musicid") }
                if (u == null || param.optString("refresh_key").isEmpty()) return denied
                val key = "Q_H_L_" + java.util.UUID.randomUUID().toString().replace("-", "")
                data("musicid" to u.id, "musickey" to key, "refresh_key" to "R_" + key.takeLast(12), "keyExpiresIn" to 259200)
            }
            "recommend.RecommendFeedServer.get_recommend_feed" -> {
                val u = user(call, comm) ?: return denied
                data("v_shelf" to listOf(o("title" to "为你推荐", "v_niche" to listOf(o("v_card" to listOf(
                    o("id" to (DAILY_BASE + u.id).toString(), "title" to "每日30首", "cover" to ""),
                ))))))
            }
            "music.recommend.TrackRelationServer.GetSimilarSongs" -> {
                val s = Catalog.song(param.optLong("songid")) ?: return o("code" to 2000)
                data("vecSong" to Catalog.songs.filter { it != s && it.artists.any { a -> a in s.artists } }.map(::songNew))
            }
            else -> o("code" to 500001)
        }
    }

    /**
     * One filename per request. VIP songs are refused to everyone (104003, the stand-in has no VIP
     * users), as is every song for an expired key; F000 / M800 need VIP and come back empty (result 0).
     */
    private fun vkey(call: Call, comm: JSONObject, param: JSONObject): JSONObject {
        val song = bySongMid(param.optJSONArray("songmid")?.optString(0))
        val file = param.optJSONArray("filename")?.optString(0).orEmpty()
        val br = file.take(4)
        val key = comm.optString("authst")
        val refused = song == null || song.vip || (key.isNotEmpty() && user(call, comm) == null)
        val purl = when {
            refused || br == "F000" || br == "M800" -> ""
            else -> "qq-${mid(song!!)}-$br.wav?guid=${param.optString("guid")}&vkey=${key.hashCode()}&uin=${param.optString("uin")}&fromtag=66"
        }
        return o("code" to 0, "data" to o(
            "sip" to listOf(StubServer.base + "/audio/"),
            "midurlinfo" to listOf(o("songmid" to song?.let(::mid), "filename" to file, "purl" to purl, "result" to if (refused) 104003 else 0)),
        ))
    }
}
