package com.beans.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import com.beans.music.model.LyricLine
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.player.PlayerUiState
import com.beans.music.store.LocalPlaylist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value through these helpers is still a snapshot read, so calling one during composition
 * makes the caller recompose when the flag changes.
 */
private fun readFullPlayerFlag1(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value
/**
 * Writing value schedules recomposition of every reader, so writes belong in event handlers, not
 * in the composition body.
 */
private fun writeFullPlayerFlag1(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFullPlayerFlag2(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value
private fun writeFullPlayerFlag2(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFullPlayerFlag3(state: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    state.value
private fun writeFullPlayerFlag3(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

    // Starts playback of the picked song on the given scope without blocking the UI.
    private fun launchSongFromFullPlayer(scope: CoroutineScope, song: Song) {
        // Every call starts its own coroutine, which is cancelled along with the scope, so rapid
        // picks can overlap.
        scope.launch {
            // The playback context is a one-item list starting at index 0, so the picked song is
            // its only entry.
            PlayerController.playSong(
                song = song,
                context = com.beans.music.player.PlaybackContext(listOf(song), 0),
            )
        }
    }

/**
 * The entry is nullable, so callers must handle null.
 */
private fun currentBackStackEntry(state: State<NavBackStackEntry?>): NavBackStackEntry? =
    state.value
private fun setLandscapeText(state: MutableState<String>, value: String) {
    state.value = value
}
private fun bottomBarPlayerState(state: State<PlayerUiState>): PlayerUiState = state.value
private fun bottomBarPlaylists(state: State<List<LocalPlaylist>>): List<LocalPlaylist> = state.value
private fun bottomBarSongsFirst(state: State<List<Song>>): List<Song> = state.value
private fun bottomBarSongsSecond(state: State<List<Song>>): List<Song> = state.value
private fun bottomBarSongsThird(state: State<List<Song>>): List<Song> = state.value
private fun bottomBarTitle(state: State<String>): String = state.value
private fun bottomBarLyrics(state: State<List<LyricLine>>): List<LyricLine> = state.value
/**
 * Dp.value is the raw number of dp, not pixels, so 80.dp gives 80f and must be converted with the
 * screen density before use as pixels.
 */
private fun navRailWidthFirst(state: State<androidx.compose.ui.unit.Dp>): Float = state.value.value
private fun navRailWidthSecond(state: State<androidx.compose.ui.unit.Dp>): Float = state.value.value
private fun nowPlayingState(state: State<PlayerUiState>): PlayerUiState = state.value
private fun nowPlayingPlaylists(state: State<List<LocalPlaylist>>): List<LocalPlaylist> = state.value
private fun nowPlayingSongsFirst(state: State<List<Song>>): List<Song> = state.value
private fun nowPlayingSongsSecond(state: State<List<Song>>): List<Song> = state.value
private fun nowPlayingSongsThird(state: State<List<Song>>): List<Song> = state.value
private fun nowPlayingTitle(state: State<String>): String = state.value
private fun nowPlayingLyrics(state: State<List<LyricLine>>): List<LyricLine> = state.value
private fun fullPlayerState(state: State<PlayerUiState>): PlayerUiState = state.value
private fun fullPlayerPlaylists(state: State<List<LocalPlaylist>>): List<LocalPlaylist> = state.value
private fun fullPlayerTitle(state: State<String>): String = state.value
private fun fullPlayerLyrics(state: State<List<LyricLine>>): List<LyricLine> = state.value
