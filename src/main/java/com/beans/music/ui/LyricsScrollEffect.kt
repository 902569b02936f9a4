/*
 * A suspending effect that animates the list to the item at current and does nothing when current
 * is negative.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * 高亮行变化时平滑滚动到该行。
 */
internal class LyricsScrollEffect(
    private val current: Int,
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        if (current >= 0) listState.animateScrollToItem(current)
    }
}
