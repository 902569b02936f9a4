/*
 * Converts between the app's Song model and lx-music musicInfo JSON, and also into an older flat
 * JSONObject shape. When a Song already holds a musicInfo string in lxInfo, parse, toJson and lxId
 * return that stored object unchanged; otherwise build creates one for the Song's SongSource, with
 * an id prefixed by source. toSong reads a musicInfo back into a Song and stores the whole object
 * as lxInfo, so a later toJson returns it word for word. Where a source id is not a Long, stableId
 * turns the lx id into a number derived from MD5.
 */
package com.beans.music.sync

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest

/**
 * lx-music-sync-server 的「musicInfo」与本地 [Song] 互转。
 *
 * 每条记录 = lx 客户端的「musicInfo」对象，字段包含
 * id / name / singer / source / interval(mm:ss) / meta{songId, albumName, picUrl,
 * strMediaMid(QQ), _qualitys / qualitys, ...}。
 *
 * 设计：**保留完整的原始 musicInfo JSON（存在 Song.lxInfo）**，回写时原样返回；
 * qualitys / _qualitys 等版本敏感字段不解析、不丢弃。
 */
object LxMusicInfo {

    /** 宽松解析：未知字段忽略，编码时写出默认值 */
    val json = Json {
        // These flags only affect typed encoding and decoding with this instance;
        // parseToJsonElement, the only decoding call here, builds an untyped tree.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // ── 取 / 还原原始 musicInfo ──

    fun parse(raw: String?): JsonObject? =
        runCatching { raw?.let { json.parseToJsonElement(it).jsonObject } }.getOrNull()

    /** 取本曲对应的 lx id；来源无原始 musicInfo 则按 [build] 现合成（与 lx 前缀约定一致）。 */
    fun lxId(song: Song): String {
        // The stored id wins. A missing or malformed lxInfo, or one whose id is not a primitive,
        // falls through to build.
        parse(song.lxInfo)?.str("id")?.let { return it }
        // Every build branch puts a string id, so the assertion holds. A LOCAL song with no
        // localPath yields an empty id.
        return build(song).str("id")!!
    }

    /** 若未持有原始 musicInfo，用 [build] 合成一份存上。 */
    fun ensure(song: Song): Song = if (song.lxInfo != null) song else song.copy(lxInfo = build(song).toString())

    /** musicInfo JSON（经 JsonObject 中转）：原始优先，否则合成。 */
    fun toJson(song: Song): JsonObject = parse(song.lxInfo) ?: build(song)

    /** 秒 → mm:ss */
    private fun interval(seconds: Double): String {
        // toInt drops the fraction and negatives become 0. Minutes are not capped: 245.9 gives
        // "04:05" and 3725.0 gives "62:05".
        val s = seconds.toInt().coerceAtLeast(0)
        return "%02d:%02d".format(s / 60, s % 60)
    }

    /** 音质占位：qualitys 数组与按类型索引的 _qualitys，size 一律为 null。 */
    private fun qualitys(allowLossless: Boolean): Pair<JsonArray, JsonObject> {
        // build always passes false, so the synthesized tables only list 128k and 320k.
        val types = if (allowLossless) listOf("128k", "320k", "flac") else listOf("128k", "320k")
        val qualitys = buildJsonArray { types.forEach { add(buildJsonObject { put("type", it); put("size", JsonNull) }) } }
        // The same type list appears in two shapes: an array of {type, size} and an object keyed
        // by type holding {size}.
        val qualitysByType = buildJsonObject { types.forEach { put(it, buildJsonObject { put("size", JsonNull) }) } }
        return qualitys to qualitysByType
    }

    /**
     * 把 [Song] 按 lx 约定合成一份 musicInfo（用于无原始记录的场景）。
     *
     * `meta.picUrl` / `interval` 取自 [Song] 的封面 URL 与时长。
     */
    fun build(song: Song): JsonObject {
        // This placeholder pair is shared by NETEASE, QQ, KUWO and MIGU. KUGOU builds its own
        // tables carrying hashes, and LOCAL and BILIBILI carry none.
        val (qs, q) = qualitys(allowLossless = false)
        return when (song.source) {
            SongSource.NETEASE -> {
                // For example, id 12345 becomes "wy_12345". Here meta.songId is written as a
                // number, and toSong reads it back through str, which takes the primitive's
                // content.
                val lxId = "wy_${song.id}"
                buildJsonObject {
                    put("id", lxId); put("name", song.name); put("singer", song.artists)
                    put("source", "wy"); put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", song.id); put("albumName", song.album); put("picUrl", song.coverURL)
                        put("qualitys", qs); put("_qualitys", q); put("albumId", "")
                    })
                }
            }
            SongSource.QQ -> {
                // QQ 的 lx id 用 songmid（song.qqMid），缺省退回 song.id。
                val mid = song.qqMid ?: song.id.toString()
                val lxId = "tx_$mid"
                buildJsonObject {
                    put("id", lxId); put("name", song.name); put("singer", song.artists)
                    put("source", "tx"); put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", mid); put("albumName", song.album); put("picUrl", song.coverURL)
                        put("qualitys", qs); put("_qualitys", q); put("albumId", "")
                        // media_mid 优先，缺省退回 songmid。
                        put("strMediaMid", song.qqMediaMid ?: mid); put("albumMid", "")
                        // meta.id keeps the numeric id because songId holds the mid. toSong's "tx"
                        // branch reads meta.id back as the Song id.
                        put("id", song.id)
                    })
                }
            }
            SongSource.KUGOU -> {
                // A missing hash becomes an empty string, so the id ends in an underscore, for
                // example "678_".
                val hash = song.kugouHash.orEmpty()
                val audioId = song.kugouAlbumAudioId
                    ?.takeIf { it.isNotEmpty() } ?: song.id.toString()
                // With audioId "678" and hash "ABC" the id is "678_ABC". toSong recovers "ABC"
                // from the part after the first underscore when meta.hash is absent.
                val lxId = "${audioId}_$hash"
                buildJsonObject {
                    put("id", lxId); put("name", song.name); put("singer", song.artists)
                    put("source", "kg"); put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", audioId)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        // Only a 128k entry is written, and it carries the same hash as the top
                        // level.
                        put("qualitys", buildJsonArray {
                            add(buildJsonObject {
                                put("type", "128k")
                                put("size", JsonNull)
                                put("hash", hash)
                            })
                        })
                        put("_qualitys", buildJsonObject {
                            put("128k", buildJsonObject {
                                put("size", JsonNull)
                                put("hash", hash)
                            })
                        })
                        put("albumId", song.kugouAlbumId ?: "")
                        // toSong reads this top-level meta.hash first as the Song's default
                        // kugouHash.
                        put("hash", hash)
                    })
                }
            }
            SongSource.LOCAL -> {
                // The path serves as id, songId and filePath. toSong ignores it as a number and
                // derives the id with stableId.
                val filePath = song.localPath ?: ""
                buildJsonObject {
                    put("id", filePath)
                    put("name", song.name)
                    put("singer", song.artists)
                    put("source", "local")
                    put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", filePath)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        put("filePath", filePath)
                        // With no dot the default gives an empty extension, and "/music/a.mp3"
                        // gives "mp3".
                        put("ext", filePath.substringAfterLast('.', ""))
                    })
                }
            }
            SongSource.BILIBILI -> {
                val bvid = song.bvid ?: song.id.toString()
                buildJsonObject {
                    put("id", "bili_$bvid")
                    put("name", song.name)
                    put("singer", song.artists)
                    put("source", "bili")
                    put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", bvid)
                        put("albumName", song.album)
                        put("picUrl", song.coverURL)
                        // aid is the numeric song id. toSong restores it as the Song id, and
                        // songId carries the bvid.
                        put("aid", song.id)
                        // An unknown cid is written as 0, and toSong turns any value that is not
                        // above 0 back into null.
                        put("cid", song.biliCid ?: 0L)
                    })
                }
            }
            SongSource.KUWO, SongSource.MIGU -> {
                // toSong only recognizes the codes "kw" and "mg" for these two sources.
                val code = song.source.providerCode
                buildJsonObject {
                    put("id", "${code}_${song.id}"); put("name", song.name); put("singer", song.artists)
                    put("source", code); put("interval", interval(song.duration))
                    put("meta", buildJsonObject {
                        put("songId", song.id.toString()); put("albumName", song.album); put("picUrl", song.coverURL)
                        put("qualitys", qs); put("_qualitys", q); put("albumId", "")
                    })
                }
            }
        }
    }

    // ── musicInfo → Song ──

    /** 把服务端返回的 musicInfo JSON 元素解为 [Song]；解析不出 id/source 或来源未知返回 null。 */
    fun toSong(info: JsonObject): Song? {
        // A record without a string id or source cannot be placed, so the record is skipped.
        val lxId = info.str("id") ?: return null
        val srcCode = info.str("source") ?: return null
        // A missing or non-object meta is read as empty, so every meta lookup below yields null.
        val meta = info["meta"] as? JsonObject ?: JsonObject(emptyMap())
        val songId = meta.str("songId") ?: ""
        // A numeric songId becomes the id, and otherwise stableId(lxId) is used. For example, a tx
        // mid like "abc" is hashed. A picUrl that is empty or the literal text "null" becomes no
        // cover.
        val base = Song(
            id = songId.toLongOrNull() ?: stableId(lxId),
            name = info.str("name") ?: "",
            artists = info.str("singer") ?: "",
            album = meta.str("albumName") ?: "",
            coverURL = meta.str("picUrl")?.takeIf { it.isNotEmpty() && it != "null" },
            duration = parseInterval(info.str("interval")),
            lxInfo = info.toString(),
        )
        // The "wy", "mg" and "kw" branches keep the base id and only set the source. The other
        // branches replace the id or add source-specific fields.
        return when (srcCode) {
            "kg" -> {
                // Quality keys are kept only when their object has a non-empty hash. If none do,
                // qualityHashes is left null.
                val qualityHashes = buildMap {
                    (meta["_qualitys"] as? JsonObject)?.forEach { (quality, element) ->
                        val hash = (element as? JsonObject)?.str("hash")?.takeIf { it.isNotEmpty() }
                            ?: return@forEach
                        put(quality, hash)
                    }
                }
                // A fallback of "678_ABC" gives "ABC", and an id without an underscore gives an
                // empty hash.
                val defaultHash = meta.str("hash") ?: lxId.substringAfter('_', "")
                // The album audio id is not recovered. The stored lxInfo still carries the
                // original id for toJson.
                base.copy(
                    source = SongSource.KUGOU,
                    kugouHash = defaultHash,
                    kugouAlbumAudioId = null,
                    kugouAlbumId = meta.str("albumId")?.takeIf { it.isNotEmpty() },
                    qualityHashes = qualityHashes.takeIf { it.isNotEmpty() },
                )
            }
            "local" -> base.copy(
                id = stableId(lxId),
                source = SongSource.LOCAL,
                localPath = meta.str("filePath") ?: songId,
            )
            "bili" -> base.copy(
                id = meta.str("aid")?.toLongOrNull() ?: stableId(lxId),
                source = SongSource.BILIBILI,
                bvid = meta.str("songId")?.ifEmpty { null } ?: lxId.removePrefix("bili_"),
                biliCid = meta.str("cid")?.toLongOrNull()?.takeIf { it > 0 },
            )
            "mg" -> base.copy(source = SongSource.MIGU)
            "wy" -> base.copy(source = SongSource.NETEASE)
            "tx" -> base.copy(
                id = meta.str("id")?.toLongOrNull() ?: stableId(lxId),
                source = SongSource.QQ,
                qqMid = meta.str("songId")?.ifEmpty { null },
                qqMediaMid = meta.str("strMediaMid")?.ifEmpty { null },
            )
            "kw" -> base.copy(source = SongSource.KUWO)
            else -> null // 未知来源跳过
        }
    }

    // ── 旧版 musicInfo 形态（JSONObject）：meta 字段展开到顶层，songId→songmid、picUrl→img、qualitys→types、_qualitys→_types ──
    @Throws(JSONException::class)
    fun oldMusicInfo(info: JsonObject): JSONObject {
        val meta = info["meta"] as? JsonObject ?: JsonObject(emptyMap())
        // Each key is written, as an empty string if missing, so the old shape always has its
        // basic fields.
        return JSONObject().apply {
            put("name", info.str("name") ?: "")
            put("singer", info.str("singer") ?: "")
            put("source", info.str("source") ?: "")
            put("songmid", meta.str("songId") ?: "")
            put("interval", info.str("interval") ?: "")
            put("albumName", meta.str("albumName") ?: "")
            put("img", meta.str("picUrl") ?: "")
            // typeUrl starts empty because no URL data exists in musicInfo.
            put("typeUrl", JSONObject())
            put("albumId", meta.str("albumId") ?: "")
            // 音质表整体拷贝，免拼装。
            (meta["qualitys"] as? JsonArray)?.let { put("types", JSONArray(it.toString())) }
            (meta["_qualitys"] as? JsonObject)?.let { put("_types", JSONObject(it.toString())) }
            // 来源专属字段：存在才带上。
            meta.str("hash")?.let { put("hash", it) }                       // kg
            meta.str("strMediaMid")?.let { put("strMediaMid", it) }         // tx
            meta.str("albumMid")?.let { put("albumMid", it) }               // tx
            // The tx numeric id from meta.id is written under songId in the old shape, while
            // meta.songId goes to songmid.
            meta.str("id")?.let { put("songId", it) }                       // tx
            meta.str("copyrightId")?.let { put("copyrightId", it) }
            meta.str("lrcUrl")?.let { put("lrcUrl", it) }
            meta.str("mrcUrl")?.let { put("mrcUrl", it) }
            meta.str("trcUrl")?.let { put("trcUrl", it) }
        }
    }

    /** "mm:ss" → 秒（解析不出的段跳过） */
    fun parseInterval(v: String?): Double {
        // Null, empty or whitespace input gives 0.
        if (v.isNullOrBlank()) return 0.0
        // Each part multiplies the running total by 60, so "03:25" is 3*60+25=205 and "1:02:03" is
        // 3723. An unparsable part is dropped and the rest shift, so "ab:30" gives 30.
        return v.split(':').mapNotNull { it.trim().toDoubleOrNull() }.fold(0.0) { acc, d -> acc * 60 + d }
    }

    /** 字符串 → 稳定的非负 Long（取 MD5 前 8 字节）。 */
    fun stableId(key: String): Long {
        // Kotlin's toByteArray encodes as UTF-8, so equal strings always give equal digests.
        val digest = MessageDigest.getInstance("MD5").digest(key.toByteArray())
        var v = 0L
        // The first 8 digest bytes are packed big-endian, and the mask keeps each signed byte from
        // sign-extending.
        for (i in 0 until 8) v = (v shl 8) or (digest[i].toLong() and 0xFF)
        // Clearing the sign bit keeps the id non-negative without changing the other 63 bits.
        return v and Long.MAX_VALUE
    }
}

// 取字符串字段；缺失、为 null 或不是原始值时返回 null
fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull

/**
 * Gives null for arrays, primitives and JsonNull instead of throwing like jsonObject.
 */
fun JsonElement.asObj(): JsonObject? = this as? JsonObject
