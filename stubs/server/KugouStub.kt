// Stand-in for KuGou Music (kugou.com): mobilecdn search / playlist / rank / singer lists,
// m.kugou.com recommended playlists, gateway daily picks, FM, profile, the user's playlists and liked
// songs, krcs + lyrics, wwwapi play URL.
package com.beans.music.stubs

import com.beans.music.stubs.StubServer.Reply
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object KugouStub : StubServer.Service {

    /** 128k, 320k and flac hashes of a song. */
    fun hashes(s: Catalog.Song) = listOf(s.id, s.id * 1000 + 320, s.id * 1000 + 999).map { "%032X".format(it) }
    fun byHash(h: String?) = Catalog.songs.firstOrNull { h?.uppercase() in hashes(it) }
    private fun accessKey(s: Catalog.Song) = "AK%08d".format(s.id)

    override fun handle(call: StubServer.Call): Reply? {
        val p = call.params
        val kw = p["keyword"].orEmpty()
        val page = p["page"]?.toIntOrNull() ?: 1
        val size = p["pagesize"]?.toIntOrNull() ?: 30
        fun paged(songs: List<Catalog.Song>) = if (size <= 0) songs else Catalog.page(songs, page, size)
        val user = Catalog.users.firstOrNull { it.id.toString() == p["userid"] }
        return when (call.path) {
            "/api/v3/search/song" -> ok(info(paged(Catalog.search(kw)).map(::song)))
            "/api/v3/search/singer" -> ok(JSONArray(Catalog.searchArtists(kw).take(size).map {
                JSONObject().put("singerid", it.id).put("singername", it.name).put("imgurl", "http://singerimg.kugou.com/{size}/${it.id}.jpg")
            }))
            "/api/v3/search/album" -> ok(info(Catalog.searchAlbums(kw).take(size).map {
                JSONObject().put("albumid", it.id).put("albumname", it.name).put("singername", it.artist.name)
                    .put("imgurl", cover(it)).put("songcount", Catalog.songsOn(it).size)
            }))
            "/api/v3/search/hot" -> ok(info(Catalog.hotKeywords.map { JSONObject().put("keyword", it) }))
            // Like the real list, items come in storage order (here: by hash); `sort` carries the position.
            "/api/v3/special/song" -> Catalog.playlist(p["specialid"]?.toLongOrNull() ?: -1)?.let { pl ->
                ok(info(paged(pl.songs).mapIndexed { i, s -> song(s).put("sort", i + 1) }.sortedBy { it.getString("hash") }))
            }
            "/api/v3/rank/song" -> Catalog.chart(p["rankid"]?.toLongOrNull() ?: -1)?.let { ok(info(paged(it.songs).map(::song))) }
            "/api/v3/rank/list" -> ok(info(Catalog.charts.map {
                JSONObject().put("rankid", it.id).put("rankname", it.name).put("update_frequency", "每天")
                    .put("imgurl", "http://imge.kugou.com/mcommon/{size}/rank${it.id}.png")
            }))
            "/api/v3/singer/song" -> Catalog.artist(p["singerid"]?.toLongOrNull() ?: -1)
                ?.let { ok(info(paged(Catalog.songsBy(it)).map(::song))) }
            "/plist/index" -> ok(JSONObject().put("list", info(Catalog.playlists.map(::playlist))), key = "plist")
            // Daily picks: the user's liked songs first, then the rest of the catalog; FM: what the user has not liked.
            "/everyday_song_recommend" -> ok(JSONObject().put("song_list",
                JSONArray((user?.liked.orEmpty() + Catalog.songs).distinct().map(::song))))
            "/personal_recommend" -> ok(JSONObject().put("song_list",
                JSONArray((Catalog.songs - user?.liked.orEmpty().toSet()).take(p["count"]?.toIntOrNull() ?: 30).map(::song))))
            // Plain stand-in login: any token for a known user; never a VIP.
            "/v3/get_my_info", "/v7/get_all_list", "/v4/get_list_all_file" -> if (user == null || p["token"].isNullOrEmpty()) {
                Reply.json(JSONObject().put("status", 0).put("error_code", 20018).put("data", JSONObject.NULL).toString())
            } else when (call.path) {
                "/v7/get_all_list" -> ok(info(user.playlists.map(::playlist)))
                "/v4/get_list_all_file" -> ok(info(user.liked.map(::song)))
                else -> ok(JSONObject().put("userid", user.id).put("nickname", user.nickname).put("vip_type", 0))
            }
            "/search" -> ok(JSONArray(listOfNotNull(byHash(p["hash"])?.takeIf { it.lyric.isNotEmpty() }?.let {
                // Candidates are found by hash alone; the keyword and duration parameters, which
                // the real lyric search also uses, are ignored.
                JSONObject().put("id", it.id.toString()).put("accesskey", accessKey(it)).put("duration", it.duration * 1000)
                    .put("song", it.title).put("singer", it.artistNames)
            })), key = "candidates")
            "/download" -> Catalog.song(p["id"]?.toLongOrNull() ?: -1)?.takeIf { p["accesskey"] == accessKey(it) }?.let {
                // The reply is always LRC in plain Base64 and any fmt parameter is ignored,
                // whereas the real service sends encrypted KRC when fmt=krc is asked.
                Reply.json(JSONObject().put("status", 200).put("fmt", "lrc")
                    .put("content", Base64.getEncoder().encodeToString(it.lrc().toByteArray())).toString())
            } ?: Reply.json("""{"status":404,"info":"no lyric","content":""}""")
            "/yy/index.php" -> byHash(p["hash"])?.let { s ->
                // Paid songs get no URL: the stand-in answers as for an account without VIP.
                ok(JSONObject().put("hash", p["hash"]).put("song_name", s.title).put("author_name", s.artistNames)
                    .put("timelength", s.duration * 1000).put("play_url", if (s.vip) "" else StubServer.audioUrl("kg-${p["hash"]}")))
            } ?: Reply.json("""{"status":0,"err_code":20010,"data":[]}""")
            else -> null
        }
    }

    fun song(s: Catalog.Song): JSONObject {
        val h = hashes(s)
        val singer = s.artists.joinToString("、") { it.name }
        return JSONObject().put("hash", h[0]).put("320hash", h[1]).put("sqhash", h[2])
            .put("songname", s.title).put("singername", singer).put("filename", "$singer - ${s.title}")
            .put("album_name", s.album.name).put("album_id", s.album.id.toString()).put("album_audio_id", s.id)
            .put("duration", s.duration).put("pay_type", if (s.vip) 3 else 0)
            .put("trans_param", JSONObject().put("union_cover", cover(s.album)))
    }

    private fun cover(a: Catalog.Album) = "http://imge.kugou.com/stdmusic/{size}/album${a.id}.jpg"
    private fun playlist(pl: Catalog.SongList) = JSONObject().put("specialid", pl.id).put("specialname", pl.name)
        .put("username", pl.creator).put("intro", pl.description).put("songcount", pl.songs.size)
        .put("imgurl", "http://imge.kugou.com/soft/collection/{size}/${pl.id}.jpg")
    private fun info(items: List<JSONObject>) = JSONObject().put("total", items.size).put("info", JSONArray(items))
    private fun ok(d: Any, key: String = "data") =
        Reply.json(JSONObject().put("status", 1).put("errcode", 0).put("error_code", 0).put(key, d).toString())
}
