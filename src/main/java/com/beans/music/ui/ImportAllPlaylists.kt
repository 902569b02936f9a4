/*
 * Imports each remote playlist into the local library one by one, counting loads that succeed and
 * fail, then clears the busy flag and shows a summary toast.
 */
package com.beans.music.ui

import androidx.compose.runtime.MutableState
import com.beans.music.core.ToastCenter
import com.beans.music.model.Playlist
import com.beans.music.store.LocalLibraryStore

// 一键导入：逐个加载歌单并写入本地库，最后提示成功和失败的数量。
internal suspend fun importAllPlaylists(
    playlists: List<Playlist>,
    busy: MutableState<Boolean>
) {
    var done = 0
    var failed = 0
    for (p in playlists) {
        val req = SongListRequest.RemotePlaylist(p)
        val (source, id) = req.importKey ?: continue   // 没有导入键的歌单跳过
        // 加载抛错或拿到空列表都计为失败，不写入本地库
        val songs = runCatching { req.load() }.getOrDefault(emptyList())
        if (songs.isEmpty()) { failed++; continue }
        LocalLibraryStore.importRemotePlaylist(source, id, p.name, songs)
        done++
    }
    busy.value = false   // 先解除忙态，再弹出提示
    // Skipped playlists count toward neither total, so done plus failed can be less than the list
    // size.
    val msg = if (failed == 0) "已加入 $done 个歌单" else "已加入 $done 个歌单，$failed 个加载失败"
    ToastCenter.show(msg)
}
