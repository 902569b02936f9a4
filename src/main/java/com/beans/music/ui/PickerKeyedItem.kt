/*
 * Lazy-list item that rebuilds the quality card whenever a version counter changes.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

internal class PickerKeyedItem(private val version: MutableIntState, private val picker: MutableState<String?>) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Keying on version.intValue throws away remembered state such as the auto-cache flag each
     * time the counter changes. The card then reads it again from DownloadManager.
     */
    @Composable override fun invoke(s: LazyItemScope, i: Int) { key(version.intValue) { PickerCardContent(picker).invoke() } }
}
