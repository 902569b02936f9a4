package com.beans.music.player

import com.beans.music.model.Song
import kotlinx.coroutines.delay

internal suspend fun PlayerController.skipAfterUnrecoverableFailure(generation: Int, song: Song) {
    // 失败提示停留 10 秒，仍停在同一首失败歌曲时自动切下一首
    delay(10_000)
    // All three must still match: same load, same song, and its failure already finalized; any
    // user action in those 10 seconds cancels the skip.
    if (loadGeneration == generation &&
        currentSong?.identityKey == song.identityKey &&
        finalizedFailureSongKey == song.identityKey
    ) next(manual = false)
}
