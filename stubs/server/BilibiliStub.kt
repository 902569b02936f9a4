// Stand-in for Bilibili (api.bilibili.com): music-zone video search and ranking, video info (cid)
// and the DASH play URL with its audio streams. Each catalog song is one video.
package com.beans.music.stubs

import com.beans.music.stubs.StubServer.Reply
import org.json.JSONArray
import org.json.JSONObject

object BilibiliStub : StubServer.Service {

    fun bvid(s: Catalog.Song) = "BV1beans%04d".format(s.id)
    fun cid(s: Catalog.Song) = 10_000 + s.id
    private fun byBvid(b: String?) = Catalog.songs.firstOrNull { bvid(it) == b }

    /** Audio streams (id to bandwidth) as the player API lists them, by id. */
    val audioStreams = listOf(30216 to 67_000, 30232 to 132_000, 30280 to 192_000)

    override fun handle(call: StubServer.Call): Reply? {
        val p = call.params
        // The ranking always lists the first catalog chart, whereas the real endpoint uses rid to
        // pick a zone.
        return when (call.path) {
            "/x/web-interface/search/type" -> {
                val kw = p["keyword"].orEmpty()
                // All matches come back at once; the page parameter that the real search pages by
                // is ignored.
                ok(JSONObject().put("result", JSONArray(Catalog.search(kw).map { s ->
                    // Titles highlight the keyword the way the site does.
                    video(s).put("title", title(s).replace(kw, "<em class=\"keyword\">$kw</em>"))
                        .put("author", s.artists.first().name).put("duration", "%d:%02d".format(s.duration / 60, s.duration % 60))
                })))
            }
            "/x/web-interface/ranking/v2" -> ok(JSONObject().put("list", JSONArray(Catalog.charts.first().songs.map { s ->
                video(s).put("cid", cid(s)).put("duration", s.duration)
                    .put("owner", JSONObject().put("name", s.artists.first().name))
            })))
            "/x/web-interface/view" -> byBvid(p["bvid"])?.let { s ->
                ok(video(s).put("cid", cid(s)).put("pages", JSONArray().put(JSONObject().put("cid", cid(s)).put("page", 1))))
            } ?: missing()
            "/x/player/playurl" -> byBvid(p["bvid"])?.takeIf { p["cid"] == cid(it).toString() }?.let { s ->
                ok(JSONObject().put("dash", JSONObject().put("audio", JSONArray(audioStreams.map { (id, bw) ->
                    val url = StubServer.audioUrl("bili-${bvid(s)}-$id")
                    JSONObject().put("id", id).put("bandwidth", bw).put("baseUrl", url).put("backupUrl", JSONArray().put(url))
                }))))
            } ?: missing()
            else -> null
        }
    }

    private fun title(s: Catalog.Song) = "${s.artists.first().name}《${s.title}》"
    private fun video(s: Catalog.Song) = JSONObject().put("aid", s.id).put("bvid", bvid(s)).put("title", title(s))
        .put("pic", "//i0.hdslb.com/bfs/archive/${bvid(s)}.jpg")
    private fun ok(data: Any) = Reply.json(JSONObject().put("code", 0).put("message", "0").put("data", data).toString())
    private fun missing() = Reply.json("""{"code":-404,"message":"啥都木有"}""")
}
