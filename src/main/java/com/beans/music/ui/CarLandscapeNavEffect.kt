package com.beans.music.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

/** landscape 进入时弹出一层导航 + 打开 playerOpen。 */
@Composable
internal fun CarLandscapeNavEffect(
    nav: NavHostController,
    playerOpen: MutableState<Boolean>,
) {
    // Keyed on Unit, this runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // The pop happens before opening the player, so the player shows over the previous
        // destination.
        nav.popBackStack()
        playerOpen.value = true
    }
}
