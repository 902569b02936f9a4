/*
 * Renders the account action column: change avatar, restore default avatar, change password and
 * log out, with dividers between them. The password and logout rows do no work themselves. They
 * only set the shared changePwd or confirmLogout flag to true and leave the reaction to whoever
 * observes it. The avatar paths use avatarBusy as a guard.
 */
package com.beans.music.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.beans.music.account.AccountManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountDetailAvatarRows(
    private val pickAvatar: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val acc: AccountManager.Account,
    private val scope: CoroutineScope,
    private val avatarBusy: MutableState<Boolean>,
    private val changePwd: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Keying on the launcher rebuilds the click lambda only when a different launcher is
        // passed, so CardRow sees the same instance across recompositions.
        val onChangeAvatar = remember(pickAvatar) { { chooseAvatar(pickAvatar, avatarBusy) } }
        CardRow(
            title = "更换头像",
            icon = Icons.Default.Face,
            iconTint = Color(0xFF7F5AF0),
            onClick = onChangeAvatar,
        )
        // The restore row and its leading divider appear only while acc.avatar is non-null.
        if (acc.avatar != null) {
            GroupDivider()
            // Keyed on scope, so the lambda launches in whichever scope was last supplied.
            val onRestore = remember(scope) { { restoreDefaultAvatar(scope, avatarBusy) } }
            CardRow(
                title = "恢复默认头像",
                icon = Icons.Default.Face,
                iconTint = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = onRestore,
            )
        }
        GroupDivider()
        val onChangePwd = remember { { changePwd.value = true } }
        CardRow(
            title = "修改密码",
            icon = Icons.Default.Key,
            iconTint = Color(0xFFF7B32B),
            onClick = onChangePwd,
        )
        GroupDivider()
        val onLogout = remember { { confirmLogout.value = true } }
        CardRow(
            title = "退出登录",
            icon = Icons.AutoMirrored.Filled.Logout,
            iconTint = MaterialTheme.colorScheme.error,
            onClick = onLogout,
        )
    }

    /**
     * Checking and then setting avatarBusy before launching makes a second tap return at once. For
     * example, two quick taps on the restore row start only one resetAvatar call.
     */
    private fun restoreDefaultAvatar(scope: CoroutineScope, avatarBusy: MutableState<Boolean>) {
        if (avatarBusy.value) return
        avatarBusy.value = true
        // The coroutine runs in the supplied scope, so cancelling that scope also cancels the
        // reset.
        scope.launch {
            resetAvatar(avatarBusy)
        }
    }
}
