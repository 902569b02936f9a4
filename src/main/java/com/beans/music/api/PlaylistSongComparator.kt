/*
 * Orders playlist song JSON objects ascending by their fsort, sort or position value.
 */
package com.beans.music.api

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

internal class PlaylistSongComparator : Comparator<JSONObject> {
    /**
     * KugouMusicApi scope supplies the pick and int helpers.
     */
    override fun compare(o1: JSONObject, o2: JSONObject): Int = with(KugouMusicApi) {
        compareValues(
            o1.pick("fsort", "sort", "position").int(),
            o2.pick("fsort", "sort", "position").int(),
        )
    }
}
