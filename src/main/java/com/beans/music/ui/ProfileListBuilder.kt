/*
 * Bundles every state holder the profile list reads or writes and serves as a LazyListScope
 * content function. Each time it is invoked, it passes them in constructor order, together with
 * the receiving scope, to buildProfileList, which emits the items.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.model.NetEaseUser
import com.beans.music.model.SongSource

internal class ProfileListBuilder(
    private val nav: NavHostController,
    private val qqLogged: State<Boolean>,
    private val qqNick: State<String>,
    private val qqVip: State<String>,
    private val logoutTarget: MutableState<SongSource?>,
    private val neLogged: State<Boolean>,
    private val neUser: State<NetEaseUser?>,
    private val kgLogged: State<Boolean>,
    private val kgNick: State<String>,
    private val kgVip: State<String>,
    private val canAutostart: State<Boolean>,
    private val settingsVersion: MutableIntState,
    private val pendingChoice: MutableState<Choice?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        buildProfileList(
            nav, qqLogged, qqNick, qqVip, logoutTarget,
            neLogged, neUser, kgLogged, kgNick, kgVip,
            canAutostart, settingsVersion, pendingChoice, scope,
        )
    }
}
