/*
 * Four lyric size steps, each with a display label and a scale.
 */
package com.beans.music.ui

/** 歌词字号档：scale 为相对"中"的缩放系数。 */
enum class LyricSize(val label: String, val scale: Float) {
    SMALL("小", 0.85f),
    MEDIUM("中", 1.0f),
    LARGE("大", 1.25f),
    XLARGE("超大", 1.55f),
}
