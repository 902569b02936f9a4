// Stand-in for migu's song search (jadeite.migu.cn searchAll), in the shape LX Music reads.
package com.beans.music.stubs

import com.beans.music.stubs.StubServer.Reply
import org.json.JSONArray
import org.json.JSONObject

/**
 * Searches only the local Catalog, not migu's library, so only catalog songs are ever found.
 */
object MiguStub : StubServer.Service {
    override fun handle(call: StubServer.Call): Reply? {
        if (call.path != "/music_search/v3/search/searchAll") return null
        val found = Catalog.search(call.param("text").orEmpty())
        val page = Catalog.page(found, call.param("pageNo")?.toIntOrNull() ?: 1, call.param("pageSize")?.toIntOrNull() ?: 20)
        // resultList groups versions of one song; here each group holds one.
        val groups = page.map { s ->
            JSONArray().put(JSONObject().put("songId", s.id.toString()).put("copyrightId", "6000%08d".format(s.id))
                .put("name", s.title).put("album", s.album.name).put("duration", s.duration)
                .put("singerList", JSONArray(s.artists.map { JSONObject().put("id", it.id.toString()).put("name", it.name) }))
                .put("img3", "https://d.musicapp.migu.cn/prod/album/${s.album.id}.jpg"))
        }
        return Reply.json(JSONObject().put("code", "000000").put("songResultData",
            JSONObject().put("totalCount", found.size.toString()).put("resultList", JSONArray(groups))).toString())
    }
}
