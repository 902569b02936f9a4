/*
 * Places the single membership row in its own group card as one lazy-list item, forwarding the
 * account and navigation controller unchanged.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.beans.music.account.AccountManager

class AccountDetailVipItem(
    private val acc: AccountManager.Account,
    private val nav: NavHostController,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard {
            AccountDetailVipRow(acc, nav).apply { Content() }
        }
    }
}
