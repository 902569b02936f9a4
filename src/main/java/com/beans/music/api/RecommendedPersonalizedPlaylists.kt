/*
 * Returns NetEase personalized playlists, passing limit straight through without local trimming.
 */
package com.beans.music.api

import com.beans.music.model.Playlist

internal suspend fun recommendedPersonalizedPlaylists(limit: Int): List<Playlist> =
    NetEaseApi.personalizedPlaylists(limit)
