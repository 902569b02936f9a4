package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.model.Playlist

// 列表内容：把捕获的状态转交给列表内容函数
internal class ExternalSyntheticLambda2(
    private val spotifyDialog: MutableState<Boolean>,
    private val appleDialog: MutableState<Boolean>,
    private val qqPlaylists: MutableState<List<Playlist>>,
    private val busy: MutableState<Boolean>,
    private val nav: NavHostController,
    private val nePlaylists: State<List<Playlist>>,
    private val neBusy: State<Boolean>,
    private val qqBusy: State<Boolean>,
    private val appleBusy: State<Boolean>,
    private val importBusy: MutableState<Boolean>,
    private val kgPlaylists: MutableState<List<Playlist>>
) : Function1<LazyListScope, Any?> {
    /**
     * The twelve arguments pass by position. Swapping two State<Boolean> flags such as neBusy and
     * qqBusy would still compile but wire up the wrong busy state. The list scope goes last.
     */
    override fun invoke(p1: LazyListScope): Any? = importScreenListContent(spotifyDialog, appleDialog, qqPlaylists, busy, nav, nePlaylists, neBusy, qqBusy, appleBusy, importBusy, kgPlaylists, p1)
}
