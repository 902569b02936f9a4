package com.beans.music.api

import android.text.Html
import com.beans.music.core.ApiException
import com.beans.music.core.Http
import com.beans.music.core.long_
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import org.json.JSONObject

/** 哔哩哔哩：音乐区视频搜索、音乐区排行榜，以及视频的音频流（DASH 里码率最高的一路）。 */
object BilibiliApi {
    private const val API = "https://api.bilibili.com"

    /** 取 B 站音频流时要带的请求头：CDN 校验 Referer。 */
    val DOWNLOAD_HEADERS: Map<String, String> = mapOf(
        "Referer" to "https://www.bilibili.com/",
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
    )

    /** 一路音频流：地址与码率（bit/s）。 */
    data class Audio(val url: String, val bandwidth: Int)

    /** B 站音视频 CDN 的主机。 */
    fun isAudioHost(host: String): Boolean =
        listOf("bilivideo.com", "bilivideo.cn", "akamaized.net").any { host == it || host.endsWith(".$it") }

    /** 音乐区（tid 3）视频搜索。 */
    suspend fun search(keyword: String): List<Song> =
        get("$API/x/web-interface/search/type?search_type=video&tids=3&page=1&keyword=${keyword.urlEncode()}")
            .optJSONObject("data")?.optJSONArray("result").objects().mapNotNull(::song)

    /** 音乐区排行榜。 */
    suspend fun musicRanking(): List<Song> =
        get("$API/x/web-interface/ranking/v2?rid=3&type=all").optJSONObject("data")?.optJSONArray("list")
            .objects().mapNotNull(::song)

    /** 视频的音频流：没给 cid 时先查视频信息取首个分 P 的 cid；取码率最高的一路。 */
    suspend fun audio(bvid: String, cid: Long?): Audio? {
        val c = cid ?: get("$API/x/web-interface/view?bvid=$bvid").optJSONObject("data")?.long_("cid") ?: return null
        val best = get("$API/x/player/playurl?bvid=$bvid&cid=$c&fnval=16")
            .optJSONObject("data")?.optJSONObject("dash")?.optJSONArray("audio").objects()
            .maxByOrNull { it.optInt("bandwidth") } ?: return null
        val url = best.str("baseUrl") ?: best.str("base_url") ?: return null
        return Audio(url, best.optInt("bandwidth"))
    }

    private suspend fun get(url: String): JSONObject {
        val r = Http.get(url, DOWNLOAD_HEADERS)
        if (!r.ok) throw ApiException("B 站接口请求失败（${r.code}）", r.code)
        val json = JSONObject(r.text)
        val code = json.optInt("code")
        if (code != 0) throw ApiException(json.str("message") ?: "B 站接口出错（$code）", code)
        return json
    }

    /** 搜索结果的标题带 <em> 高亮与 HTML 实体；时长是「分:秒」文本（排行榜里是秒数）。 */
    private fun song(o: JSONObject): Song? {
        val bvid = o.str("bvid")?.ifEmpty { null } ?: return null
        return Song(
            id = o.long_("aid") ?: bvid.hashCode().toLong(),
            name = Html.fromHtml(o.str("title").orEmpty(), Html.FROM_HTML_MODE_LEGACY).toString(),
            artists = o.str("author") ?: o.optJSONObject("owner")?.str("name").orEmpty(),
            coverURL = o.str("pic")?.let { if (it.startsWith("//")) "https:$it" else it },
            duration = when (val d = o.opt("duration")) {
                is Number -> d.toDouble()
                is String -> d.split(':').fold(0.0) { acc, p -> acc * 60 + (p.trim().toDoubleOrNull() ?: 0.0) }
                else -> 0.0
            },
            source = SongSource.BILIBILI,
            bvid = bvid,
            biliCid = o.long_("cid")?.takeIf { it > 0 },
        )
    }
}
