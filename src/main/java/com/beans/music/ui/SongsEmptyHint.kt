/*
 * Lazy-list item that passes a fixed empty-state message to EmptyBox.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SongsEmptyHint() {
    EmptyBox("暂无歌曲")
}
