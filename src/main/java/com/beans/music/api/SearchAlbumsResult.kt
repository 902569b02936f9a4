/*
 * Searches albums by keyword, trying the client search endpoint first and then the musicu search
 * request. A failure or an empty result at either step moves on to the next step, and an empty
 * list comes back when both fail.
 */
package com.beans.music.api

import com.beans.music.model.Album

import java.util.concurrent.CancellationException

suspend fun searchAlbumsResult(keyword: String, limit: Int): List<Album> {
    with(QQMusicApi) {
        val clientJson = try {
            get(clientSearchURL(keyword, limit, 8), "https://y.qq.com/portal/player.html")
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        if (clientJson != null) {
            val album = clientJson.optJSONObject("data")?.optJSONObject("album")
            val clientList = album?.let { list(it, "list") } ?: emptyList()
            if (clientList.isNotEmpty()) {
                return parseAlbumItems(clientList)
            }
        }
        val payload = musicuSearchPayload(keyword, limit, QQMusicApi.SearchType.ALBUM)
        val json = try {
            musicu(payload)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            null
        }
        if (json != null) {
            // In the musicu response, albums sit under req_1, then data, body, album and list.
            val items = nestedArray(json, "req_1", "data", "body", "album", "list")
            if (items.isNotEmpty()) {
                return parseAlbumItems(items)
            }
        }
        return emptyList()
    }
}
