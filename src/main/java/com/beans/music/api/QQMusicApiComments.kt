package com.beans.music.api

import com.beans.music.model.CommentPage
import com.beans.music.model.SongComment

/**
 * Song comment page, hot picks on the first page.
 *
 * Observable wire format (c.y.qq.com global comment endpoint):
 * - request: POST base/fcgi-bin/fcg_global_comment_h5.fcg form with
 *   biztype, topid, LoginUin, cmd, pagenum, pagesize
 * - response.hot_comment.commentlist (first page only)
 * - response.comment: { commentlist, commenttotal }
 * - entries: { rootcommentid, commentid, rootcommentcontent, nick,
 *   rootcommentnick, avatarurl, time, praisenum }
 */
internal suspend fun QQMusicApi.comments(limit: Int, songID: Long, pagenum: Int): CommentPage {
    val safeLimit = limit.coerceIn(1, 25)
    val data = postForm(
        url = "https://c.y.qq.com/base/fcgi-bin/fcg_global_comment_h5.fcg?format=json&cid=205360772&reqtype=2",
        form = linkedMapOf<String, Any>(
            "biztype" to 1,
            "topid" to songID,
            "LoginUin" to 0,
            "cmd" to 8,
            "pagenum" to pagenum.coerceAtLeast(0),
            "pagesize" to safeLimit,
        ),
    )
    // Hot comments are only read on page 0, so later pages never repeat them.
    val hotObject = if (pagenum == 0) data.optJSONObject("hot_comment") else null
    val hotSource = hotObject?.list("commentlist").orEmpty()
    val comment = data.optJSONObject("comment")
    val latestSource = comment?.list("commentlist").orEmpty()
    val total = comment?.n("commenttotal")?.toInt() ?: 0
    val seen = mutableSetOf<String>()
    // Hot entries come first, so an entry in both lists is kept from the hot list.
    val comments = (hotSource + latestSource).mapNotNull { item ->
        // Root and reply id together identify an entry; the hot and latest
        // lists may overlap, so duplicates are skipped.
        val rootId = item.s("rootcommentid") ?: ""
        val replyId = item.s("commentid") ?: ""
        val key = "${rootId}_$replyId"
        if (!seen.add(key)) return@mapNotNull null
        // Escaped "\n" sequences in the text become real line breaks.
        val content = (item.s("rootcommentcontent") ?: "").decodeCommentEmoji().replace("\\n", "\n")
        // Entries with no text after decoding are dropped.
        if (content.isEmpty()) return@mapNotNull null
        var nickname = item.s("nick") ?: ""
        if (nickname.isEmpty()) {
            nickname = item.s("rootcommentnick") ?: ""
        }
        // Only one leading "@" is removed from the nickname.
        if (nickname.startsWith("@")) {
            nickname = nickname.drop(1)
        }
        val avatar = (item.s("avatarurl") ?: "").ifEmpty { null }
        // The time is in seconds. A missing or zero time falls back to the current clock.
        val timeSeconds = (item.opt("time") as? Number)?.toDouble() ?: 0.0
        SongComment(
            id = key.hashCode().toLong(),
            content = content,
            nickname = nickname,
            avatarURL = avatar,
            timeMillis = if (timeSeconds > 0) (timeSeconds * 1000).toLong() else System.currentTimeMillis(),
            likedCount = item.n("praisenum")?.toInt() ?: 0,
            isHot = item in hotSource,
        )
    }
    // With a known total, more pages exist while the items seen so far are below it. For example,
    // page 1 with limit 20 and total 45 gives 40 < 45, so there are more. Without a total, a
    // non-empty latest list counts as more.
    return CommentPage(
        hotComments = emptyList(),
        comments = comments,
        totalCount = total,
        hasMore = if (total > 0) (pagenum.coerceAtLeast(0) + 1) * safeLimit < total else latestSource.isNotEmpty(),
    )
}
