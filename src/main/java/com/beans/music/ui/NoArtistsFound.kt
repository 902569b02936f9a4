/*
 * Lazy-list item that passes a fixed empty-state message to EmptyBox.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.NoArtistsFound() {
    EmptyBox("没有找到相关歌手")
}
