/*
 * Pops the current navigation entry, then sets playerOpen to true to show the player.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 弹出当前路由，并打开播放器。 */
fun popBackStackAndOpenPlayer(nav: NavHostController, playerOpen: MutableState<Boolean>) {
            nav.popBackStack()
            playerOpen.value = true
}
