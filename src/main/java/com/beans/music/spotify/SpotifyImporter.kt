/*
 * Turns a Spotify playlist or album link into local songs. parseLink pulls out type and ID, and
 * fetch reads the embed page's JSON; for long playlists, morePlaylistTracks pages through the
 * partner query endpoint. matchList then searches every track on QQ Music and NetEase, four at a
 * time, and best scores the candidates. listCache keeps the last fetch per "type/id" that carried
 * a token, so a failed refetch can fall back to it. matchCache persists track-to-song matches
 * through Prefs, and progress is non-null only while matching runs.
 */
package com.beans.music.spotify

import android.icu.text.Transliterator
import android.os.Build
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.model.Song
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Spotify 歌单/专辑导入：从公开页面读出每首的 歌名 / 歌手 / 时长，
 * 再到 QQ 音乐 / 网易云里搜，按标题、歌手、时长打分挑出对应的歌。
 */
object SpotifyImporter {

    /**
     * durationSec is milliseconds divided by 1000; a missing duration gives 0.0, which best treats
     * as unknown rather than as a zero-length track.
     */
    data class SpotifyTrack(val title: String, val artists: String, val durationSec: Double)

    /** 一张歌单/专辑 */
    data class SpotifyList(
        val type: String,
        val id: String,
        val name: String,
        val tracks: List<SpotifyTrack>,
        val coverURL: String? = null,
    )

    /** 导入结果：歌单本身 + 找到的歌 + 没找到的歌 */
    data class Result(
        val list: SpotifyList,
        val matched: List<Song>,
        val unmatched: List<SpotifyTrack>,
    )

    /** 导入过程里匹配进度（已处理/总数）；匹配结束置 null */
    val progress = MutableStateFlow<Pair<Int, Int>?>(null)

    // 「类型/ID」→ 抓到的歌单/专辑
    val listCache = ConcurrentHashMap<String, SpotifyList>()

    /**
     * 识别 Spotify 歌单/专辑链接（带 intl-zh 这类语言段也认），返回 类型 to ID。
     * 只认完整链接或 spotify: 形式，不认裸 ID。
     */
    fun parseLink(text: String): Pair<String, String>? {
        /**
         * find scans the whole text, so surrounding words and query strings are tolerated and the
         * first link wins; "spotify:album:abcdefghij12" yields "album" to "abcdefghij12".
         */
        val m = linkRegex.find(text) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }

    /**
     * Group 1 is the type and group 2 an ID of at least ten alphanumerics; [/:] accepts both the
     * URL path form and the colon URI form.
     */
    private val linkRegex = Regex("""(?:open\.spotify\.com/(?:intl-[a-z]+/)?|spotify:)(playlist|album)[/:]([A-Za-z0-9]{10,})""")

    /** 这串文字里有没有 Spotify 歌单/专辑链接 */
    fun looksLikeSpotify(text: String?): Boolean =
        text != null && parseLink(text) != null

