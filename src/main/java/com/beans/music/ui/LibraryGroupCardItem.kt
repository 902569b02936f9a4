/*
 * Wraps the library group content in a GroupCard as one lazy-list item and passes navigation and
 * both song states through unchanged.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import com.beans.music.model.Song

@Composable
internal fun LazyItemScope.LibraryGroupCardItem(
    nav: NavHostController,
    downloads: State<List<Song>>,
    history: State<List<Song>>
) {
    GroupCard {
        LibraryGroupCardContent(nav, downloads, history)
    }
}
