/*
 * Shared lyric helpers: lyricBody drops leading 'label : text' lines, and currentLineIndex returns
 * the last line whose time the offset-corrected position has reached.
 */
package com.beans.music.ui

import com.beans.music.model.LyricLine
import com.beans.music.model.LyricTiming

/** 开头的制作信息行，如「作词 : 某某」「编曲：某某」 */
private val creditLine = Regex("""^\s*[^\s:：]{1,10}\s*[:：].*""")

/** 歌词正文：去掉开头那几行制作信息。 */
fun lyricBody(lines: List<LyricLine>): List<LyricLine> = lines.dropWhile { creditLine.matches(it.text) }

/** 当前应高亮的行（已按用户的歌词偏移校正）；还没到第一行时为 -1。 */
fun currentLineIndex(lines: List<LyricLine>, progress: Double): Int {
    val t = LyricTiming.effectiveProgress(progress)
    return lines.indexOfLast { it.time <= t }
}