    /**
     * 在 IO 线程上抓页面，读出歌单/专辑的全部条目。只发请求、不做匹配，匹配交给 [matchList]。
     */
    suspend fun fetch(type: String, id: String): SpotifyList = withContext(Dispatchers.IO) {
        // Any failure below, whether network, status or parsing, reaches the catch at the end,
        // which prefers a cached list for the same key.
        try {
            val url = "https://open.spotify.com/embed/$type/$id"
            val resp = Http.get(url, mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36",
                "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
            ))
            // A non-2xx status throws here and so also falls back to listCache when it holds an
            // entry.
            if (resp.code !in 200..299)
                throw Exception("Spotify 页面返回 ${resp.code}")

            // 嵌入页把页面状态放在 __NEXT_DATA__ 这段 JSON 里
            val html = resp.text
            // DOT_MATCHES_ALL lets the lazy group span newlines, and the lazy match stops at the
            // first closing script tag.
            val json = Regex("""<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1)
                ?: throw Exception("Spotify 页面里没找到歌曲数据")

            // Any missing key along this chain throws inside runCatching, which is reduced to one
            // generic message.
            val entity = runCatching {
                JSONObject(json).getJSONObject("props").getJSONObject("pageProps")
                    .getJSONObject("state").getJSONObject("data").getJSONObject("entity")
            }.getOrElse { throw Exception("Spotify 页面结构不认识了") }

            // 分页接口要用页面里给的令牌
            val token = entity.optString("accessToken").takeIf { it.isNotEmpty() }

            // A blank name falls back to the type string, for example "playlist".
            val name = entity.optString("name").ifBlank { type }
            // 每首取 title / subtitle（歌手）/ duration（毫秒）
            val items = entity.optJSONArray("trackList")
            // Non-object items and items with an empty title are dropped, so tracks can be shorter
            // than trackList.
            val tracks = (0 until (items?.length() ?: 0)).mapNotNull { i ->
                val item = items?.optJSONObject(i) ?: return@mapNotNull null
                val title = item.optString("title").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                SpotifyTrack(title, item.optString("subtitle"), item.optLong("duration") / 1000.0)
            }
            // 嵌入页最多给 [EMBED_LIMIT] 首：歌单更长时用令牌分页接着读（最多 [MAX_TRACKS] 首）
            val final = if (type == "playlist" && token != null && tracks.size >= EMBED_LIMIT)
                // Paging starts at tracks.size, so an embed page with exactly 100 tracks continues
                // at offset 100.
                tracks + morePlaylistTracks(id, token, tracks.size)
            else tracks
            // The cover is the first source's URL; an empty string becomes null on the next line.
            val cover = entity.optJSONObject("coverArt")?.optJSONArray("sources")?.optJSONObject(0)?.optString("url")
            val out = SpotifyList(type, id, name, final, cover?.takeIf { it.isNotEmpty() })
            // Only lists whose page carried a token are cached, under a key such as
            // "playlist/abc1234567".
            if ((type == "playlist" || type == "album") && token != null) listCache["$type/$id"] = out
            out
        } catch (e: Exception) {
            // With nothing cached, the original exception is rethrown unchanged.
            listCache["$type/$id"] ?: throw e
        }
    }

    /**
     * 从 [start] 起用网页端的 fetchPlaylistContents 接口分页读歌单剩下的部分，最多读到第 [MAX_TRACKS] 首。
     * 拿不到页面时刷新一次查询常量再试；还是不行就返回已读到的。
     */
    internal suspend fun morePlaylistTracks(id: String, token: String, start: Int): List<SpotifyTrack> {
        val out = mutableListOf<SpotifyTrack>()
        // A hash saved by an earlier refresh takes precedence over the built-in default.
        var hash = Prefs.string(QUERY_HASH_KEY) ?: DEFAULT_QUERY_HASH
        var refreshed = false
        var offset = start
        while (offset < MAX_TRACKS) {
            // The limit shrinks near the cap: at offset 450 it asks for minOf(100, 50) = 50.
            val page = playlistPage(id, token, hash, offset, minOf(PAGE_SIZE, MAX_TRACKS - offset))
            if (page == null) {
                // 查询常量只刷新一次；刷新后还拿不到就停
                if (refreshed) break
                refreshed = true
                // A null result ends paging; otherwise the new hash is stored for later imports
                // and continue retries the same offset.
                hash = currentQueryHash() ?: break
                Prefs.putString(QUERY_HASH_KEY, hash)
                continue
            }
            out += page.tracks
            // count is the raw item count, so offset also moves past entries that playlistPage
            // dropped.
            offset += page.count
            // With start 100 and total 230, pages of 100 and 30 bring offset to 230 and the loop
            // stops. Exceptions from playlistPage are not caught here and end the whole fetch.
            if (page.count == 0 || offset >= page.total) break
        }
        BeansLogger.log("Spotify 歌单：嵌入页面给了前 $start 首，又分页读到 ${out.size} 首", LogLevel.DEBUG)
        return out
    }

    /**
     * count drives the offset and total is the playlist's totalCount used as the stop bound.
     */
    private class Page(val tracks: List<SpotifyTrack>, val count: Int, val total: Int)

    /** 取一页分页歌曲；null = 没拿到内容，调用方会去刷新查询常量 */
    private suspend fun playlistPage(id: String, token: String, hash: String, offset: Int, limit: Int): Page? {
        /**
         * The persisted query is named only by its hash, and both JSON blobs travel URL-encoded in
         * the query string.
         */
        val variables = JSONObject().put("uri", "spotify:playlist:$id").put("offset", offset).put("limit", limit)
        val extensions = JSONObject()
            .put("persistedQuery", JSONObject().put("version", 1).put("sha256Hash", hash))
        val url = "https://api-partner.spotify.com/pathfinder/v1/query" +
                "?operationName=fetchPlaylistContents" +
                "&variables=${URLEncoder.encode(variables.toString(), "UTF-8")}" +
                "&extensions=${URLEncoder.encode(extensions.toString(), "UTF-8")}"
        val resp = Http.get(url, mapOf(
            "Authorization" to "Bearer $token",
            "App-Platform" to "WebPlayer",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
        ))
        /**
         * A body that is not JSON or lacks this path yields null.
         */
        val playlist = runCatching { JSONObject(resp.text) }.getOrNull()
            ?.optJSONObject("data")?.optJSONObject("playlistV2")?.optJSONObject("content")
        if (playlist == null) {
            // 401/403/429：令牌不能用或被限流，直接抛出去
            if (resp.code == 401 || resp.code == 403 || resp.code == 429) {
                throw Exception("Spotify 返回 ${resp.code}")
            }
            return null
        }
        val items = playlist.optJSONArray("items")
        val count = items?.length() ?: 0
        val tracks = (0 until count).mapNotNull { i ->
            val data = items?.optJSONObject(i)?.optJSONObject("itemV2")?.optJSONObject("data")
                ?: return@mapNotNull null
            val title = data.optString("name").trim()
            if (title.isEmpty()) return@mapNotNull null
            val artistItems = data.optJSONObject("artists")?.optJSONArray("items")
            // Artist names are joined with ", ", matching match, which takes the part before the
            // first comma as the lead artist.
            val artists = (0 until (artistItems?.length() ?: 0)).mapNotNull {
                artistItems?.optJSONObject(it)?.optJSONObject("profile")?.optString("name")
                    ?.trim()?.takeIf { s -> s.isNotEmpty() }
            }.joinToString(", ")
            SpotifyTrack(title, artists,
                (data.optJSONObject("trackDuration")?.optLong("totalMilliseconds") ?: 0L) / 1000.0)
        }
        /**
         * A missing totalCount defaults to offset + count, which makes the caller's offset >=
         * total check stop after this page.
         */
        return Page(tracks, count, playlist.optInt("totalCount", offset + count))
    }

    /**
     * 网页端当前的 fetchPlaylistContents 查询常量：它写在网页主脚本里（`"fetchPlaylistContents","query","<hash>"`）。
     * 从 open 主页找到主脚本再正则出来；取不到返回 null。
     */
    private suspend fun currentQueryHash(): String? {
        val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"
        // Two requests: the home page gives the main script URL, and that script gives the 64-hex
        // hash. Any exception or missing match yields null.
        val hash = runCatching {
            val html = Http.get("https://open.spotify.com/", mapOf("User-Agent" to ua))
            val js = Regex("""https://open\.spotifycdn\.com/cdn/build/web-player/web-player\.[0-9a-f]+\.js""")
                .find(html.text)?.value ?: return@runCatching null
            Regex("\"fetchPlaylistContents\",\"query\",\"([0-9a-f]{64})\"")
                .find(Http.get(js, mapOf("User-Agent" to ua)).text)?.groupValues?.get(1)
        }.getOrNull()
        BeansLogger.log("Spotify 歌单查询编号已更新：${if (hash != null) "找到" else "没找到"}", LogLevel.INFO)
        return hash
    }

