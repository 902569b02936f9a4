package com.beans.music.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beans.music.player.PlayerController

/** 播放队列（放在底部面板里）：正在播的一首用主色标出，点按别的歌就从那首接着播。 */
@Composable
fun QueueSheet() {
    val state by PlayerController.state.collectAsState()
    val queue = state.queue
    // Opens with the playing song at the top of the list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = state.currentIndex.coerceIn(0, (queue.size - 1).coerceAtLeast(0)))
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(Modifier.padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("播放队列", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(8.dp))
            Text("${queue.size} 首", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        if (queue.isEmpty()) {
            EmptyBox("队列是空的")
        } else {
            LazyColumn(Modifier.heightIn(max = 520.dp), state = listState) {
                itemsIndexed(queue, key = { i, s -> "$i/${s.identityKey}" }) { i, s ->
                    val playing = i == state.currentIndex
                    SongRow(s, i, onClick = { if (!playing) PlayerController.play(queue, i) }, playing = playing)
                }
            }
        }
    }
}
