/*
 * Runs every task concurrently in one coroutine scope and returns the first non-null result, or
 * null when all tasks yield null; results after the winner are dropped.
 */
package com.beans.music.source

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Returns the first non-null result and cancels the jobs that are still running.
suspend fun UnblockService.raceFirstNonNull(tasks: List<suspend () -> UnblockService.Resolved?>): UnblockService.Resolved? = coroutineScope {
    val results = Channel<UnblockService.Resolved?>(Channel.UNLIMITED)
    val jobs = tasks.map { task ->
        launch { runRaceJob(task, results) }
    }
    var winner: UnblockService.Resolved? = null
    // Each job sends exactly one value, so counting receives ends the loop; an empty task list
    // skips it and returns null.
    for (attempt in 0 until tasks.size) {
        val result = results.receive()
        if (result != null) {
            winner = result
            break
        }
    }
    jobs.forEach { it.cancel() }
    results.close()
    winner
}
