package com.beans.music.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the first song's cover URL for a playlist, or null when it has none.
 * Uses [QQMusicApi.playlistSongsLimited] with a limit of one song.
 */
internal suspend fun QQMusicApi.firstSongCover(listID: Long): String? = withContext(Dispatchers.IO) {
    // Use playlistSongsLimited for the tiny bit of data we need.
    val first = QQMusicApi.playlistSongsLimited(listID, null, 1).firstOrNull()
    // Null both when the playlist is empty and when the first song has no cover.
    first?.coverURL
}
