/*
 * Holds one QQ chart's id, titles, top song names and optional cover.
 */
package com.beans.music.model

data class QQTopInfo(
    val id: Long,
    val name: String,
    val subTitle: String,
    val topSongNames: List<String>,
    val coverURL: String?,
)
