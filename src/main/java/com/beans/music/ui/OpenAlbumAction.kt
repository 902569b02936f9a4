/*
 * Navigates to the song list built from the album detail request.
 */
package com.beans.music.ui

import androidx.navigation.NavHostController

import com.beans.music.model.Album

internal fun OpenAlbumAction(nav: NavHostController, album: Album) {
    nav.openSongs(SongListRequest.AlbumDetail(album))
}
