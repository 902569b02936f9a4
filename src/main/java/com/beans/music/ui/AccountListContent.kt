/*
 * Wraps buildAccountList in a (LazyListScope) -> Unit object, so it can be passed directly as a
 * lazy list's content. Each time the list content is built, it forwards the stored picker
 * launcher, account, shared flags, sync status, coroutine scope and nav controller in a single
 * call.
 */
package com.beans.music.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.account.AccountManager
import com.beans.music.sync.LxSyncClient
import kotlinx.coroutines.CoroutineScope

class AccountListContent(
    private val launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val account: AccountManager.Account,
    private val avatarBusy: MutableState<Boolean>,
    private val status: State<LxSyncClient.SyncStatus>,
    private val scope: CoroutineScope,
    private val changePwd: MutableState<Boolean>,
    private val confirmLogout: MutableState<Boolean>,
    private val controller: NavHostController
) : (LazyListScope) -> Unit {
    /**
     * The arguments must stay in buildAccountList's parameter order, and the list scope is passed
     * last.
     */
    override fun invoke(listScope: LazyListScope) =
        buildAccountList(launcher, account, avatarBusy, status, scope, changePwd, confirmLogout, controller, listScope)
}
