/*
 * Turns each source into a deferred request task, and raceFirstNonNull runs them all at once. The
 * first non-null Resolved wins and the remaining tasks are cancelled.
 */
package com.beans.music.source

import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality

suspend fun UnblockService.resolveSources(uniqueSources: List<ThirdPartySource>, name: String, artists: String, neteaseID: Long, songSource: SongSource, qqMid: String, qqMediaMid: String, kugouID: String, quality: ThirdPartyAudioQuality, excludedHosts: Set<String>, lxInfo: String): UnblockService.Resolved? = raceFirstNonNull(uniqueSources.map { source ->
    suspend { resolveSourceRequest(source, name, artists, neteaseID, songSource, qqMid, qqMediaMid, kugouID, quality, excludedHosts, lxInfo) }
})
