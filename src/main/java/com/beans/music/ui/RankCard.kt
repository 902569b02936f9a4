package com.beans.music.ui

/** A card with a title, subtitle, optional cover and the request that loads its song list. */
data class RankCard(
    val title: String,
    val subtitle: String,
    val coverURL: String?,
    val request: SongListRequest,
)
