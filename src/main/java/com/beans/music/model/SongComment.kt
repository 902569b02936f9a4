/*
 * Builds an immutable comment record from a NetEase-style JSON object. When the commentId read
 * yields null, it returns null, so callers can drop unusable entries.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.str
import org.json.JSONObject

data class SongComment(
    val id: Long,
    val content: String,
    val nickname: String,
    val avatarURL: String?,
    val timeMillis: Long,
    val likedCount: Int,
    val isHot: Boolean = false,
) {
    companion object {
        fun fromNetEase(json: JSONObject, isHot: Boolean = false): SongComment? {
            val id = json.long_("commentId") ?: return null
            val user = json.obj("user")
            // Absent content or nickname become empty strings. An empty avatar URL becomes null.
            // An absent time or likedCount falls back to 0.
            return SongComment(
                id = id,
                content = json.str("content").orEmpty(),
                nickname = user?.str("nickname").orEmpty(),
                avatarURL = user?.str("avatarUrl")?.takeIf(String::isNotEmpty),
                timeMillis = json.long_("time") ?: 0,
                likedCount = json.int_("likedCount") ?: 0,
                isHot = isHot,
            )
        }
    }
}
