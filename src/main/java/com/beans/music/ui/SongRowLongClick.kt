/*
 * Long-press handler that starts selection by writing the shared selecting and selected-key
 * states.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState

/** Enters selection mode with only this row selected. */
internal class SongRowLongClick(
    private val key: String,
    private val selecting: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing while already selecting, so the current selection is kept.
        if (!selecting.value) {
            selecting.value = true
            selectedKeys.value = setOf(key)
        }
    }
}
