package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.beans.music.model.Playlist

// 列表内容：把捕获的状态转交给列表内容函数
internal class ImportListBuilder(
    private val spotifyDialog: MutableState<Boolean>,
    private val appleDialog: MutableState<Boolean>,
    private val qqPlaylists: MutableState<List<Playlist>>,
    private val qqLoading: MutableState<Boolean>,
    private val nav: NavHostController,
    private val nePlaylists: State<List<Playlist>>,
    private val neLogged: State<Boolean>,
    private val qqLogged: State<Boolean>,
    private val kgLogged: State<Boolean>,
    private val importBusy: MutableState<Boolean>,
    private val kgPlaylists: MutableState<List<Playlist>>
) : (LazyListScope) -> Any? {
    /**
     * The twelve arguments pass by position. Swapping two State<Boolean> flags such as neLogged and
     * qqLogged would still compile but wire up the wrong login state. The list scope goes last.
     */
    override fun invoke(scope: LazyListScope): Any? = importScreenListContent(spotifyDialog, appleDialog, qqPlaylists, qqLoading, nav, nePlaylists, neLogged, qqLogged, kgLogged, importBusy, kgPlaylists, scope)
}
