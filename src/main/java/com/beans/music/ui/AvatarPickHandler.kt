/*
 * Handles a picked image by turning it into bytes on the Default dispatcher and uploading them
 * through AccountManager. It then shows a success toast or a failure toast carrying the error
 * message, and clears avatarBusy.
 */
package com.beans.music.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AvatarPickHandler(
    private val context: Context,
    private val uri: Uri,
    private val avatarBusy: MutableState<Boolean>,
) {
    suspend fun onPicked() {
        // runCatching covers both the conversion and the upload, so a failure in either step leads
        // to the failure toast.
        val uploaded = runCatching {
            val jpeg = withContext(Dispatchers.Default) { AvatarJpegLoader(context, uri).load() }
            AccountManager.uploadAvatar(jpeg)
        }
        if (uploaded.isSuccess) ToastCenter.show("头像已更换")
        uploaded.exceptionOrNull()?.let { ToastCenter.show("换头像失败：${it.message}") }
        // This line runs after either outcome, so avatar actions are unlocked again even after an
        // error.
        avatarBusy.value = false
    }
}
