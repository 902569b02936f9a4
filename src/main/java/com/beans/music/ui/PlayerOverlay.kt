/*
 * Shared Compose state for whether the player is open, plus a preference key name.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 播放器展开状态，以及“启动时直接打开播放器”的偏好键。 */
object PlayerOverlay {
    val open = mutableStateOf(false)
    const val OPEN_ON_LAUNCH_KEY = "beans.car.openPlayerOnLaunch"
}
