/*
 * Searches artists by keyword through three sources in turn: the musicu singer search, the
 * smartbox endpoint, and names taken from a song search. The first source that yields at least one
 * named artist wins. Errors other than cancellation are swallowed so the next source is tried, and
 * an empty list comes back if none succeeds.
 */
package com.beans.music.api

import com.beans.music.core.urlEncode
import com.beans.music.model.Artist
import com.beans.music.model.SongSource

import java.util.concurrent.CancellationException

suspend fun searchArtistsResult(keyword: String, limit: Int): List<Artist> {
    with(QQMusicApi) {
        val payload = musicuSearchPayload(keyword, limit, QQMusicApi.SearchType.ARTIST)
        val json = try {
            musicu(payload)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        if (json != null) {
            val items = nestedArray(json, "req_1", "data", "body", "singer", "list")
            val artists = mutableListOf<Artist>()
            for (obj in items) {
                // Entries with no usable name are skipped, so a response where every entry lacks a
                // name falls through to the smartbox lookup.
                val name = s(obj, "singerName") ?: s(obj, "name") ?: s(obj, "title") ?: ""
                if (name.isEmpty()) continue
                val mid = s(obj, "singerMID") ?: s(obj, "mid")
                val sid = n(obj, "singerID") ?: n(obj, "id") ?: 0L
                artists.add(
                    Artist(
                        id = mid ?: "qq-$sid-$name",
                        name = name,
                        coverURL = singerPhotoURL(mid),
                        source = SongSource.QQ,
                    )
                )
            }
            if (artists.isNotEmpty()) return artists
        }
        val smartbox = "https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg?format=json&s_from=pc_header&type=1&key=" +
            keyword.urlEncode()
        val fallback = try {
            get(smartbox)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        if (fallback != null) {
            val list = fallback.optJSONObject("data")?.optJSONObject("singer")?.let { list(it, "itemlist") }.orEmpty()
            val artists = mutableListOf<Artist>()
            // Limit is applied locally here by taking at most limit entries, and a negative limit
            // takes none.
            for (obj in list.take(maxOf(limit, 0))) {
                val name = s(obj, "name").orEmpty()
                if (name.isEmpty()) continue
                val mid = s(obj, "mid")
                val sid = s(obj, "id").orEmpty()
                // The entry's own picture is preferred, otherwise a photo URL derived from mid is
                // used.
                val pic = normalizedQQImageURL(obj.opt("pic")) ?: singerPhotoURL(mid)
                artists.add(
                    Artist(
                        id = mid ?: "qq-$sid-$name",
                        name = name,
                        coverURL = pic,
                        source = SongSource.QQ,
                    )
                )
            }
            if (artists.isNotEmpty()) return artists
        }
        val songs = try {
            // Fetches 40 songs regardless of limit so that there are artist names to harvest.
            searchSongs(keyword, 40)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        if (songs != null) {
            val seen = mutableSetOf<String>()
            val names = mutableListOf<Artist>()
            outer@ for (song in songs) {
                // Artist strings are split on " / ", so "A / B" yields A and B, and each name is
                // added only once.
                for (raw in song.artists.split(" / ")) {
                    val name = raw.trim()
                    if (name.isEmpty() || seen.contains(name)) continue
                    seen.add(name)
                    names.add(Artist(id = "qq-name-$name", name = name, coverURL = null, source = SongSource.QQ))
                    // Ends both loops once limit artists are collected. With a limit of 0 or less,
                    // the first name is still added before this check stops the loops.
                    if (names.size >= limit) break@outer
                }
                if (names.size >= limit) break
            }
            if (names.isNotEmpty()) return names
        }
        return emptyList()
    }
}
