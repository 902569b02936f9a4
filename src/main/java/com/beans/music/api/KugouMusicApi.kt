package com.beans.music.api

import android.util.Base64
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.core.ApiException
import com.beans.music.core.Http
import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.model.TopList
import org.json.JSONObject

/**
 * 酷狗音乐：搜索、热搜、歌单 / 排行榜 / 歌手歌曲、每日推荐、私人 FM、歌词与播放地址。
 * 走公开的移动端与网页接口（mobilecdn、m.kugou.com、gateway、krcs / lyrics、wwwapi），不做签名；
 * 需要账号的接口带上 [KugouMusicAuth] 的 userid / token 与 Cookie。
 */
object KugouMusicApi {
    private const val CDN = "http://mobilecdn.kugou.com/api/v3"

    suspend fun searchSongs(keyword: String, limit: Int): List<Song> =
        get("$CDN/search/song?format=json&keyword=${keyword.urlEncode()}&page=1&pagesize=$limit&showtype=1")
            .dataList("info").mapNotNull(::song)

    suspend fun searchArtists(keyword: String, limit: Int): List<Artist> =
        get("$CDN/search/singer?format=json&keyword=${keyword.urlEncode()}&page=1&pagesize=$limit")
            .optJSONArray("data").objects().mapNotNull { o ->
                val id = o.str("singerid") ?: return@mapNotNull null
                Artist("kugou-$id", o.str("singername").orEmpty(), cover(o.str("imgurl")), SongSource.KUGOU)
            }

    suspend fun searchAlbums(keyword: String, limit: Int): List<Album> =
        get("$CDN/search/album?format=json&keyword=${keyword.urlEncode()}&page=1&pagesize=$limit")
            .dataList("info").mapNotNull { o ->
                val id = o.str("albumid") ?: return@mapNotNull null
                Album(
                    "kugou-$id", o.str("albumname").orEmpty(), o.str("singername").orEmpty(),
                    cover(o.str("imgurl")), SongSource.KUGOU, o.int_("songcount"),
                )
            }

    suspend fun hotWords(): List<String> =
        get("$CDN/search/hot?format=json&plat=0&count=30").dataList("info").mapNotNull { it.str("keyword") }

    /** 歌单全部歌曲；接口给出的顺序不可靠，按 fsort / sort / position 排回歌单顺序。 */
    suspend fun playlistSongs(id: Long): List<Song> =
        get("$CDN/special/song?specialid=$id&page=1&pagesize=-1&plat=2&version=8400")
            .dataList("info").sortedWith(PlaylistSongComparator()).mapNotNull(::song)

    suspend fun rankSongs(id: Long, limit: Int): List<Song> =
        get("$CDN/rank/song?rankid=$id&page=1&pagesize=$limit&plat=2&version=8400").dataList("info").mapNotNull(::song)

    suspend fun artistSongs(id: String, page: Int, size: Int): List<Song> =
        get("$CDN/singer/song?singerid=${id.urlEncode()}&page=$page&pagesize=$size&sorttype=2&plat=0&version=9108")
            .dataList("info").mapNotNull(::song)

    suspend fun topLists(limit: Int): List<TopList> =
        get("$CDN/rank/list?version=9108&plat=0&showtype=2&parentid=0&apiver=6&area_code=1&withsong=0")
            .dataList("info").mapNotNull { o ->
                val id = o.long_("rankid") ?: return@mapNotNull null
                TopList(id, o.str("rankname").orEmpty(), cover(o.str("imgurl")), o.str("update_frequency").orEmpty())
            }.take(limit)

    suspend fun recommendPlaylists(limit: Int): List<Playlist> =
        get("http://m.kugou.com/plist/index?json=true").optJSONObject("plist")?.optJSONObject("list")
            ?.optJSONArray("info").objects().mapNotNull(::playlist).take(limit)

    private fun playlist(o: JSONObject): Playlist? {
        val id = o.long_("specialid") ?: return null
        return Playlist(
            id, o.str("specialname").orEmpty(), cover(o.str("imgurl")), o.int_("songcount") ?: 0,
            o.str("username").orEmpty(), source = SongSource.KUGOU,
        )
    }

    /** 每日推荐；未登录时 userid 为 0，拿到的是通用推荐。 */
    suspend fun everydayRecommend(limit: Int): List<Song> =
        get("https://gateway.kugou.com/everyday_song_recommend?platform=android&${account()}", withCookie = true)
            .dataList("song_list").mapNotNull(::song).take(limit)

    suspend fun personalFM(limit: Int): List<Song> =
        get("https://gateway.kugou.com/personal_recommend?platform=android&count=$limit&${account()}", withCookie = true)
            .dataList("song_list").mapNotNull(::song).take(limit)

    /** 歌词（LRC 文本）：先按 hash + 时长（毫秒）搜候选，再下载第一条；没有歌词时为空串。 */
    suspend fun lyric(hash: String, duration: Double): String {
        val c = get("https://krcs.kugou.com/search?ver=1&man=yes&client=mobi&keyword=&duration=${(duration * 1000).toLong()}&hash=$hash")
            .optJSONArray("candidates").objects().firstOrNull() ?: return ""
        val content = get(
            "https://lyrics.kugou.com/download?ver=1&client=pc&id=${c.str("id")}&accesskey=${c.str("accesskey")}&fmt=lrc&charset=utf8",
        ).str("content") ?: return ""
        return String(Base64.decode(content, Base64.DEFAULT), Charsets.UTF_8)
    }

