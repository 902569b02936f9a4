/*
 * Error row of the song list, showing the stored message in ErrorBox with a retry callback.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SongListErrorItem(
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
) {
    // Valid only while errorState holds a message; a null value throws here.
    val error = errorState.value!!
    // Bumping the reload counter triggers another load
    val onRetry = remember { { reloadState.intValue += 1 } }
    ErrorBox(error, onRetry)
}
