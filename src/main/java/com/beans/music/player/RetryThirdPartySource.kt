package com.beans.music.player

import com.beans.music.model.Song
import com.beans.music.model.ThirdPartyAudioQuality

internal suspend fun PlayerController.retryThirdPartySource(
    song: Song, nextQ: ThirdPartyAudioQuality, excluded: Set<String>,
    generation: Int, songKey: String, resumeAt: Double,
) {
    val resolved = resolveThirdParty(song, nextQ, excluded)
    // Results arriving after the song or load changed are ignored; the in-flight marker is cleared
    // only if it still names this song.
    if (generation != loadGeneration || currentSong?.identityKey != songKey) {
        if (recoveryInFlightSongKey == songKey) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    // With no result, the next third-party retry is tried before failing for good.
    if (resolved != null) setupPlayer(song, resolved.url, resumeAt, isThirdParty = true, tpQuality = resolved.quality, label = resolved.source)
    else if (!retryThirdPartyIfNeeded(null)) finishUnrecoverableFailure(song, result = "第三方播放地址重试失败")
}
