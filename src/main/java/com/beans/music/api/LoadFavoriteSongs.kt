/*
 * Loads the signed-in user's liked songs by trying several QQ Music endpoints in a fixed order and
 * returning the first non-empty result. First, the plain favourites call yields a map ID, and that
 * ID's detail supplies the songs. Next comes a paged CgiGetDiss request for each cookie candidate.
 * After that, the favourites call is repeated with each identity and cookie pair. Last, a resolved
 * liked-playlist ID is read through playlistSongsLimited. Cancellation is rethrown, and any other
 * exception only makes that step fall through to the next one; not being logged in or finding no
 * playlist ID gives an empty list.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.jsonOf
import com.beans.music.model.Song
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun QQMusicApi.favoriteSongs(limit: Int = 0): List<Song> {
    // A limit of zero or below means no cap; Int.MAX_VALUE lets take() and the page loop's size
    // check work unchanged, e.g. limit=0 gives take(Int.MAX_VALUE), which keeps every song.
    val normalizedLimit = limit.takeIf { it > 0 } ?: Int.MAX_VALUE
    BeansLogger.log("QQ 我的喜欢加载开始 limit=${if (limit <= 0) "无上限" else limit} loggedIn=${auth.loggedIn}", com.beans.music.core.LogLevel.INFO)
    if (!auth.loggedIn) {
        BeansLogger.log("QQ 我的喜欢终止：当前未登录", com.beans.music.core.LogLevel.ERROR)
        return emptyList()
    }
    val cookies = QQMusicApi.cookieCandidates()
    val identityCandidates = auth.playlistIdentityCandidates
    val oldPlaylistPageSize = 300
    val likedResponse = try {
        QQMusicApi.get("https://c.y.qq.com/splcloud/fcgi-bin/fcg_musiclist_getmyfav.fcg?dirid=201&dirinfo=1&g_tk=${auth.gtk}&format=json&utf8=1", "https://y.qq.com/n/yqq/playlist", auth.cookieHeader)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // likedMapID runs only on a non-null response; a null or non-positive ID skips straight to the
    // paged request below.
    val likedMapID = likedResponse?.let(QQMusicApi::likedMapID)
    if (likedMapID != null && likedMapID > 0L) {
        val detail = try {
            QQMusicApi.get(
                "https://c.y.qq.com/qzone/fcgi-bin/fcg_ucc_getcdinfo_byids_cp.fcg?type=1&json=1&utf8=1&onlysong=0&new_format=1&disstid=$likedMapID&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0",
                "https://y.qq.com/",
                auth.cookieHeader,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Only the first cdlist entry's songlist is used; a gap at any level gives null and logs
        // the mismatch.
        val songlist = detail?.let { QQMusicApi.list(it, "cdlist") }?.firstOrNull()?.let { QQMusicApi.list(it, "songlist") }
        if (songlist != null) {
            val songs = songlist
                .take(normalizedLimit)
                .mapNotNull { QQMusicApi.song(QQMusicApi.unwrapQQSong(it)) }
            BeansLogger.log("QQ 我的喜欢旧详情 rawSongs=${songlist.size} parsedSongs=${songs.size}", if (songs.isEmpty()) com.beans.music.core.LogLevel.WARN else com.beans.music.core.LogLevel.INFO)
            // Short of the limit, a full page of 300 means the list may be truncated, so the paged
            // request below is tried instead of returning a partial list.
            if (songs.isNotEmpty() && (songs.size >= normalizedLimit || songlist.size < oldPlaylistPageSize)) return songs
        } else {
            BeansLogger.log("QQ 我的喜欢旧详情未匹配 cdlist/songlist", com.beans.music.core.LogLevel.WARN)
        }
    } else {
        BeansLogger.log("QQ 我的喜欢旧接口未得到有效 mapid", com.beans.music.core.LogLevel.WARN)
    }

    // Each cookie candidate starts with its own list, seen set and offset, and the first one that
    // yields any song wins.
    for (cookie in cookies) {
        val favoriteSongs = mutableListOf<Song>()
        val seen = mutableSetOf<String>()
        var songOffset = 0
        // The loop also ends when a request fails (break on null), a page is short, or a page adds
        // no new song.
        while (favoriteSongs.size < normalizedLimit) {
            val body = jsonOf(
                "comm" to mapOf(
                    "ct" to 24,
                    "cv" to 0,
                    "uin" to auth.playlistUin,
                    "g_tk" to auth.gtk,
                    "platform" to "yqq",
                ),
                "req_1" to mapOf(
                    "module" to "music.srfDissInfo.DissInfo",
                    "method" to "CgiGetDiss",
                    "param" to mapOf(
                        "new_format" to 1,
                        "disstid" to 201,
                        "dirid" to 201,
                        "song_begin" to songOffset,
                        "song_num" to oldPlaylistPageSize,
                        "enc_host_uin" to auth.playlistUin,
                        "onlysonglist" to 0,
                        "userinfo" to 1,
                    ),
                ),
            )
            val response = try {
                QQMusicApi.musicu(body, cookie, 20L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: break
            val rawSongs = QQMusicApi.favoriteSongArray(response)
            val parsedSongs = rawSongs
                .mapNotNull { QQMusicApi.song(QQMusicApi.unwrapQQSong(it)) }
            val pageSongs = parsedSongs
                .filter { seen.add(it.identityKey) }
            favoriteSongs += pageSongs
            BeansLogger.log("QQ 我的喜欢 CgiGetDiss 分页 begin=$songOffset raw=${rawSongs.size} parsed=${parsedSongs.size} new=${pageSongs.size} total=${favoriteSongs.size}", if (parsedSongs.isEmpty()) com.beans.music.core.LogLevel.WARN else com.beans.music.core.LogLevel.DEBUG)
            if (rawSongs.size < oldPlaylistPageSize || pageSongs.isEmpty()) break
            // The offset advances by the raw count, not the kept count, so the next request starts
            // after every returned entry, e.g. 300 raw and 290 parsed gives the next begin=300.
            songOffset += rawSongs.size
        }
        if (favoriteSongs.isNotEmpty()) {
            // Whole pages can overshoot the limit, e.g. limit 350 fetches two pages totalling 600,
            // and take(350) trims the result.
            return if (limit > 0) favoriteSongs.take(limit) else favoriteSongs
        }
    }

    for (identity in identityCandidates) {
        val path = "https://c.y.qq.com/splcloud/fcgi-bin/fcg_musiclist_getmyfav.fcg?dirid=201&dirinfo=1&uin=$identity&loginUin=$identity&hostUin=0&g_tk=${auth.gtk}&format=json&utf8=1"
        for (cookie in cookies) {
            val favorites = try {
                QQMusicApi.get(path, "https://y.qq.com/n/ryqq_v2/profile/create", cookie)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: continue
            val rawSongs = QQMusicApi.favoriteSongArray(favorites)
            // An entry may wrap its song under track_info, otherwise the entry itself is parsed;
            // this path does no de-duplication.
            val songs = rawSongs.take(normalizedLimit).mapNotNull {
                val source = it.optJSONObject("track_info") ?: it
                QQMusicApi.song(source)
            }
            BeansLogger.log("QQ 我的喜欢带身份接口 raw=${rawSongs.size} parsed=${songs.size}", if (songs.isEmpty()) com.beans.music.core.LogLevel.WARN else com.beans.music.core.LogLevel.INFO)
            if (songs.isNotEmpty()) return songs
        }
    }

    val playlistID = QQMusicApi.likedPlaylistID(cookies)
    if (playlistID == null || playlistID <= 0L) {
        BeansLogger.log("QQ 我的喜欢歌单解析失败：未找到真实歌单 ID", com.beans.music.core.LogLevel.ERROR)
        return emptyList()
    }
    // Without a limit, this last path is capped at 300 songs rather than left unbounded.
    val playlistLimit = if (limit > 0) limit else 300
    for (cookie in cookies) {
        val songs = QQMusicApi.playlistSongsLimited(playlistID, cookie, playlistLimit)
        if (songs.isNotEmpty()) return songs
    }
    // The final attempt passes no cookie, and its result is returned even when empty.
    val songs = QQMusicApi.playlistSongsLimited(playlistID, null, playlistLimit)
    BeansLogger.log("QQ 我的喜欢加载结束 songs=${songs.size}", if (songs.isEmpty()) com.beans.music.core.LogLevel.ERROR else com.beans.music.core.LogLevel.INFO)
    return songs
}
