package com.beans.music.api

import com.beans.music.core.ApiException
import com.beans.music.core.Http
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import org.json.JSONObject

/** 酷我、咪咕的歌曲搜索，照洛雪音乐（LX Music）的搜索接口；[page] 从 1 开始。 */
object LxSearchApi {

    suspend fun kuwo(keyword: String, page: Int, limit: Int): List<Song> =
        get(
            "http://search.kuwo.cn/r.s?client=kt&all=${keyword.urlEncode()}&pn=${page - 1}&rn=$limit" +
                "&ft=music&newver=1&encoding=utf8&rformat=json&vermerge=1&mobi=1",
        ).optJSONArray("abslist").objects().mapNotNull { o ->
            // MUSICRID 形如 MUSIC_12345
            val id = o.str("MUSICRID")?.substringAfter("MUSIC_")?.toLongOrNull() ?: return@mapNotNull null
            Song(
                id = id,
                name = o.str("SONGNAME").orEmpty(),
                artists = o.str("ARTIST").orEmpty().split('&').joinToString(" / "),
                album = o.str("ALBUM").orEmpty(),
                coverURL = o.str("web_albumpic_short")?.ifEmpty { null }?.let { "https://img4.kuwo.cn/star/albumcover/$it" },
                duration = o.str("DURATION")?.toDoubleOrNull() ?: 0.0,
                source = SongSource.KUWO,
            )
        }

    suspend fun migu(keyword: String, page: Int, limit: Int): List<Song> {
        val groups = get(
            "https://jadeite.migu.cn/music_search/v3/search/searchAll?isCorrect=1&isCopyright=1" +
                "&searchSwitch=${"{\"song\":1}".urlEncode()}&pageSize=$limit&text=${keyword.urlEncode()}&pageNo=$page&sort=0",
        ).optJSONObject("songResultData")?.optJSONArray("resultList")
        // resultList 是二维数组：每组是同一首歌的几个版本
        val items = (0 until (groups?.length() ?: 0)).flatMap { groups?.optJSONArray(it).objects() }
        return items.mapNotNull { o ->
            val id = o.str("songId")?.toLongOrNull() ?: return@mapNotNull null
            Song(
                id = id,
                name = o.str("name").orEmpty(),
                artists = o.optJSONArray("singerList").objects().mapNotNull { it.str("name") }.joinToString(" / "),
                album = o.str("album").orEmpty(),
                coverURL = o.str("img3")?.ifEmpty { null },
                duration = o.optDouble("duration", 0.0),
                source = SongSource.MIGU,
            )
        }
    }

    private suspend fun get(url: String): JSONObject {
        val r = Http.get(url)
        if (!r.ok) throw ApiException("搜索接口请求失败（${r.code}）", r.code)
        return JSONObject(r.text)
    }
}
