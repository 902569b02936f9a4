/*
 * Keeps the latest MAX lines in memory and mirrors each message to logcat under tag "Beans". All
 * three methods lock the same object, so logging, snapshots and clears never interleave.
 */
package com.beans.music.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * 应用内日志：进程内一个有界缓冲（最多 [MAX] 条），同时写入 logcat。
 */
object BeansLogger {
    private const val MAX = 800
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("", Locale.US)

    @Synchronized
    fun log(message: String, level: LogLevel = LogLevel.INFO) {
        // The buffered line adds the formatter output and level name; logcat receives only the
        // bare message.
        val line = "${fmt.format(Date())} [${level.name}] $message"
        lines.addLast(line)
        // 超上限丢最旧
        while (lines.size > MAX) lines.removeFirst()
        when (level) {
            LogLevel.DEBUG -> Log.d("Beans", message)
            LogLevel.INFO -> Log.i("Beans", message)
            LogLevel.WARN -> Log.w("Beans", message)
            LogLevel.ERROR -> Log.e("Beans", message)
        }
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()
}
