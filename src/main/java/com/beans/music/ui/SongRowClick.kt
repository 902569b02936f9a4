package com.beans.music.ui

import androidx.compose.runtime.MutableState
import com.beans.music.model.Song
import com.beans.music.player.PlayerController

/** Toggles the row's selection while selecting, otherwise plays the shown list from this row. */
internal class SongRowClick(
    private val key: String,
    private val shown: List<Song>,
    private val i: Int,
    private val selecting: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // Sets are replaced rather than mutated so that observers of the state see each
            // change.
            selectedKeys.value = if (selectedKeys.value.contains(key)) selectedKeys.value - key else selectedKeys.value + key
        } else {
            // Playback starts at index i within the shown list, so i must be an index into shown.
            PlayerController.play(shown, i)
        }
    }
}
