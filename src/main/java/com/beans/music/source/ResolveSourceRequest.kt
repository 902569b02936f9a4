/*
 * Resolves one third-party source by choosing the script request or the preset request according
 * to isScriptSource; both receive the same song identifiers, quality and excluded hosts, and only
 * the script path also receives lxInfo.
 */
package com.beans.music.source

import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality

suspend fun UnblockService.resolveSourceRequest(source: ThirdPartySource, name: String, artists: String, neteaseID: Long, songSource: SongSource, qqMid: String, qqMediaMid: String, kugouID: String, quality: ThirdPartyAudioQuality, excludedHosts: Set<String>, lxInfo: String): UnblockService.Resolved? = if (isScriptSource(source)) {
    scriptSourceRequest(source, name, artists, neteaseID, songSource, qqMid, qqMediaMid, kugouID, quality, excludedHosts, lxInfo)
} else {
    presetSourceRequest(source, name, artists, neteaseID, songSource, qqMid, qqMediaMid, kugouID, quality, excludedHosts)
}
