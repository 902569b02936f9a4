/*
 * Two lyric displays built on lyricBody and currentLineIndex. One is a full-page list that follows
 * the current line and seeks on tap; the other is a three-line preview of fixed height that opens
 * the lyric page on tap. Both drop credit lines first, show ♪ for empty lines and scale text by
 * lyricScale.
 */
package com.beans.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beans.music.model.LyricLine

/**
 * 整页滚动歌词：当前行高亮并滚到上方约 40% 处，点按一行跳到该行。
 * [lyrics] 为 null 表示还在加载（什么也不画），空表示没有歌词。
 */
@Composable
fun LyricsView(lyrics: List<LyricLine>?, progress: Double) {
    // Returns before anything is remembered, so nothing is drawn while lyrics load.
    if (lyrics == null) return
    // Computed again only when lyrics changes, not on each progress tick.
    val body = remember(lyrics) { lyricBody(lyrics) }
    // Also reached when every line is a credit line.
    if (body.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = Color.White.copy(alpha = 0.5f), fontSize = 16.sp)
        }
        return
    }
    // −1 until the first line's time, and then no row is active.
    val current = currentLineIndex(body, progress)
    val listState = rememberLazyListState()
    // Starts again whenever the current index changes, which cancels a scroll still running for
    // the previous line.
    LaunchedEffect(current) { LyricsScrollEffect(current, listState)() }
    val scale = lyricScale()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // With a maxHeight of 800.dp the padding is 320.dp above and 400.dp below, so even the
        // last lines can be scrolled up to the 40% mark.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            // The top padding puts the line scrolled to the top of the list at about 40% height.
            contentPadding = PaddingValues(top = maxHeight * 0.4f, bottom = maxHeight * 0.5f),
        ) {
            // Keys come from each line's id, so rows keep their identity when the list is rebuilt.
            items(
                body.size,
                key = LyricsItemKeyFunction({ _, line -> (line as LyricLine).id }, body),
                contentType = LyricsItemTypeFunction(body),
            ) { i ->
                val line = body[i]
                // At most one row matches current, and with −1 none does.
                val active = i == current
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = LyricSeekAction(line))
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The active line is 22sp bold and the others 18sp medium, both times the
                    // user's scale; an empty line shows ♪.
                    Text(
                        line.text.ifEmpty { "♪" },
                        color = Color.White.copy(alpha = if (active) 1f else 0.45f),
                        fontSize = (if (active) 22f else 18f).sp * scale,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    // A translation is drawn under its line only when present, and it dims along
                    // with that line.
                    line.translation?.let {
                        Text(
                            it,
                            Modifier.padding(top = 2.dp),
                            color = Color.White.copy(alpha = if (active) 0.75f else 0.35f),
                            fontSize = 14f.sp * scale,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 封面下的三行歌词预览：上一行、当前行（亮、大），第三行是当前行的译文，没有译文时是下一行。
 * 点按交给 [onClick]（翻到歌词页）。
 */
@Composable
fun LyricPreview(lyrics: List<LyricLine>, progress: Double, onClick: () -> Unit) {
    // Unlike the full view, this one takes a non-null list, so an empty body shows the placeholder
    // rather than nothing.
    val body = remember(lyrics) { lyricBody(lyrics) }
    Column(
        Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (body.isEmpty()) {
            Text("暂无歌词", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
            // Leaves only the Column's content, so the clickable frame is still drawn.
            return@Column
        }
        // Before the first timed line the opening line is shown.
        val index = currentLineIndex(body, progress).coerceAtLeast(0)
        // Half of the user's extra lyric scale: 1.4 gives 1.2 here.
        val scale = (lyricScale() - 1f) * 0.5f + 1f
        val dim = Color.White.copy(alpha = 0.4f)
        // No line above while the first line is current.
        if (index > 0) {
            Text(body[index - 1].text, color = dim, fontSize = 14f.sp * scale, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(
            body[index].text.ifEmpty { "♪" },
            color = Color.White,
            fontSize = 18f.sp * scale,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The translation comes first, else the next line. Example: at index 3 of 4 lines with no
        // translation, getOrNull(4) is null and only two rows show.
        val third = body[index].translation ?: body.getOrNull(index + 1)?.text
        if (third != null) {
            Text(third, color = dim, fontSize = 13f.sp * scale, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
