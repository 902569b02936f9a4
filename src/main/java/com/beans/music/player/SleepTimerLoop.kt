/*
 * Counts a sleep timer down to a wall-clock end time, publishing the whole seconds left and
 * pausing playback at zero.
 */
package com.beans.music.player

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun sleepTimerLoop(endAt: Long) {
    while (true) {
        // Recomputed from the clock on each pass, so delay drift doesn't build up; 2,500 ms left
        // truncates to 2.
        val remaining = ((endAt - System.currentTimeMillis()) / 1000).toInt()
        PlayerController._state.update { it.copy(sleepTimerRemaining = remaining.coerceAtLeast(0)) }
        if (remaining <= 0) {
            PlayerController.exoPlayer.pause()
            PlayerController.stopSleepTimer()
            break
        }
        delay(1000)
    }
}
