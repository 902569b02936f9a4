/*
 * Draws the "我的歌单" group title with an add button. Pressing the button sets the shared
 * createDialog flag to true, and nothing in this file sets it back.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MyPlaylistsHeader(private val createDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GroupTitle("我的歌单", null) {
            // Remembered with no keys, so the lambda captured on first composition is kept for as
            // long as this item stays composed.
            CircleAction(Icons.Default.Add, "新建歌单", remember { { createDialog.value = true } })
        }
    }
}
