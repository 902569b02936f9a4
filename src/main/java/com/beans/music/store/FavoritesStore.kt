package com.beans.music.store

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.api.favoriteSongs
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 收藏：本地「我的收藏」（[LocalLibraryStore.LOVE_ID]）加上各平台账号里的「我喜欢」。
 * 标心 / 取消写本地收藏（再由 [QQLikeSync] 同步到 QQ）；平台收藏在登录后读取。
 */
object FavoritesStore {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _netease = MutableStateFlow<List<Song>>(emptyList())
    private val _qq = MutableStateFlow<List<Song>>(emptyList())
    private val _kugou = MutableStateFlow<List<Song>>(emptyList())
    val neteaseFavoriteSongs: StateFlow<List<Song>> = _netease.asStateFlow()
    val qqFavoriteSongs: StateFlow<List<Song>> = _qq.asStateFlow()
    val kugouFavoriteSongs: StateFlow<List<Song>> = _kugou.asStateFlow()

    init {
        // 登录后读平台的「我喜欢」，退出时清空
        scope.launch {
            NetEaseAuth.isLoggedIn.collectLatest { on ->
                _netease.value = if (!on) emptyList() else runCatching {
                    val uid = NetEaseAuth.user.value?.uid ?: return@runCatching emptyList()
                    NetEaseApi.userPlaylists(uid).firstOrNull { it.isNetEaseLikedPlaylist }
                        ?.let { NetEaseApi.playlistTracks(it.id) }.orEmpty()
                }.getOrDefault(emptyList())
            }
        }
        scope.launch {
            QQMusicAuth.isLoggedIn.collectLatest { on ->
                _qq.value = if (on) runCatching { QQMusicApi.favoriteSongs(0) }.getOrDefault(emptyList()) else emptyList()
            }
        }
        scope.launch {
            KugouMusicAuth.isLoggedIn.collectLatest { on ->
                _kugou.value = if (on) runCatching { KugouMusicApi.favoriteSongs() }.getOrDefault(emptyList()) else emptyList()
            }
        }
    }

    private fun Song.isIn(list: List<Song>) = list.any { it.identityKey == identityKey }

    fun isLiked(song: Song?): Boolean {
        song ?: return false
        return LocalLibraryStore.isInLove(song) ||
            song.isIn(_netease.value) || song.isIn(_qq.value) || song.isIn(_kugou.value)
    }

    /**
     * 切换收藏：没收藏就加进「我的收藏」；已收藏就移出，在 QQ「我喜欢」里的也一并取消。
     * @return false 表示平台上取消失败（多半是没登录）
     */
    suspend fun toggle(song: Song): Boolean {
        if (!isLiked(song)) {
            LocalLibraryStore.addSong(song, LocalLibraryStore.LOVE_ID)
            return true
        }
        if (LocalLibraryStore.isInLove(song)) LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, song)
        return !song.isIn(_qq.value) || unlikeQQ(song)
    }

    /** 从 QQ「我喜欢」移除。 */
    fun removeQQFavorite(song: Song) {
        scope.launch { if (!unlikeQQ(song)) ToastCenter.show("操作失败，请确认已登录") }
    }

    private suspend fun unlikeQQ(song: Song): Boolean {
        val ok = runCatching { QQMusicApi.likeSongs(listOf(song), false) }.getOrDefault(false)
        if (ok) _qq.update { list -> list.filterNot { it.identityKey == song.identityKey } }
        return ok
    }

    /** 网易云退出登录：清掉它的收藏。 */
    fun resetNetease() {
        _netease.value = emptyList()
    }
}
