/*
 * A no-argument callback that seeks PlayerController to the time LyricTiming.seekTime gives for
 * the held line.
 */
package com.beans.music.ui

import com.beans.music.model.LyricLine
import com.beans.music.model.LyricTiming
import com.beans.music.player.PlayerController

/** 点按某行歌词 → seek 到该行时间。 */
internal class LyricSeekAction(
    private val line: LyricLine,
) : () -> Unit {
    override fun invoke() {
        PlayerController.seekTo(LyricTiming.seekTime(line))
    }
}
