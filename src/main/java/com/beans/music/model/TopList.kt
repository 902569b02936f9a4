/*
 * Maps a NetEase chart JSON object to a TopList, or to null when the id read yields null.
 */
package com.beans.music.model

import com.beans.music.core.long_
import com.beans.music.core.str
import org.json.JSONObject

data class TopList(
    val id: Long,
    val name: String,
    val coverURL: String?,
    val updateFrequency: String,
) {
    companion object {
        fun fromNetEase(json: JSONObject): TopList? {
            val id = json.long_("id") ?: return null
            // A missing name or updateFrequency becomes an empty string, and an empty cover URL
            // becomes null.
            return TopList(
                id = id,
                name = json.str("name").orEmpty(),
                coverURL = json.str("coverImgUrl")?.takeIf(String::isNotEmpty),
                updateFrequency = json.str("updateFrequency").orEmpty(),
            )
        }
    }
}
