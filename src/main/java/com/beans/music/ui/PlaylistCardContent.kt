/*
 * Renders the local playlist list as tappable rows, each opening that playlist's songs through the
 * navigation controller. PlaylistCardContent holds the observed playlist list and two shared
 * holders, renameTarget and deleteTarget, which it hands to each row's overflow menu. A row shows
 * the first available song cover or a gradient placeholder, then the name and song count. At the
 * end it shows either a menu button or, for special playlists, a plain chevron.
 */
package com.beans.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist

internal class PlaylistCardContent(
    private val localPlaylists: State<List<LocalPlaylist>>,
    private val nav: NavHostController,
    private val renameTarget: MutableState<LocalPlaylist?>,
    private val deleteTarget: MutableState<LocalPlaylist?>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Reading localPlaylists.value during composition subscribes this call to the state, so
        // any new list recomposes the rows. An empty list draws nothing.
        for ((index, p) in localPlaylists.value.withIndex()) {
            if (index > 0) {
                // A divider goes before every row except the first, so n playlists give n-1
                // dividers. The 76.dp indent equals 12.dp start padding + 52.dp cover + 12.dp
                // spacer, which lines the divider up with the text column.
                GroupDivider(indent = 76.dp)
            }
            // Because this remember sits in a plain loop without key(), its state belongs to the
            // loop position rather than to the playlist. If the list is reordered, an open menu
            // can move to a different playlist.
            val menuOpen = remember { mutableStateOf(false) }
            // The click lambda is rebuilt only when nav or p compares unequal to the previous
            // composition. That keeps the clickable modifier stable across recompositions.
            val onPlaylistClick = remember(nav, p) {
                {
                    nav.openSongs(SongListRequest.Local(p.id, p.name))
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().clickable(
                    onClick = onPlaylistClick
                ).padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Use the first song that has a cover as the playlist artwork
                val cover = p.songs.firstNotNullOfOrNull { it.coverURL }
                // cover is null when the playlist has no songs or none of its songs has a
                // coverURL.
                if (cover != null) {
                    Cover(cover, 52.dp, 12.dp)
                } else {
                    // The playlist whose id matches LOVE_ID gets the brand gradient and a heart
                    // icon. Every other playlist gets a gradient derived from its name and a note
                    // icon.
                    val isLove = p.id == LocalLibraryStore.LOVE_ID
                    val brush = if (isLove) Brush.linearGradient(colors = brandGradient()) else placeholderGradient(p.name)
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(brush)
                    ) {
                        val icon = if (isLove) Icons.Filled.Favorite else Icons.Filled.MusicNote
                        Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(24.dp))
                    }
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text all the width left in the row, so a long name is cut
                // off with an ellipsis instead of pushing the trailing control out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(p.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${p.songs.size} 首", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Special playlists get no overflow menu, so they cannot be renamed or deleted
                // from here. Tapping the row still opens them.
                if (!p.isSpecial) {
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                        AppDropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            // Passes this row's menuOpen flag and the shared renameTarget and
                            // deleteTarget holders from the constructor.
                            PlaylistMenuItems(p, menuOpen, renameTarget, deleteTarget)
                        }
                    }
                } else {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        modifier = Modifier.padding(end = 10.dp))
                }
            }
        }
    }
}
