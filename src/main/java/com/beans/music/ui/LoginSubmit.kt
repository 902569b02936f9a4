/*
 * Runs one login or registration attempt from Compose state holders and calls the account manager
 * with the mode, credentials and a check value. On failure it records the error and bumps the
 * shake counter, and it always resets the submit and busy flags at the end.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter

/** 执行登录 / 注册。成功时弹出提示；失败则增加抖动计数并显示原因。 */
internal suspend fun loginSubmit(
    submit: MutableState<SubmitState>,
    register: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    shakes: MutableState<Int>,
    busy: MutableState<Boolean>
) {
    val check = showCheck(submit)
    // runCatching turns any exception into a failed result, so the resets below still run.
    val result = runCatching {
        if (readRegister(register)) {
            AccountManager.register(readUsername(username), readPassword(password), check)
        } else {
            AccountManager.login(readUsername(username), readPassword(password), check)
        }
    }
    if (result.isSuccess) ToastCenter.show("已登录「${readUsername(username)}」，正在同步歌单")
    result.exceptionOrNull()?.let {
        writeError(error, it.message ?: "登录失败")
        writeShakes(shakes, readShakes(shakes) + 1)
    }
    // Both success and failure reach this line.
    writeSubmit(submit, SubmitState.IDLE)
    writeBusy(busy, false)
}
