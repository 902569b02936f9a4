package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

// Every job sends exactly one value, so the receiver can count results per task.
internal suspend fun runRaceJob(task: suspend () -> UnblockService.Resolved?, results: Channel<UnblockService.Resolved?>) {
    // Cancellation also sends null before rethrowing, so the one-value-per-job count holds even
    // for jobs stopped early.
    try {
        results.trySend(task())
    } catch (cause: CancellationException) {
        results.trySend(null)
        throw cause
    } catch (cause: Throwable) {
        try {
            // Logging sits in try so a failing log call still lets the finally send null.
            BeansLogger.log("第三方音源任务异常：${cause.message ?: cause}", LogLevel.DEBUG)
        } finally {
            results.trySend(null)
        }
    }
}
