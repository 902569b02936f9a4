// Stand-in for Apple Music's web: the music.apple.com page and its main script (which carries the
// web player's developer token), and the catalog API on amp-api.music.apple.com (albums and
// playlists with their tracks, paged by `next`; charts of songs and playlists); all from
// catalog.json's "apple" section.
package com.beans.music.stubs

import com.beans.music.stubs.Catalog.objects
import com.beans.music.stubs.StubServer.Reply
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object AppleMusicStub : StubServer.Service {
    /** Tracks per page of a list's tracks. */
    private const val PAGE = 100

    /** The developer token (a JWT) the main script carries and the catalog API accepts. */
    val token: String = listOf("""{"alg":"ES256","typ":"JWT","kid":"STANDIN"}""", """{"iss":"stand-in","iat":1700000000}""")
        .joinToString(".") { b64(it.toByteArray()) } + "." + b64(sha256("apple-stand-in"))
    private val script = "/assets/index~${sha256(token).take(5).joinToString("") { "%02x".format(it) }}.js"

    private val section get() = Catalog.root.getJSONObject("apple")

    override fun handle(call: StubServer.Call): Reply? {
        if (call.host == "music.apple.com") return when {
            call.path.matches(Regex("/[a-z]{2}/browse")) -> Reply.text(
                """<html><head><script type="module" crossorigin src="$script"></script></head><body></body></html>""",
                type = "text/html; charset=utf-8")
            call.path == script -> Reply.text("""const e="$token",t={developerToken:e};""", type = "application/javascript")
            else -> null
        }
        if (call.host != "amp-api.music.apple.com") return null
        // Only this one fixed token is accepted, and its third part is a bare SHA-256 hash,
        // whereas real developer tokens carry an ES256 signature.
        if (call.headers["authorization"] != "Bearer $token") return errors(401, "Unauthenticated")
        val seg = call.path.trim('/').split('/')
        if (seg.size < 4 || seg[0] != "v1" || seg[1] != "catalog") return null
        val sf = seg[2]
        // Only the catalog's single storefront answers and any other gives 404, whereas the real
        // catalog API serves many storefronts.
        if (sf != section.getString("storefront")) return errors(404, "Resource Not Found")
        if (seg.size == 4 && seg[3] == "charts") return charts(sf, call.param("types").orEmpty().split(','))
        val type = seg[3].removeSuffix("s")
        val l = section.optJSONArray(seg[3])?.objects()?.firstOrNull { it.getString("id") == seg.getOrNull(4) }
            ?: return errors(404, "Resource Not Found")
        val href = "/v1/catalog/$sf/${seg[3]}/${l.getString("id")}"
        return when {
            seg.size == 5 -> ok(JSONObject().put("data", JSONArray().put(JSONObject()
                .put("id", l.getString("id")).put("type", seg[3]).put("href", href)
                .put("attributes", JSONObject().put("name", l.getString("name")).put("artwork", artwork(l.getString("id")))
                    .put(if (type == "album") "artistName" else "curatorName", l.optString("artist", l.optString("curator"))))
                .put("relationships", JSONObject().put("tracks", tracks(l, "$href/tracks", 0))))))
            // Pages here are always PAGE tracks long; a limit parameter, which the real API
            // honours, is ignored.
            seg.size == 6 && seg[5] == "tracks" -> ok(tracks(l, "$href/tracks", call.param("offset")?.toIntOrNull() ?: 0))
            else -> null
        }
    }

    /** One page of a list's tracks, with `next` while more remain. */
    private fun tracks(l: JSONObject, href: String, offset: Int): JSONObject {
        val all = l.getJSONArray("tracks").objects()
        val page = JSONObject().put("href", href).put("data", JSONArray(all.drop(offset).take(PAGE).map(::song)))
        if (offset + PAGE < all.size) page.put("next", "$href?offset=${offset + PAGE}")
        return page
    }

    private fun charts(sf: String, types: List<String>): Reply {
        val results = JSONObject()
        // Only songs and playlists charts are built; other requested types, such as albums, which
        // the real charts endpoint also serves, get no entry.
        if ("songs" in types) {
            val byId = listOf("albums", "playlists").flatMap { k -> section.getJSONArray(k).objects().flatMap { it.getJSONArray("tracks").objects() } }
                .associateBy { it.getString("id") }
            results.put("songs", JSONArray(section.getJSONArray("charts").objects().map { c ->
                val ids = c.getJSONArray("songs").let { a -> (0 until a.length()).map { a.getString(it) } }
                JSONObject().put("chart", c.getString("id")).put("name", c.getString("name"))
                    .put("data", JSONArray(ids.mapNotNull { byId[it] }.map(::song)))
            }))
        }
        if ("playlists" in types) results.put("playlists", JSONArray().put(JSONObject()
            .put("chart", "most-played").put("name", "Top Playlists")
            .put("data", JSONArray(section.getJSONArray("playlists").objects().map { p ->
                JSONObject().put("id", p.getString("id")).put("type", "playlists").put("href", "/v1/catalog/$sf/playlists/${p.getString("id")}")
                    .put("attributes", JSONObject().put("name", p.getString("name")).put("curatorName", p.optString("curator"))
                        .put("artwork", artwork(p.getString("id"))))
            }))))
        return ok(JSONObject().put("results", results))
    }

    /** A song resource; several artists are written the Apple way, "A, B & C". */
    private fun song(t: JSONObject): JSONObject {
        val a = t.getJSONArray("artists").let { arr -> (0 until arr.length()).map { arr.getString(it) } }
        val artist = if (a.size < 2) a.joinToString() else a.dropLast(1).joinToString(", ") + " & " + a.last()
        return JSONObject().put("id", t.getString("id")).put("type", "songs").put("attributes", JSONObject()
            .put("name", t.getString("title")).put("artistName", artist).put("durationInMillis", t.getLong("duration") * 1000))
    }

    private fun artwork(id: String) = JSONObject().put("width", 1200).put("height", 1200)
        .put("url", "https://is1-ssl.mzstatic.com/image/thumb/$id/{w}x{h}bb.jpg")
    private fun ok(o: JSONObject) = Reply.json(o.toString())
    private fun errors(code: Int, title: String) =
        Reply.json(JSONObject().put("errors", JSONArray().put(JSONObject().put("status", code.toString()).put("title", title))).toString(), code)
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
}
