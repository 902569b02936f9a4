/*
 * Tests BilibiliApi search, music ranking and audio lookup against the data served after
 * StandIns.start(). audio takes a bvid and an optional cid: search results come without a cid and
 * ranking entries carry one. The tests expect the highest-bandwidth audio stream and an
 * ApiException for an unknown video.
 */
package com.beans.music.api

import com.beans.music.StandIns
import com.beans.music.core.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BilibiliApiTest {

    @Before
    fun setUp() {
        StandIns.start()
    }

    @Test
    fun searchedVideoGetsItsHighestBandwidthAudio() = runBlocking {
        val song = BilibiliApi.search("晚风").first()
        assertEquals("林晚《晚风》", song.name)
        // The tolerance of 0.0 means the duration must be exactly 201 seconds.
        assertEquals(201.0, song.duration, 0.0)
        // 搜索结果没有 cid：audio 先查视频信息
        assertNull(song.biliCid)
        val audio = BilibiliApi.audio(song.bvid!!, song.biliCid)!!
        assertEquals(192_000, audio.bandwidth)
        assertTrue(audio.url.endsWith("-30280.wav"))
    }

    @Test
    fun rankingSongsCarryTheirCidAndErrorsSurface() = runBlocking<Unit> {
        val top = BilibiliApi.musicRanking().first()
        assertEquals(192_000, BilibiliApi.audio(top.bvid!!, top.biliCid!!)!!.bandwidth)
        // assertThrows takes a lambda that does not suspend, so the call is wrapped in its own
        // runBlocking. An unknown bvid with a null cid must throw instead of returning null.
        assertThrows(ApiException::class.java) { runBlocking { BilibiliApi.audio("BV1none", null) } }
    }
}
