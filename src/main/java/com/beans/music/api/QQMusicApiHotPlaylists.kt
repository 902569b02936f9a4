/*
 * Loads the QQ Music homepage and turns its hot-recommend playlists into at most limit Playlist
 * objects, counting a limit below 1 as 1. It reads the embedded initial data first through
 * initialData, hotRecommendArray and hotRecommendPlaylist, skipping repeated ids. If that yields
 * nothing, it scans the raw HTML with hotPlaylistRegex, and if that is empty too it returns
 * recommendPlaylistsFallback. Network errors, bad URLs and non-200 status become ApiException.
 */
package com.beans.music.api

import com.beans.music.core.ApiException
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import java.io.IOException

/**
 * 加载 QQ 音乐官网“热门推荐”歌单（最多 [limit] 个，至少 1 个）。
 *
 * 优先解析页面中的 INITIAL_DATA；解析不到或为空时用正则兜底，
 * 仍为空时退回 [QQMusicApi.recommendPlaylistsFallback]。
 */
suspend fun QQMusicApi.hotPlaylists(limit: Int): List<Playlist> {
    val res = try {
        Http.get(
            "https://y.qq.com/",
            mapOf(
                "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 QQMusic/9.0.5",
                "Referer" to "https://y.qq.com/",
            ),
        )
    } catch (e: IOException) {
        // When the IO error has no message, the exception's class name is used instead.
        throw ApiException("网络异常：" + (e.message ?: e.javaClass.simpleName))
    } catch (e: IllegalArgumentException) {
        throw ApiException("请求地址无效")
    }
    if (res.code != 200) {
        BeansLogger.log("QQ 官网热门歌单加载失败 status=${res.code}", LogLevel.ERROR)
        throw ApiException("网络异常", res.code)
    }
    val html = res.text
    // For example, a limit of 0 or -3 gives max 1.
    val max = maxOf(1, limit)

    val data = initialData(html)
    if (data != null) {
        val ordered = mutableListOf<Playlist>()
        val seen = mutableSetOf<Long>()
        hotRecommendArray(data).forEach { item ->
            hotRecommendPlaylist(item)?.let { p ->
                if (seen.add(p.id)) ordered.add(p)
            }
        }
        // Trimming after removing duplicates keeps repeated ids from using up the limit.
        val list = ordered.take(max)
        if (list.isNotEmpty()) return enrichHotPlaylistCovers(list)
        BeansLogger.log("QQ 官网热门歌单 SSR 存在但 hotRecommend 为空，尝试正则兜底", LogLevel.WARN)
    } else {
        BeansLogger.log("QQ 官网热门歌单未找到 INITIAL_DATA，尝试正则兜底", LogLevel.WARN)
    }

    val fallback = mutableListOf<Playlist>()
    val fallbackSeen = mutableSetOf<Long>()
    for (m in hotPlaylistRegex.findAll(html)) {
        // Five values means the whole match plus four groups: cover, name, track count and id.
        if (m.groupValues.size != 5) continue
        val id = m.groupValues[4].toLongOrNull() ?: continue
        // An id is only marked seen once its name proves non-empty, so a later match with the same
        // id can still be used.
        if (fallbackSeen.contains(id)) continue
        val cover = decodeJSONStringValue(m.groupValues[1])
        val name = decodeJSONStringValue(m.groupValues[2])
        // A track count that cannot be parsed becomes 0.
        val count = m.groupValues[3].toIntOrNull() ?: 0
        if (name.isEmpty()) continue
        fallbackSeen.add(id)
        fallback.add(
            Playlist(
                id = id,
                name = name,
                coverURL = normalizedQQImageURL(cover),
                trackCount = count,
                source = SongSource.QQ,
            ),
        )
        if (fallback.size >= max) break
    }
    if (fallback.isNotEmpty()) return enrichHotPlaylistCovers(fallback)
    return recommendPlaylistsFallback()
}
