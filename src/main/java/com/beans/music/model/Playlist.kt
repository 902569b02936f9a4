/*
 * Holds a serializable playlist and builds it from NetEase JSON, reading fields with the core
 * helpers and falling back to empty or zero defaults. Both factories return null when the id is
 * absent; the personalized one reads only picUrl and leaves track count and creator at defaults.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.str
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class Playlist(
    val id: Long,
    val name: String,
    val coverURL: String? = null,
    val trackCount: Int = 0,
    val creatorName: String = "",
    val specialType: Int = 0,
    val source: SongSource = SongSource.NETEASE,
) {
    /**
     * True only for NetEase playlists whose specialType is 5, whose name equals the fixed name, or
     * whose name contains "liked songs" in any case.
     */
    val isNetEaseLikedPlaylist: Boolean
        get() = source == SongSource.NETEASE && (
            specialType == 5 ||
            name == "我喜欢的音乐" ||
            name.contains("liked songs", ignoreCase = true)
        )

    companion object {
        fun fromNetEase(json: JSONObject): Playlist? {
            val id = json.long_("id") ?: return null
            return Playlist(
                id = id,
                name = json.str("name") ?: "",
                coverURL = (json.str("coverImgUrl") ?: json.str("picUrl") ?: "").ifEmpty { null },
                trackCount = json.int_("trackCount") ?: 0,
                creatorName = json.obj("creator")?.str("nickname") ?: "",
                specialType = json.int_("specialType") ?: 0,
                source = SongSource.NETEASE,
            )
        }

        fun fromNetEasePersonalized(json: JSONObject): Playlist? {
            val id = json.long_("id") ?: return null
            return Playlist(
                id = id,
                name = json.str("name") ?: "",
                coverURL = (json.str("picUrl") ?: "").ifEmpty { null },
                specialType = json.int_("specialType") ?: 0,
            )
        }
    }
}
