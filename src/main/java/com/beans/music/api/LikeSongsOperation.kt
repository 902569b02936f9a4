package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.jsonOf
import com.beans.music.model.Song
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Returns true only when the service reports code 0 for the songs with numeric ids and the songmid
 * fallback succeeds for the rest. Not logged in or an empty list gives false without any request.
 */
suspend fun likeSongsOperation(songs: List<Song>, liked: Boolean): Boolean {
    val auth = QQMusicApi.auth
    if (!auth.loggedIn || songs.isEmpty()) return false
    // 数字 ID 在 1..0xFFFFFFFF 内的曲目走“我喜欢”接口
    val valid = songs.filter { it.id in 1..0xFFFFFFFFL }
    fun buildReq(wechat: Boolean): JSONObject {
        val comm = mapOf(
            "ct" to 11,
            "cv" to 13020508,
            "v" to 13020508,
            "tmeAppID" to "qqmusic",
            "format" to "json",
            "inCharset" to "utf-8",
            "outCharset" to "utf-8",
            "uin" to (auth.uin.toLongOrNull() ?: 0L),
            "qq" to auth.uin,
            "authst" to auth.loginKey,
            "tmeLoginType" to if (wechat) "1" else "2",
            "g_tk" to auth.gtk
        )
        val req0 = mapOf(
            "module" to "music.musicasset.PlaylistDetailWrite",
            "method" to if (liked) "AddSonglist" else "DelSonglist",
            "param" to mapOf(
                "dirId" to 201,
                "v_songInfo" to valid.map { mapOf("songType" to 0L, "songId" to it.id) }
            )
        )
        return jsonOf("comm" to comm, "req_0" to req0)
    }
    var idsOk = valid.isEmpty()
    if (valid.isNotEmpty()) {
        // 先按当前登录类型请求，失败再换另一种
        val failures = mutableListOf<String>()
        // Tries the current login type first, then the other one, so each of the two requests is
        // made at most once per call.
        for (wechat in listOf(auth.isWeChatLogin(), !auth.isWeChatLogin())) {
            val data = try {
                QQMusicApi.musicu(buildReq(wechat), QQMusicApi.auth.cookieHeader)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A thrown request leaves code null, which is logged as "=null" and moves on to
                // the next login type.
                null
            }
            val req0 = data?.optJSONObject("req_0")
            val code = req0?.let { QQMusicApi.n(it, "code") }
            if (code == 0L) { idsOk = true; break }
            // likeRecovering stops a nested retry from recovering again, so code 1000 triggers at
            // most one recovery per call chain.
            if (code == 1000L && !QQMusicApi.likeRecovering) {
                // code 1000：尝试恢复登录后重试一次
                QQMusicApi.likeRecovering = true
                val res = try {
                    QQMusicApi.auth.recoverIfExpired()
                } finally {
                    QQMusicApi.likeRecovering = false
                }
                // Retries with the full original list, not only the valid ids.
                return if (res) QQMusicApi.likeSongs(songs, liked) else false
            }
            failures.add("${if (wechat) "微信" else "QQ"}=$code")
        }
        if (!idsOk) {
            // 两种登录都失败：记一次诊断（各次 code + 已有的登录字段 + uin 位数）
            val fields = listOf("qm_keyst", "qqmusic_key", "music_key", "wxskey", "musickey", "p_skey", "uin", "p_uin", "wxuin", "wxopenid")
                .filter { auth.hasCookie(it) }
            BeansLogger.log(
                "QQ 我喜欢${if (liked) "添加" else "删除"}失败 ${failures.joinToString(" ")}（登录字段：${fields.joinToString(",")}，uin 位数 ${auth.uin.length}）",
                LogLevel.WARN
            )
        }
    }
    // 无有效数字 ID 的曲目改用 songmid 走 dissongOp
    val invalid = songs.filter { it.id !in 1..0xFFFFFFFFL }
    val songmids = invalid.mapNotNull { it.qqMid }
    // Without such a song, the numeric-id result stands; false when no song has either.
    if (songmids.isEmpty()) return valid.isNotEmpty() && idsOk
    return QQMusicApi.dissongOp(songmids, liked) && idsOk
}
