// Stand-in for kuwo's song search (search.kuwo.cn/r.s), in the shape LX Music reads.
package com.beans.music.stubs

import com.beans.music.stubs.StubServer.Reply
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches only the local Catalog, not kuwo's library, so only catalog songs are ever found.
 */
object KuwoStub : StubServer.Service {
    override fun handle(call: StubServer.Call): Reply? {
        if (call.path != "/r.s") return null
        val found = Catalog.search(call.param("all").orEmpty())
        // pn starts at 0.
        val page = Catalog.page(found, (call.param("pn")?.toIntOrNull() ?: 0) + 1, call.param("rn")?.toIntOrNull() ?: 30)
        return Reply.json(JSONObject().put("TOTAL", found.size.toString()).put("abslist", JSONArray(page.map { s ->
            JSONObject().put("MUSICRID", "MUSIC_${s.id}").put("SONGNAME", s.title)
                .put("ARTIST", s.artists.joinToString("&") { it.name }).put("ALBUM", s.album.name)
                .put("DURATION", s.duration.toString()).put("web_albumpic_short", "120/s3s${s.album.id}.jpg")
        })).toString())
    }
}
