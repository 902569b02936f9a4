/*
 * Draws the playlist-import row inside a card column. Tapping it navigates to the "import" route.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryAdd
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController

/**
 * This is not a function type like its siblings, so callers invoke it directly. The column scope
 * argument is unused.
 */
internal class ImportPlaylistRowContent(
    private val nav: NavHostController,
) { @Composable fun invoke(s: ColumnScope) { CardRow("导入歌单", Icons.Default.LibraryAdd, Color(0xFF1DB954), "Spotify、Apple Music 链接，QQ / 网易云歌单导入到「我的歌单」") { nav.navigate("import") } } }
