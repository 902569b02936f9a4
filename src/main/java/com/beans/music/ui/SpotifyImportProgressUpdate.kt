/*
 * Stores import progress as a (done, total) pair and replaces the previous value.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState

internal fun spotifyImportProgressUpdate(
    done: Int,
    total: Int,
    progress: MutableState<Pair<Int, Int>?>
) {
    progress.value = Pair(done, total)
}
