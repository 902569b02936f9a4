// Stand-in for the song-URL API an LX Music user-source script calls (made-up host lx-source.test):
// GET /url/<source>/<songId>/<quality> answers {code, url} for catalog songs (by catalog id, QQ mid or
// KuGou hash), with a tone URL the stub server serves.
package com.beans.music.stubs

import org.json.JSONObject

object LxSourceStub : StubServer.Service {
    const val HOST = "lx-source.test"

    override fun handle(call: StubServer.Call): StubServer.Reply? {
        val parts = call.path.trim('/').split('/')
        if (parts.size != 4 || parts[0] != "url") return null
        val (_, source, songId, quality) = parts
        // The id forms the stand-ins hand out: a numeric id, a QQ song / media mid or a KuGou hash.
        val song = songId.toLongOrNull()?.let { Catalog.song(it) }
            ?: QQStub.bySongMid(songId) ?: QQStub.byMediaMid(songId) ?: KugouStub.byHash(songId)
            ?: return StubServer.Reply.json(JSONObject().put("code", 2).put("msg", "get music url failed").toString())
        return StubServer.Reply.json(
            JSONObject().put("code", 0).put("url", StubServer.audioUrl("lx-$source-${song.id}-$quality")).toString(),
        )
    }
}
