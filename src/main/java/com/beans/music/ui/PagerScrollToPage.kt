/*
 * Suspends while animating the pager to page index 1, which is the second page because indices
 * start at zero.
 */
package com.beans.music.ui

import androidx.compose.foundation.pager.PagerState

/** 平滑滚动到第 1 页。 */
internal class PagerScrollToPage(
    private val pager: PagerState,
) {
    suspend operator fun invoke() {
        pager.animateScrollToPage(1)
    }
}
