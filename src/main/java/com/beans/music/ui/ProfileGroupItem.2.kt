package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/** List item wrapping the profile entries in a [GroupCard]; the entries navigate via [nav]. */
@Composable
fun LazyItemScope.ProfileGroupItem(
    nav: NavHostController,
) {
    // The content lambda runs in the card's scope, so the profile entries render inside the card.
    GroupCard { ProfileGroupContent(nav) }
}
