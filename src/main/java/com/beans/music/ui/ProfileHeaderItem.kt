/*
 * A lazy-list item that places the account header card, passing along the navigation controller.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun LazyItemScope.ProfileHeaderItem(nav: NavHostController) {
    AccountHeaderCard(nav)
}
