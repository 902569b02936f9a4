/*
 * Runs popBackStackAndOpenPlayer once on entering composition. Recompositions don't repeat it, but
 * leaving and re-entering does.
 */
package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** 进入组合时执行一次：弹出当前路由并打开播放器。 */
@Composable
fun PopPlayerOnOpen(nav: NavHostController, playerOpen: MutableState<Boolean>) {
    LaunchedEffect(Unit) {
        popBackStackAndOpenPlayer(nav, playerOpen)
    }
}
