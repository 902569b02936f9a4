package com.beans.music.api

import com.beans.music.model.Album
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException

/**
 * First page of a singer's albums ordered by release time.
 *
 * Observable wire format (c.y.qq.com):
 * - request: GET c.y.qq.com/v8/fcg-bin/fcg_v8_singer_album.fcg with
 *   singer_mid, order=time, begin, num, format=json
 * - response.data.list: [albumName, albumMID, pic, songnum]
 */
internal suspend fun QQMusicApi.artistAlbums(mid: String?, limit: Int, name: String): List<Album> {
    // With no singer mid there is nothing to query, so no request is sent.
    if (mid.isNullOrEmpty()) return emptyList()
    val url =
        "https://c.y.qq.com/v8/fcg-bin/fcg_v8_singer_album.fcg?singer_mid=$mid" +
            "&order=time&begin=0&num=$limit&format=json"
    val root = try {
        get(url)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops. Every other failure becomes an
        // empty list.
        throw cancelled
    } catch (_: Exception) {
        null
    } ?: return emptyList()
    val data = root.optJSONObject("data")
    return data?.list("list").orEmpty().mapNotNull { item ->
        val albumName = item.s("albumName") ?: ""
        // Entries without a name are dropped. A missing album mid is kept.
        if (albumName.isEmpty()) return@mapNotNull null
        val albumMid = item.s("albumMID") ?: ""
        // The name is part of the id, so albums with an empty mid still get distinct ids.
        Album(
            id = "qq-album-$albumMid-$albumName",
            name = albumName,
            artistName = name,
            coverURL = normalizedQQImageURL(item.opt("pic")) ?: photoURL(albumMid.ifEmpty { null }),
            source = SongSource.QQ,
            songCount = item.n("songnum")?.toInt(),
        )
    }
}
