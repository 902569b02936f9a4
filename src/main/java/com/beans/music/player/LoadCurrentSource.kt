package com.beans.music.player

import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import com.beans.music.model.SongSource

internal suspend fun PlayerController.loadCurrentSource(
    song: Song, forceKugouStandard: Boolean,
    generation: Int, songKey: String, resumeAt: Double,
) {
    val resolved = resolvePlayback(song, forceKugouStandard, earlyPeel = true)
    // A newer load superseded this one while resolving, so its result is dropped without touching
    // the player.
    if (generation != loadGeneration) return
    if (resolved == null) {
        BeansLogger.log("播放失败：${song.name} 解析播放地址失败", LogLevel.ERROR)
        // 非 B 站且非会员时提示开通会员
        val needsMember = song.source != SongSource.BILIBILI && !AccountManager.isVip()
        finishUnrecoverableFailure(
            song, result = "解析播放地址失败",
            message = if (needsMember) "这首歌需要会员才能播放，去「我的 → 会员中心」开通"
            else "播放失败，暂时拿不到播放地址，请稍后重试或切换其他歌曲",
        )
        return
    }
    if (!resolved.isThirdParty && resolved.qqAttempted.isNotEmpty()) {
        // Official QQ bitrates already tried are remembered per song so later retries skip them.
        attemptedQQOfficialBRs.getOrPut(songKey) { mutableSetOf() }.addAll(resolved.qqAttempted)
    }
    setupPlayer(
        song, resolved.url, resumeAt,
        isThirdParty = resolved.isThirdParty,
        tpQuality = resolved.tpQuality,
        label = resolved.label,
    )
}