    /** 匹配结果的持久缓存：[cacheKey] → 匹配到的 Song */
    private const val MATCH_CACHE_KEY = "beans.spotify.matchCache.v1"
    /**
     * Loaded from Prefs on first use; JSON that cannot be decoded starts an empty map. It is
     * synchronized because matchList writes from concurrent coroutines.
     */
    internal val matchCache: MutableMap<String, Song> by lazy {
        val existing = Prefs.string(MATCH_CACHE_KEY)
        // Insertion order is kept, so the cap below drops the oldest matches.
        java.util.Collections.synchronizedMap(LinkedHashMap(
            existing?.let { runCatching { Prefs.json.decodeFromString<Map<String, Song>>(it) }.getOrNull() } ?: emptyMap()
        ))
    }

    private const val QUERY_HASH_KEY = "beans.spotify.playlistQueryHash"
    // 没存过刷新后的查询常量时用这个
    private const val DEFAULT_QUERY_HASH = "21ea11a6ac75a5f3e01fd365d29c18e0a4a8b7dc09f89bbb5d73910190c6acaf"
    /**
     * An embed page returning at least this many tracks is treated as possibly truncated.
     */
    const val EMBED_LIMIT = 100
    /** 分页最多读到第几首为止 */
    const val MAX_TRACKS = 500
    private const val PAGE_SIZE = 100

