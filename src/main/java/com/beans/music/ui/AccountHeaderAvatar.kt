/*
 * Draws the account's avatar by passing its username and avatar URL to Avatar.
 */
package com.beans.music.ui

import androidx.compose.runtime.Composable
import com.beans.music.account.AccountManager

class AccountHeaderAvatar(
    private val acc: AccountManager.Account,
) {
    @Composable
    fun Content() {
        Avatar(name = acc.username, avatarUrl = acc.avatarUrl)
    }
}
