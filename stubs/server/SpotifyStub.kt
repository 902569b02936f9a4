// Stand-in for Spotify's public web: the open.spotify.com embed page (__NEXT_DATA__ with the list,
// its first 100 tracks and an access token), the open.spotify.com home page and the web-player
// script on open.spotifycdn.com (which carry the fetchPlaylistContents query hash), and the
// api-partner.spotify.com pathfinder query that pages through longer playlists; all from
// catalog.json's "spotify" section.
package com.beans.music.stubs

import com.beans.music.stubs.Catalog.objects
import com.beans.music.stubs.StubServer.Reply
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object SpotifyStub : StubServer.Service {
    /** The embed page shows at most this many tracks; the rest come through the pathfinder. */
    private const val EMBED_LIMIT = 100

    /** The token the embed page hands out and the pathfinder accepts. */
    val token: String = "BQ" + sha256("spotify-stand-in-token").take(40)

    /** The current persisted-query hash of fetchPlaylistContents, published in the web-player script. */
    val queryHash: String = sha256("fetchPlaylistContents")
    private val script = "/cdn/build/web-player/web-player.${queryHash.take(8)}.js"

    override fun handle(call: StubServer.Call): Reply? = when {
        call.host == "open.spotify.com" && call.path.startsWith("/embed/") -> embed(call.path.removePrefix("/embed/"))
        call.host == "open.spotify.com" && call.path == "/" ->
            html("""<html><head><script src="https://open.spotifycdn.com$script"></script></head><body></body></html>""")
        call.host == "open.spotifycdn.com" && call.path == script ->
            Reply.text("""var q={fetchPlaylistContents:new Op("fetchPlaylistContents","query","$queryHash",null)};""",
                type = "application/javascript")
        call.host == "api-partner.spotify.com" && call.path == "/pathfinder/v1/query" -> pathfinder(call)
        else -> null
    }

    /** A playlist or album of the "spotify" section (read on every call). */
    private fun list(type: String, id: String): JSONObject? =
        Catalog.root.getJSONObject("spotify").optJSONArray("${type}s")?.objects()?.firstOrNull { it.getString("id") == id }

    private fun embed(rest: String): Reply? {
        val (type, id) = rest.split('/').takeIf { it.size == 2 } ?: return null
        val l = list(type, id) ?: return null
        val tracks = l.getJSONArray("tracks").objects().take(EMBED_LIMIT).map { t ->
            JSONObject().put("uri", "spotify:track:${t.getString("id")}").put("title", t.getString("title"))
                .put("subtitle", artists(t).joinToString(", ")).put("duration", t.getLong("duration") * 1000)
        }
        val entity = JSONObject().put("type", type).put("id", id).put("name", l.getString("name"))
            .put("accessToken", token)
            .put("coverArt", JSONObject().put("sources", JSONArray().put(
                JSONObject().put("url", "https://image-cdn.spotifycdn.com/image/$id").put("width", 300))))
            .put("trackList", JSONArray(tracks))
        val data = JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state",
            JSONObject().put("data", JSONObject().put("entity", entity)))))
        return html("""<html><body><script id="__NEXT_DATA__" type="application/json">$data</script></body></html>""")
    }

    private fun pathfinder(call: StubServer.Call): Reply {
        if (call.headers["authorization"] != "Bearer $token")
            return Reply.json("""{"error":{"status":401,"message":"Invalid access token"}}""", 401)
        val hash = call.param("extensions")?.let { JSONObject(it).optJSONObject("persistedQuery")?.optString("sha256Hash") }
        if (call.param("operationName") != "fetchPlaylistContents" || hash != queryHash)
            return Reply.json("""{"errors":[{"message":"PersistedQueryNotFound"}]}""", 400)
        val vars = JSONObject(call.param("variables") ?: "{}")
        val l = list("playlist", vars.optString("uri").removePrefix("spotify:playlist:"))
            ?: return Reply.json("""{"data":{"playlistV2":{"__typename":"NotFound"}}}""")
        val all = l.getJSONArray("tracks").objects()
        val items = all.drop(vars.optInt("offset")).take(vars.optInt("limit", 100)).map { t ->
            JSONObject().put("itemV2", JSONObject().put("data", JSONObject()
                .put("name", t.getString("title"))
                .put("artists", JSONObject().put("items", JSONArray(artists(t).map { JSONObject().put("profile", JSONObject().put("name", it)) })))
                .put("trackDuration", JSONObject().put("totalMilliseconds", t.getLong("duration") * 1000))))
        }
        return Reply.json(JSONObject().put("data", JSONObject().put("playlistV2", JSONObject().put("content",
            JSONObject().put("totalCount", all.size).put("items", JSONArray(items))))).toString())
    }

    private fun artists(t: JSONObject): List<String> = t.getJSONArray("artists").let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun html(text: String) = Reply.text(text, type = "text/html; charset=utf-8")
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