    /**
     * Duration is truncated to whole seconds: 215.7 s becomes "Title|A, B|215", so tracks
     * differing only in fractions share an entry.
     */
    internal fun cacheKey(t: SpotifyTrack) =
        "${t.title}|${t.artists}|${t.durationSec.toInt()}"

    private fun saveMatchCache() {
        // 最多存 3000 条
        val recent = synchronized(matchCache) { matchCache.entries.toList() }.takeLast(3000)
        Prefs.putString(MATCH_CACHE_KEY, Prefs.json.encodeToString(recent.associate { it.key to it.value }))
    }

    /**
     * 逐首匹配：命中匹配缓存的直接用，其余的现搜（最多 4 首同时搜），新匹配写回缓存。
     */
    suspend fun matchList(
        list: SpotifyList,
        onProgress: (Int, Int) -> Unit,
        source: String = "Spotify",
    ): Result {
        // An empty list throws before progress is touched.
        if (list.tracks.isEmpty()) throw Exception("这个歌单是空的")
        val done = AtomicInteger(0)
        // Every track gets a coroutine at once, but the semaphore lets only four run the lookup at
        // a time.
        val sem = Semaphore(4)
        val found = coroutineScope {
            list.tracks.map { track ->
                async {
                    sem.withPermit {
                        val key = cacheKey(track)
                        // A cache hit skips the network. Null results are not cached, so unmatched
                        // tracks are searched again on the next import.
                        val out = matchCache[key] ?: match(track)?.also { matchCache[key] = it }
                        val n = done.incrementAndGet()
                        // n counts completions, not track indices, so it rises monotonically
                        // whatever order searches finish in.
                        progress.value = n to list.tracks.size
                        onProgress(n, list.tracks.size)
                        out
                    }
                }
            }.awaitAll()
        }
        // These run only after every search has finished; an exception in any coroutine cancels
        // the scope and skips them.
        progress.value = null
        saveMatchCache()
        // Two Spotify tracks that resolve to the same song count once, so matched plus unmatched
        // can be fewer than the track count.
        val matched = found.filterNotNull().distinctBy { it.identityKey }
        // awaitAll returns results in list order, so found[i] belongs to tracks[i].
        val unmatched = list.tracks.filterIndexed { i, _ -> found[i] == null }
        BeansLogger.log(
            "$source 导入「${list.name}」：${list.tracks.size} 首，" +
            "匹配 ${matched.size}，未找到 ${unmatched.size}", LogLevel.INFO,
        )
        if (unmatched.isNotEmpty()) {
            BeansLogger.log(
                "$source 未匹配：" +
                unmatched.joinToString("；") { "${it.title} - ${it.artists}" }, LogLevel.DEBUG,
            )
        }
        return Result(list, matched, unmatched)
    }

