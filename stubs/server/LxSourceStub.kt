// Stand-in for the song-URL API an LX Music user-source script calls (made-up host lx-source.test):
// GET /url/<source>/<songId>/<quality> answers {code, url} for catalog songs, with a tone URL the stub server serves.
package com.beans.music.stubs

import org.json.JSONObject

object LxSourceStub : StubServer.Service {
    const val HOST = "lx-source.test"

    override fun handle(call: StubServer.Call): StubServer.Reply? {
        val parts = call.path.trim('/').split('/')
        if (parts.size != 4 || parts[0] != "url") return null
        val (_, source, songId, quality) = parts
        val song = songId.toLongOrNull()?.let { Catalog.song(it) }
            ?: return StubServer.Reply.json(JSONObject().put("code", 2).put("msg", "get music url failed").toString())
        return StubServer.Reply.json(
            JSONObject().put("code", 0).put("url", StubServer.audioUrl("lx-$source-${song.id}-$quality")).toString(),
        )
    }
}
