package com.beans.music.model

import com.beans.music.core.Prefs
import kotlin.math.max

/**
 * Lyric-clock math: applies the user's lyric offset to the playback
 * position and to seek targets.
 */
object LyricTiming {
    /**
     * Stored in seconds, unlike the millisecond offset tag inside lyric files.
     */
    const val USER_OFFSET_KEY = "beans.lyricOffset" // seconds

    /** The lyric clock. [userOffset] defaults from Prefs. */
    fun effectiveProgress(
        progress: Double,
        userOffset: Double = Prefs.double(USER_OFFSET_KEY),
    ): Double = max(0.0, progress + userOffset)

    /** Playback position to seek to for [line], with the user offset removed. */
    fun seekTime(
        line: LyricLine,
        userOffset: Double = Prefs.double(USER_OFFSET_KEY),
    ): Double = max(0.0, line.time - userOffset)
}
