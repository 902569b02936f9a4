/*
 * Navigates to the song list built from the artist detail request.
 */
package com.beans.music.ui

import androidx.navigation.NavHostController

import com.beans.music.model.Artist

internal fun OpenArtistAction(nav: NavHostController, artist: Artist) {
    nav.openSongs(SongListRequest.ArtistDetail(artist))
}