    /**
     * 播放地址：按音质取对应 hash，没有该音质时逐级降（flac24bit → flac → 320k → 128k），
     * 都没有再用 [Song.kugouHash]。付费歌曲未开通时接口给空 play_url，返回 null。
     */
    suspend fun songURL(song: Song, quality: BeansAudioQuality): String? {
        val ladder = listOf("flac24bit", "flac", "320k", "128k")
        val start = when (quality) {
            BeansAudioQuality.HIRES -> 0
            BeansAudioQuality.LOSSLESS -> 1
            BeansAudioQuality.EXHIGH -> 2
            BeansAudioQuality.STANDARD -> 3
        }
        val hash = ladder.drop(start).firstNotNullOfOrNull { song.qualityHashes?.get(it)?.ifEmpty { null } }
            ?: song.kugouHash?.ifEmpty { null } ?: return null
        val data = get(
            "https://wwwapi.kugou.com/yy/index.php?r=play/getdata&hash=$hash" +
                "&album_id=${song.kugouAlbumId.orEmpty()}&album_audio_id=${song.kugouAlbumAudioId.orEmpty()}",
            withCookie = true,
        ).optJSONObject("data")
        return data?.str("play_url")?.ifEmpty { null }
    }

    /** 登录用户的歌单（specialid 可直接交给 [playlistSongs]）；登录态无效时为空。 */
    suspend fun userPlaylists(): List<Playlist> =
        get("https://gateway.kugou.com/v7/get_all_list?plat=1&${account()}", withCookie = true)
            .dataList("info").mapNotNull(::playlist)

    /** 登录用户的「我喜欢」；登录态无效时为空。 */
    suspend fun favoriteSongs(): List<Song> =
        get("https://gateway.kugou.com/v4/get_list_all_file?plat=1&listid=2&${account()}", withCookie = true)
            .dataList("info").mapNotNull(::song)

    /** 个人信息（昵称、vip_type）；登录态无效时为 null。 */
    internal suspend fun myInfo(userid: String, token: String): JSONObject? =
        get("https://gateway.kugou.com/v3/get_my_info?plat=1&userid=${userid.urlEncode()}&token=${token.urlEncode()}")
            .optJSONObject("data")

    /** 第一个存在且不为 null 的字段值。 */
    internal fun JSONObject.pick(vararg keys: String): Any? =
        keys.firstNotNullOfOrNull { k -> opt(k)?.takeIf { it != JSONObject.NULL } }

    /** 数字或数字字符串转 Int；其他情况为 null。 */
    internal fun Any?.int(): Int? = when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull()
        else -> null
    }

    // ---------- 内部 ----------

    private fun account(): String =
        "userid=${KugouMusicAuth.userid ?: "0"}&token=${KugouMusicAuth.token.orEmpty().urlEncode()}"

    private suspend fun get(url: String, withCookie: Boolean = false): JSONObject {
        val r = Http.get(url, if (withCookie) mapOf("Cookie" to KugouMusicAuth.cookieHeader.orEmpty()) else emptyMap())
        if (!r.ok) throw ApiException("酷狗接口请求失败（${r.code}）", r.code)
        return JSONObject(r.text)
    }

    /** 酷狗图片地址里的 {size} 换成实际尺寸。 */
    private fun cover(url: String?): String? = url?.replace("{size}", "400")?.ifEmpty { null }

    /** 一首歌：songname / singername，缺省时从「歌手 - 歌名」的 filename 拆出；多位歌手以「、」分隔。 */
    private fun song(o: JSONObject): Song? {
        val hash = o.str("hash")?.ifEmpty { null } ?: return null
        val file = o.str("filename").orEmpty()
        val audioId = o.str("album_audio_id")?.takeIf { it.isNotEmpty() && it != "0" }
        return Song(
            id = audioId?.toLongOrNull() ?: hash.hashCode().toLong(),
            name = o.str("songname") ?: file.substringAfter(" - "),
            artists = (o.str("singername") ?: file.substringBefore(" - ", "")).split('、').joinToString(" / "),
            album = o.str("album_name").orEmpty(),
            coverURL = cover(o.optJSONObject("trans_param")?.str("union_cover")),
            duration = o.optDouble("duration", 0.0),
            source = SongSource.KUGOU,
            kugouHash = hash,
            kugouAlbumAudioId = audioId,
            kugouAlbumId = o.str("album_id")?.takeIf { it.isNotEmpty() && it != "0" },
            qualityHashes = buildMap {
                put("128k", hash)
                o.str("320hash")?.ifEmpty { null }?.let { put("320k", it) }
                o.str("sqhash")?.ifEmpty { null }?.let { put("flac", it) }
            },
            fee = o.int_("pay_type") ?: 0,
        )
    }

    private fun JSONObject.dataList(key: String): List<JSONObject> = optJSONObject("data")?.optJSONArray(key).objects()
}
