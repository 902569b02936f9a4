/*
 * Wraps the avatar, password and logout rows in one group card as a single lazy-list item. Every
 * constructor value is passed straight through, and the three MutableState flags belong to the
 * caller, so writes made by the rows are visible wherever the caller reads them.
 */
package com.beans.music.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.beans.music.account.AccountManager
import kotlinx.coroutines.CoroutineScope

class AccountDetailAvatarItem(
    private val pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val acc: AccountManager.Account,
    private val scope: CoroutineScope,
    private val avatarBusy: MutableState<Boolean>,
    private val changePwd: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        GroupCard {
            // A new rows object is built on each recomposition, which is harmless because it holds
            // only constructor values.
            AccountDetailAvatarRows(pickAvatar, acc, scope, avatarBusy, changePwd, confirmLogout).apply { Content() }
        }
    }
}
