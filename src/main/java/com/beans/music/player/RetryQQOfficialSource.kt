package com.beans.music.player

import com.beans.music.api.QQMusicApi
import com.beans.music.model.Song

/**
 * 对应 [retryQQOfficialIfNeeded] 内下一档音质的重试。
 */
internal suspend fun PlayerController.retryQQOfficialSource(
    generation: Int, songKey: String, song: Song, resumeAt: Double,
    mid: String, nextBR: String,
) {
    val direct = runCatching { QQMusicApi.songURL(mid, song.qqMediaMid, nextBR) }.getOrNull()
    // Drop the result if the load or song changed during the request, releasing the in-flight
    // marker only when it is still ours.
    if (generation != loadGeneration || currentSong?.identityKey != songKey) {
        if (recoveryInFlightSongKey == songKey) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    // On failure, try the next official bitrate, then third-party, and only then give up.
    if (direct != null) setupPlayer(song, direct, resumeAt, isThirdParty = false, label = "官方")
    else if (!retryQQOfficialIfNeeded()) {
        // 官方已没有下一档可重试，转第三方
        if (!fallbackQQToThirdPartyIfNeeded()) finishUnrecoverableFailure(song, result = "QQ 官方音质均不可播放")
    }
}