    /** 从一段文字里认出链接，抓取并匹配；onProgress 报 done / total */
    suspend fun `import`(text: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): Result {
        val (type, id) = parseLink(text) ?: throw Exception("没认出 Spotify 歌单链接")
        return matchList(fetch(type, id), onProgress)
    }

    /** 按已知的类型/ID 抓取并匹配 */
    suspend fun loadMatched(type: String, id: String, onProgress: (Int, Int) -> Unit = { _, _ -> }): Result {
        return matchList(fetch(type, id), onProgress)
    }

    /** 给一首 Spotify 歌在 QQ 音乐 / 网易云里找对应的 Song；找不到返回 null */
    internal suspend fun match(raw: SpotifyTrack): Song? {
        // 先把歌名、歌手转成简体再搜
        val t = raw.copy(title = toSimplified(raw.title), artists = toSimplified(raw.artists))
        // "Song (Live)" by "A, B" gives the query "Song A".
        val q = cleanTitle(t.title) + " " + t.artists.split(",").first().trim()

        // 先搜 QQ 音乐
        best(t, runCatching { QQMusicApi.searchSongs(q, 10) }.getOrDefault(emptyList()))?.let { return it }
        // 再搜网易云
        best(t, runCatching { NetEaseApi.search(q, 10) }.getOrDefault(emptyList()))?.let { return it }
        // 都没找到：只拿歌名在 QQ 音乐再搜一次，不要求歌手对上
        val fallbackQ = cleanTitle(t.title)
        return best(t, runCatching { QQMusicApi.searchSongs(fallbackQ, 10) }.getOrDefault(emptyList()), requireArtist = false)
    }

    /**
     * Built once and shared. The transliterator is locked per call because concurrent matches use
     * the same instance; below API 29, or when no instance is available, text passes through
     * unchanged.
     */
    private val toSimplified: (String) -> String = run {
        // 繁转简要用 API 29 起的 ICU Transliterator
        val t = if (Build.VERSION.SDK_INT >= 29) {
            runCatching { Transliterator.getInstance("Traditional-Simplified") }.getOrNull()
        } else null
        t?.let { tr -> { s: String -> synchronized(tr) { tr.transliterate(s) } } }
            ?: { s: String -> s } // 不能转换时原样返回
    }

