/*
 * Finds a QQ song id for any song, either its own id or a matched same song, and fetches similar
 * songs for it.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException

/** 把歌映射到 QQ 歌曲再取相似歌曲。无匹配或出错返回空。 */
internal suspend fun similarSongsFor(song: Song): List<Song> {
    val root = if (song.source == SongSource.QQ && song.id > 0) {
        song.id
    } else {
        QQMusicApi.findSameSong(song)?.id
    } ?: return emptyList()
    if (root <= 0) {
        return emptyList()
    }
    // Cancellation is rethrown so coroutine cancellation still spreads. Other errors become an
    // empty list.
    return (try {
        QQMusicApi.similarSongs(root)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }) ?: emptyList()
}
