/*
 * Holds play-record entries together with a separately reported total count.
 */
package com.beans.music.model

data class PlayRecordResult(
    val items: List<PlayRecordItem>,
    val totalCount: Int,
)
