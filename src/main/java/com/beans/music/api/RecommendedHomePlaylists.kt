package com.beans.music.api

import com.beans.music.model.Playlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Merges recommended resources with personalized playlists, drops repeated
 * playlist ids and keeps at most [limit] entries.
 */
internal suspend fun CoroutineScope.recommendedHomePlaylists(limit: Int): List<Playlist> {
    // Both requests start before either is awaited, so they run concurrently; a failed one
    // contributes an empty list.
    val recommend = async { NetEaseApi.quiet { NetEaseApi.recommendResource() } }
    val personalized = async { NetEaseApi.quiet { NetEaseApi.personalizedPlaylists(limit) } }
    // The set's add returns false for an id already seen, so the filter keeps only the first
    // occurrence, and recommended entries win over personalized ones.
    val ids = HashSet<Long>()
    return (recommend.await().orEmpty() + personalized.await().orEmpty())
        .filter { ids.add(it.id) }
        .take(limit)
}
