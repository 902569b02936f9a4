/*
 * Loads the logged-in user's QQ Music playlists from three sources in turn: the created-playlist
 * endpoint, the collected-playlist endpoint, then one musicu GetUserPlaylist request per order.
 * Each source tries identities in the outer loop and cookies in the inner loop, and stops at the
 * first non-empty list. Any failure other than cancellation only moves on to the next cookie.
 * Every result passes through appendPlaylist, which shares seenIds and playlists across all
 * sources, so an id found by an earlier source is not added again. A liked placeholder may be
 * added, and the list is then sorted.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.jsonOf
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun loadUserPlaylists(uin: String): List<Playlist> {
    BeansLogger.log("QQ 歌单列表加载开始", LogLevel.INFO)
    // When not logged in, this returns early, so neither the empty-list error nor the end log is
    // written.
    if (!QQMusicApi.auth.loggedIn) return emptyList()
    val hostUin = QQMusicApi.auth.playlistUin
    val cookies = QQMusicApi.cookieCandidates()
    val identityCandidates = QQMusicApi.auth.playlistIdentityCandidates
    // Identity candidates come first, then the host uin, then the argument; the filter drops empty
    // strings and "0".
    val uinCandidates = identityCandidates + listOf(hostUin, uin)
    val uins = QQMusicApi.distinctOrdered(
        uinCandidates
            .filter { it.isNotEmpty() && it != "0" }
    )
    val gTk = QQMusicApi.auth.gtk
    val playlists = mutableListOf<Playlist>()
    val seenIds = HashSet<Long>()

    // Besides ending the identity loop, this flag later marks order 1 as done, so the musicu
    // request for order 1 is skipped.
    var dissFound = false
    for (u in uins) {
        val dissUrl = "https://c.y.qq.com/rsc/fcgi-bin/fcg_user_created_diss?hostUin=0&hostuin=$u&sin=0&size=200&g_tk=$gTk&loginUin=$u&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        for (cookie in cookies) {
            // CancellationException is rethrown so that coroutine cancellation still ends the
            // load; any other exception becomes null, and the next cookie is tried.
            val root = (try {
                QQMusicApi.get(dissUrl, "https://y.qq.com/portal/profile.html", cookie)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }) ?: continue
            // Some responses may put disslist directly on the root, so the root is used when there
            // is no data object, and root is checked again below.
            val data = root.optJSONObject("data") ?: root
            val lists = QQMusicApi.list(data, "disslist")
                ?: QQMusicApi.list(root, "disslist")
                ?: emptyList()
            if (lists.isNotEmpty()) {
                lists.forEach { obj -> appendPlaylist(seenIds, playlists, obj) }
                dissFound = true
                break
            }
        }
        if (dissFound) break
    }

    var collectFound = false
    for (u in uins) {
        val collectUrl = "https://c.y.qq.com/fav/fcgi-bin/fcg_get_profile_order_asset.fcg?ct=20&cid=205360956&userid=$u&reqtype=3&sin=0&ein=80&g_tk=$gTk"
        for (cookie in cookies) {
            val root = (try {
                QQMusicApi.get(collectUrl, "https://y.qq.com/portal/profile.html", cookie)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }) ?: continue
            val cdList = root.optJSONObject("data")?.let { QQMusicApi.list(it, "cdlist") }
                ?: QQMusicApi.list(root, "cdlist")
                ?: emptyList()
            if (cdList.isNotEmpty()) {
                cdList.forEach { obj -> appendPlaylist(seenIds, playlists, obj) }
                collectFound = true
                break
            }
        }
        if (collectFound) break
    }

    // Unlike uins, this list includes "0", leaves out the uin argument and has no filter.
    val loadUins = QQMusicApi.distinctOrdered(
        identityCandidates + listOf(hostUin, "0")
    )
    // Orders whose list was already found above are skipped; order 3 is always requested
    for ((order, done) in listOf(1 to dissFound, 2 to collectFound, 3 to false)) {
        if (done) continue
        var orderFound = false
        for (u in loadUins) {
            // A non-numeric identity is sent as uin 0.
            val uinLong = u.toLongOrNull() ?: 0L
            val payload = jsonOf(
                "comm" to mapOf("ct" to 24, "cv" to 0, "uin" to uinLong, "g_tk" to gTk, "platform" to "yqq"),
                "req_1" to mapOf(
                    "module" to "music.musichallSong.PlayListDataServer",
                    "method" to "GetUserPlaylist",
                    "param" to mapOf("uin" to uinLong, "sin" to 0, "size" to 200, "order" to order)
                )
            )
            for (cookie in cookies) {
                val root = (try {
                    QQMusicApi.musicu(payload, cookie, 15)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }) ?: continue
                val array = QQMusicApi.playlistArray(root)
                if (array.isNotEmpty()) {
                    array.forEach { obj -> appendPlaylist(seenIds, playlists, obj) }
                    orderFound = true
                    break
                }
            }
            // Stops after the first identity that yields playlists for this order, except for order
            // 3, which is queried under every identity in loadUins.
            if (orderFound && order != 3) break
        }
    }

    if (playlists.isEmpty()) {
        BeansLogger.log("QQ 歌单列表为空，可能是微信 Cookie 未包含完整登录态或接口返回空", LogLevel.ERROR)
    }

    // The placeholder is added only when no playlist has id -201 and none is named exactly "我的喜欢".
    // Insertion at index 0 does not fix its place, because the sort below reorders the list.
    if (!seenIds.contains(-201L)) {
        val hasLikedByName = playlists.any { it.name == "我的喜欢" }
        if (!hasLikedByName) {
            playlists.add(0, Playlist(-201L, "我的喜欢", "https://y.gtimg.cn/mediastyle/global/img/cover_like.png", source = SongSource.QQ))
        }
    }
    BeansLogger.log("QQ 歌单列表加载结束 count=${playlists.size}", if (playlists.isEmpty()) LogLevel.ERROR else LogLevel.INFO)
    // Liked-style names sort first. For example, "我喜欢的歌" against "Rock" gives aLike true and bLike
    // false, so the comparator returns -1. When both or neither are liked, String.compareTo orders
    // them by UTF-16 code units.
    return playlists.sortedWith { a, b ->
        val aLike = a.name.contains("我喜欢") || a.name.contains("我的喜欢") || a.name.contains("喜欢的音乐")
        val bLike = b.name.contains("我喜欢") || b.name.contains("我的喜欢") || b.name.contains("喜欢的音乐")
        when {
            aLike != bLike -> if (aLike) -1 else 1
            else -> a.name.compareTo(b.name)
        }
    }
}

/**
 * Skips items that cannot be parsed, ids already seen, and items whose name or hostname contains
 * "qzone" in any case or one of the Chinese terms. The id is recorded only after the item passes
 * these checks.
 */
private fun appendPlaylist(seenIds: HashSet<Long>, playlists: MutableList<Playlist>, obj: JSONObject) {
    val item = QQMusicApi.playlistFromQQDiss(obj) ?: return
    if (seenIds.contains(item.id)) return
    val nameFields = "${item.name} ${QQMusicApi.s(obj, "hostname") ?: ""}"
    val lowerName = nameFields.lowercase()
    if (lowerName.contains("qzone") || nameFields.contains("空间") || nameFields.contains("背景音乐")) return
    seenIds.add(item.id)
    playlists.add(item)
}
