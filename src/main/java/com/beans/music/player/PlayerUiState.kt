/*
 * Immutable snapshot of the player's queue, position, playback flags, rate and sleep timer;
 * changes are made by copying it, and the current song is derived from queue and index.
 */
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
    /** 播放出错、正在换地址重试 */
    val isStalled: Boolean = false,
    val playWhenReady: Boolean = false,
    /** 最近一次播放 / 暂停 / 拖动时的进度（毫秒） */
    val progressMs: Long = 0,
) {
    /**
     * Null when currentIndex is outside the queue, as with the default empty queue and index 0.
     */
    val currentSong: Song? get() = queue.getOrNull(currentIndex)
}
