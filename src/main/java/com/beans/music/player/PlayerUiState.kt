package com.beans.music.player

import com.beans.music.model.Song

data class PlayerUiState(
    val queue: List<Song> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val loadFailed: Boolean = false,
    val playMode: PlayMode = PlayMode.SEQUENTIAL,
    val rate: Float = 1f,
    val sleepTimerRemaining: Int = 0,
    val sourceLabel: String? = null,
) {
    /**
     * Yields null for an empty queue or an index out of range, so callers must handle no current
     * song.
     */
    val currentSong: Song? get() = queue.getOrNull(currentIndex)
}
