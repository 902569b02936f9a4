/*
 * Wraps the account card as a lazy-list item: invoking it draws a GroupCard whose body is an
 * AccountsCardContent built from the same navigation controller, login flags, names, VIP labels
 * and user state.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.model.NetEaseUser
import com.beans.music.model.SongSource

/**
 * The item scope and index are ignored. logoutTarget is the only mutable state among the
 * parameters, so the inner content is the part that can change it.
 */
internal class AccountsCardItem(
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
) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(s: LazyItemScope, i: Int) { GroupCard { AccountsCardContent(nav, qqLogged, qqNick, qqVip, logoutTarget, neLogged, neUser, kgLogged, kgNick, kgVip).invoke(this) } } }
