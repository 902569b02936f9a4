/*
 * Loading placeholder for the song list. External requests show a spinner with a status line; the
 * importer's progress flow is read as Compose state so the text updates as matching advances.
 * Other requests show skeleton song rows instead.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beans.music.spotify.SpotifyImporter

@Composable
internal fun LazyItemScope.SongListLoadingRows(
    request: SongListRequest,
) {
    // isExternal alone picks the layout. The Spotify check below only chooses the message, so any
    // other external request gets the second message.
    if (request.isExternal) {
        // When progress is null, the text falls back to a source message. A (done, total) pair
        // such as (3, 10) is shown as 3 / 10.
        val progress by SpotifyImporter.progress.collectAsState()
        Column(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Spacer(Modifier.height(12.dp))
            // Show matching progress once available, otherwise which source is being read
            val text = progress?.let { (done, total) ->
                "\u6b63\u5728 QQ / \u7f51\u6613\u4e91\u5339\u914d\u6b4c\u66f2 $done / $total"
            } ?: if (request is SongListRequest.SpotifyPlaylist) {
                "\u6b63\u5728\u8bfb\u53d6 Spotify \u6b4c\u5355\u2026"
            } else {
                "\u6b63\u5728\u8bfb\u53d6 Apple Music \u6b4c\u5355\u2026"
            }
            Text(
                text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    } else {
        SkeletonSongRows()
    }
}