    /**
     * 从候选里挑总分最高且不低于 4 分的。requireArtist=true 时要歌手对上或时长很接近；
     * requireArtist=false 时要时长很接近且标题归一化后完全相等。
     */
    private fun best(t: SpotifyTrack, candidates: List<Song>, requireArtist: Boolean = true): Song? {
        // Example total: exact title 3 plus artist 3 plus a 2-second gap 2 gives 8. A prefix title
        // 2 with a 5-second gap 1 and no artist gives 3, which is below 4 and rejected.
        val wantTitle = norm(cleanTitle(t.title))
        val wantArtists = splitArtists(t.artists)
        val wantTags = variantTags(t.title)
        val ranked = candidates.mapNotNull { c ->
            val title = toSimplified(c.name)
            val ct = norm(cleanTitle(title))
            // 标题分：完全相等 3 分，一方是另一方的前缀 2 分，否则不要
            val titleOk = when {
                ct == wantTitle -> 3
                ct.isNotEmpty() && wantTitle.isNotEmpty() &&
                    (ct.startsWith(wantTitle) || wantTitle.startsWith(ct)) -> 2
                else -> return@mapNotNull null
            }
            val ca = splitArtists(toSimplified(c.artists))
            // Names are compared after norm, with containment either way, so "jay" matches
            // "jaychou"; an empty artist list never matches.
            val artistOk = ca.any { a -> wantArtists.any { w -> w == a || w.contains(a) || a.contains(w) } }

            // 时长分：差 ≤3 秒 2 分，≤10 秒 1 分，差 30 秒以上扣 3 分；任一方没有时长不计
            val dd = if (c.duration > 0 && t.durationSec > 0) abs(c.duration - t.durationSec) else 99.0
            val durOk = when {
                dd <= 3 -> 2
                dd <= 10 -> 1
                dd > 30 && dd < 99 -> -3
                else -> 0
            }

            val titleTags = variantTags(c.name)
            // Tags come from the raw names, so a "(Live)" candidate for a studio track loses 3.
            val versionPen = if (titleTags == wantTags) 0 else -3
            // 候选标题带括号注释而原标题没有（且不是 Explicit 标记）就扣 1 分
            val bracketPen = if (bracketRegex.containsMatchIn(c.name) && !bracketRegex.containsMatchIn(t.title) &&
                !c.name.contains("Explicit", ignoreCase = true)) -1 else 0

            // The third value is the gate. Without the artist requirement, a candidate needs an
            // exact title and a gap of 3 seconds or less, so it always scores at least 5 before
            // penalties.
            Triple(c, titleOk + (if (artistOk) 3 else 0) + durOk + versionPen + bracketPen,
                if (requireArtist) artistOk || durOk == 2 else durOk == 2 && titleOk == 3)
        }.filter { it.third && it.second >= 4 }
        // maxByOrNull keeps the first of equal scores, so earlier search results win ties.
        return ranked.maxByOrNull { it.second }?.first
    }

    /** 剥掉 (XXX) [YYY] （ZZZ）这些版本注释；剥完空了就退回原样，免得把一首歌洗成空串 */
    private fun cleanTitle(title: String): String =
        title.replace(bracketRegex, " ").replace(dashSuffixRegex, "").trim().ifEmpty { title.trim() }
    /**
     * The lazy match pairs any opening bracket with the nearest closing one of any kind, so "(x】"
     * is also removed.
     */
    private val bracketRegex = Regex("""[(\[（【].*?[)\]）】]""")
    // 去掉「Song - Remastered 2011」这类 " - " 后面的版本说明
    private val dashSuffixRegex = Regex("""\s+-\s+.*$""")

    /** 归一化：全半角/大小写/空白/常见标点一律抹平，给相等比较用 */
    private fun norm(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFKC)
        .lowercase().replace(Regex("""[\s\p{Punct}·・’'“”‘、，。！？：；]+"""), "")

    /** 把歌手串按常见分隔符和 feat / with / 和 等词切开，逐个归一化 */
    private fun splitArtists(s: String): List<String> =
        s.split(Regex("""\s*(?:,|/|&|、|，|;|\bfeat\.?|\bft\.?|\band\b|\bwith\b|和|与)\s*""", RegexOption.IGNORE_CASE))
            .map { norm(it) }.filter { it.isNotEmpty() }

    /** 从歌名里扣出版本标签集合，比一下就知道是不是「同一首的不同版本」 */
    private fun variantTags(name: String): Set<String> {
        // Matching is by substring on the lowercased name, and equal sets, including two empty
        // ones, mean the same version in best.
        val lower = name.lowercase()
        val out = mutableSetOf<String>()
        if (lower.contains("live") || lower.contains("现场") || lower.contains("現場") ||
            lower.contains("演唱会") || lower.contains("演唱會") || lower.contains("晚会") ||
            lower.contains("晚會") || lower.contains("concert") || lower.contains("巡演")) out += "live"
        if (lower.contains("remix") || lower.contains("混音")) out += "remix"
        if (lower.contains("instrumental") || lower.contains("伴奏") || lower.contains("inst.")) out += "inst"
        if (lower.contains("acoustic") || lower.contains("不插电")) out += "acoustic"
        return out
    }
}
