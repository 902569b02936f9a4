/*
 * Forwards a playlist id to playlistSongsUnlimited and returns its song list unchanged.
 */
package com.beans.music.api

import com.beans.music.model.Song

suspend fun playlistSongsOperation(listID: Long): List<Song> {
    return QQMusicApi.playlistSongsUnlimited(listID)
}
