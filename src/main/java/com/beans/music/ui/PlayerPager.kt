package com.beans.music.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.beans.music.model.LyricLine
import com.beans.music.player.PlayerUiState

// ── 播放页的封面 / 歌词翻页（页面内容见 PagerPageContent） ─────────────────────

internal fun playerStateOf(state: State<PlayerUiState>): PlayerUiState = state.value

/**
 * These helpers read the current value. Called during composition, the read subscribes the caller
 * to changes.
 */
internal fun coverOf(state: State<String>): String = state.value

internal fun lyricsOf(state: State<List<LyricLine>>): List<LyricLine> = state.value

/** 封面页里铺满外框的旋转封面。 */
@Composable
fun BoxWithConstraintsScope.CoverContent(cover: State<String>, state: State<PlayerUiState>) {
    // The BoxWithConstraints scope is passed on as the receiver, so the content can use the
    // frame's constraints.
    with(PlayerCoverContent(cover, state)) { this@CoverContent.invoke() }
}

/** 翻到歌词页。 */
suspend fun scrollLyrics(pager: PagerState) = PagerScrollToPage(pager)()
