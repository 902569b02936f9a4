/*
 * Draws 16dp of space and then a card holding one clickable row about logging in to platforms;
 * clicking that row pops the navigation back stack.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

internal class LoginCardItem(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        VSpace(16.dp)
        GroupCard {
            CardRow(
                "登录 QQ 音乐 / 网易云", Icons.Default.Person,
                subtitle = "登录后可以把平台上的歌单导入到「我的歌单」",
                onClick = remember(nav) { { nav.popBackStack() } },
            )
        }
    }
}
