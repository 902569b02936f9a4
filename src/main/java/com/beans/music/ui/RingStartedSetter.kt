package com.beans.music.ui

import androidx.compose.runtime.MutableState

/** Marks the ring animation as started. */
internal suspend fun setRingStarted(ringStarted: MutableState<Boolean>) { ringStarted.value = true }
