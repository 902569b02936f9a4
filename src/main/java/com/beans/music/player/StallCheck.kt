package com.beans.music.player

import androidx.media3.common.Player
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import kotlinx.coroutines.delay

// Treats the song as failed if it is still buffering near the start after the delay.
internal suspend fun stallCheck(generation: Int, song: Song) {
    delay(12_000)
    // A newer load bumps the generation, so a stale check for an earlier load exits without
    // touching the current one.
    if (generation != PlayerController.loadGeneration) return
    if (PlayerController.currentSong?.identityKey != song.identityKey) return
    // Buffering with under one second played after twelve seconds counts as a stalled source and
    // is routed to the failure path.
    if (PlayerController.exoPlayer.playbackState == Player.STATE_BUFFERING &&
        PlayerController.exoPlayer.currentPosition < 1000
    ) {
        BeansLogger.log("播放地址长时间未开始：${song.name}", LogLevel.WARN)
        PlayerController.handlePlaybackFailure(song, "播放地址长时间未响应")
    }
}
