/*
 * Fetches a top list's songs, returning null on any Exception but rethrowing CancellationException
 * so coroutine cancellation still propagates.
 */
package com.beans.music.api

import com.beans.music.model.Song
import java.util.concurrent.CancellationException

suspend fun topListSongsOrNull(topid: Long, per: Int): List<Song>? {
    return try {
        QQMusicApi.topListSongs(topid, per)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
