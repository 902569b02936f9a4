/*
 * Holds a NetEase account's id, nickname, avatar and VIP tier, built from profile JSON by
 * fromJson. The uid comes from userId, else id, and without either fromJson returns null. A
 * missing nickname becomes empty, an empty avatar URL becomes null, and a missing vipType becomes
 * 0.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.str
import kotlinx.serialization.Serializable
import org.json.JSONObject

/** NetEase login/profile. `vipType`: 0 none, >0 VIP, >=11 SVIP. */
@Serializable
data class NetEaseUser(
    val uid: Long,
    val nickname: String,
    val avatarURL: String? = null,
    val vipType: Int = 0,
) {
    /** Non-null for VIP/SVIP members. */
    val vipBadge: String?
        get() = if (vipType >= 11) "SVIP" else if (vipType > 0) "VIP" else null

    companion object {
        fun fromJson(json: JSONObject): NetEaseUser? {
            val uid = json.long_("userId") ?: json.long_("id") ?: return null
            return NetEaseUser(
                uid = uid,
                nickname = json.str("nickname") ?: "",
                avatarURL = json.str("avatarUrl")?.takeIf { it.isNotEmpty() },
                vipType = json.int_("vipType") ?: 0,
            )
        }
    }
}
