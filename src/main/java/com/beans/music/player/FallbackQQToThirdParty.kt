package com.beans.music.player

import com.beans.music.model.Song
import com.beans.music.model.ThirdPartyAudioQuality

/**
 * 对应 fallbackQQToThirdPartyIfNeeded 里启动的协程：QQ 官方不可播时改用第三方解析。
 */
internal suspend fun PlayerController.fallbackQQToThirdParty(
    song: Song, generation: Int, songKey: String, resumeAt: Double,
) {
    val resolved = resolveQQThirdParty(song, ThirdPartyAudioQuality.current, emptySet())
    // The resolve suspends, so the song or load may have changed meanwhile; a stale result is
    // discarded and only clears the in-flight marker if it still belongs to this song.
    if (generation != loadGeneration || currentSong?.identityKey != songKey) {
        if (recoveryInFlightSongKey == songKey) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    // A successful result plays from resumeAt; failure ends recovery for this song.
    if (resolved != null) setupPlayer(song, resolved.url, resumeAt, isThirdParty = true, tpQuality = resolved.quality, label = resolved.source)
    else finishUnrecoverableFailure(song, result = "QQ 第三方解析失败")
}
