/*
 * Text button that clears the saved search history when tapped; its content slot is a RowScope,
 * which SearchClearText needs.
 */
package com.beans.music.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.beans.music.store.SearchHistoryStore

@Composable
private fun ClearHistoryButton() {
    TextButton({ SearchHistoryStore.clear() }) {
        SearchClearText()
    }
}
