/*
 * Turns LRC-style text into time-sorted lyric lines, optionally pairing each with a translation.
 * Main and translation text each go through parseCore, shifted by their own offset tag. A
 * translation attaches only where its time exactly equals a main line's time. A line with several
 * timestamp tags yields one entry per tag.
 */
package com.beans.music.model

import kotlin.math.max
import kotlin.math.pow

object LyricParser {
    private val stripRegex = Regex("""\[\d{1,3}:\d{2}(?:[.:]\d{1,3})?]""")
    private val timeRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")
    private val offsetRegex = Regex("""\[offset:([+-]?\d+)]""")

    fun parse(raw: String, translationRaw: String? = null): List<LyricLine> {
        var lines = parseCore(raw, declaredOffsetSeconds(raw))
        if (!translationRaw.isNullOrEmpty()) {
            val map = HashMap<Double, String>()
            for (line in parseCore(translationRaw, declaredOffsetSeconds(translationRaw)).filter { it.text.isNotEmpty() }) {
                map[line.time] = line.text
            }
            lines = lines.map { l -> map[l.time]?.let { l.copy(translation = it) } ?: l }
        }
        return lines
    }

    private fun parseCore(raw: String, offset: Double): List<LyricLine> {
        val out = ArrayList<LyricLine>()
        for (line in raw.lines()) {
            val times = timeRegex.findAll(line).map { m ->
                val t = (m.groupValues[1].toDoubleOrNull() ?: 0.0) * 60 +
                    (m.groupValues[2].toDoubleOrNull() ?: 0.0)
                val frac = m.groupValues.getOrNull(3).orEmpty()
                // The fraction scales by its digit count: [01:02.5] and [01:02.50] give 62.5,
                // while [01:02.050] gives 62.05.
                t + (if (frac.isEmpty()) 0.0 else (frac.toDoubleOrNull() ?: 0.0) / 10.0.pow(frac.length.toDouble()))
            }.toList()
            if (times.isEmpty()) continue
            val text = line.replace(stripRegex, "").trim()
            // Times that the offset pushes below zero clamp to 0.
            for (t in times) out.add(LyricLine(max(0.0, t + offset), text))
        }
        return out.sortedBy { it.time }
    }

    private fun declaredOffsetSeconds(raw: String): Double {
        val m = offsetRegex.find(raw) ?: return 0.0
        val ms = m.groupValues[1].toDoubleOrNull() ?: return 0.0
        // The tag holds milliseconds, so [offset:-500] shifts every line by -0.5 seconds.
        return ms / 1000.0
    }
}
