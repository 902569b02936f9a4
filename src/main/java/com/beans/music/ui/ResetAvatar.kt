/*
 * Removes the account's custom avatar, shows a toast with the result, then clears the busy flag.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter

internal suspend fun resetAvatar(avatarBusy: MutableState<Boolean>) {
    // The also step runs after either branch, so the spinner is cleared on failure as well as on
    // success.
    runCatching { AccountManager.removeAvatar() }
        .onSuccess { ToastCenter.show("已恢复默认头像") }
        .onFailure { ToastCenter.show("操作失败：${it.message}") }
        .also { avatarBusy.value = false }
}
