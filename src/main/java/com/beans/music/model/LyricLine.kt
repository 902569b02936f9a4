/*
 * One timed lyric line; every construction gets a fresh random id.
 */
package com.beans.music.model

import java.util.UUID

data class LyricLine(
    val time: Double,
    val text: String,
    val translation: String? = null,
    val id: String = UUID.randomUUID().toString(),
)
