/*
 * Lazy-list item that shows the placeholder rows from SkeletonSongRows.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SkeletonItem() {
    SkeletonSongRows()
}
