/*
 * Keeps the local playlists as one in-memory StateFlow, persisted as a single JSON value in Prefs,
 * and mirrors changes as list_action JSON objects. Local edits pass their change through update,
 * which transforms the current state under a lock, normalizes it so the two fixed lists come
 * first, publishes it and writes it to Prefs; most then hand a matching action to actionListener
 * through emit. Remote changes come in through applyRemoteAction and overwriteFromRemote, which
 * also go through update but emit nothing. Songs are matched everywhere by LxMusicInfo.lxId, so
 * entries with the same lxId count as the same song.
 */
package com.beans.music.store

import com.beans.music.core.Prefs
import com.beans.music.model.Song
import com.beans.music.sync.LxMusicInfo
import com.beans.music.sync.str
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object LocalLibraryStore {
    /**
     * Holds the whole playlist list, songs included, as one JSON array; every update rewrites it
     * in full.
     */
    private const val KEY = "beans.localLibrary.playlists"
    /**
     * The two fixed ids are recreated by normalize when missing, and deletePlaylist and
     * renamePlaylist ignore them.
     */
    const val DEFAULT_ID = "default"
    const val LOVE_ID = "love"
    /**
     * normalize reapplies these names on every load and update, so no stored or remote name for
     * the fixed lists is kept.
     */
    const val DEFAULT_NAME = "试听列表"
    const val LOVE_NAME = "我的收藏"

    /** list.addMusicLocationType：添加歌曲时放到歌单顶部 / 底部（插入目标同 LX 的 addMusicLocationType 设置） */
    var addMusicLocationType: String
        get() = Prefs.string("beans.list.addMusicLocationType") ?: "top"
        set(v) = Prefs.putString("beans.list.addMusicLocationType", v)

    /**
     * load runs once, when the object is first initialized; after that the flow is the only source
     * of state.
     */
    private val _playlists = MutableStateFlow(load())
    val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()
    /**
     * Positions in list_create and list_update_position events are indexes into this non-special
     * subset, not into playlists.
     */
    val userLists: List<LocalPlaylist> get() = _playlists.value.filterNot { it.isSpecial }

    /** list_action 事件的转发出口（为 null 时不转发，仅本地持久化）。 */
    @Volatile var actionListener: ((JsonObject) -> Unit)? = null

    // ---- 持久化 ----

    private fun load(): List<LocalPlaylist> {
        // No stored value yields just the two empty fixed lists.
        val raw = Prefs.string(KEY) ?: return normalize(emptyList())
        // Undecodable JSON is treated as empty, so the library starts with only the fixed lists
        // and the next update overwrites the stored value.
        val stored = runCatching { Prefs.json.decodeFromString<List<LocalPlaylist>>(raw) }.getOrNull() ?: emptyList()
        return normalize(stored)
    }

    /** 保证两个固定列表存在，并排在最前。 */
    private fun normalize(list: List<LocalPlaylist>): List<LocalPlaylist> {
        // Only the first entry with each fixed id is kept, with its songs; the remaining entries
        // keep their relative order.
        val default = list.firstOrNull { it.id == DEFAULT_ID } ?: LocalPlaylist(id = DEFAULT_ID, name = DEFAULT_NAME)
        val love = list.firstOrNull { it.id == LOVE_ID } ?: LocalPlaylist(id = LOVE_ID, name = LOVE_NAME)
        return listOf(default.copy(name = DEFAULT_NAME), love.copy(name = LOVE_NAME)) +
            list.filterNot { it.isSpecial }
    }

    /** 在锁内变换列表、规整后写回状态并持久化。 */
    private fun update(transform: (List<LocalPlaylist>) -> List<LocalPlaylist>) {
        // transform always sees the latest published state, and publish plus persist happen in the
        // same locked step, so two updates cannot drop each other's changes.
        synchronized(this) {
            val newState = normalize(transform(_playlists.value))
            _playlists.value = newState
            Prefs.putString(KEY, Prefs.json.encodeToString(newState))
        }
    }

    /** 把一条 list_action 交给 actionListener（未设置时丢弃）。 */
    private fun emit(action: String, data: JsonElement?) {
        // The @Volatile listener is read once into a local, so a concurrent reset to null between
        // check and call cannot reach the invocation.
        val l = actionListener ?: return
        l(buildJsonObject {
            put("action", action)
            if (data != null) put("data", data)
        })
    }

    /**
     * Song-free list metadata for list_create and list_update; source and sourceListId are omitted
     * when null, while locationUpdateTime is written even when null.
     */
    private fun listInfoJson(p: LocalPlaylist) = buildJsonObject {
        put("id", p.id); put("name", p.name)
        p.source?.let { put("source", it) }
        p.sourceListId?.let { put("sourceListId", it) }
        put("locationUpdateTime", p.locationUpdateTime)
    }
    private fun songsJson(songs: List<Song>) = buildJsonArray { for (s in songs) add(LxMusicInfo.toJson(s)) }

    // ---- 本地增删改（同时发 list_action）----

    fun createPlaylist(name: String): LocalPlaylist {
        val now = System.currentTimeMillis()
        var id = "userlist_$now"
        val ids = _playlists.value.mapTo(HashSet()) { it.id }
        // On a collision it retries with a fresh timestamp plus four UUID characters until the id
        // is unused, e.g. "userlist_<ms>" then "userlist_<ms>_<4 chars>" for two creates in one
        // millisecond.
        while (id in ids) id = "userlist_${System.currentTimeMillis()}_${java.util.UUID.randomUUID().toString().take(4)}"
        val list = LocalPlaylist(id = id, name = name, nameFirst = true) // 本地创建：name 优先
        // Read before the append, so with three user lists the event position is 3, the index the
        // new list receives.
        val position = userLists.size
        update { it + list }
        emit("list_create", buildJsonObject {
            put("position", position)
            put("listInfos", buildJsonArray { add(listInfoJson(list)) })
        })
        return list
    }

    fun deletePlaylist(id: String) {
        // Fixed lists are silently left alone.
        if (id == DEFAULT_ID || id == LOVE_ID) return
        update { it.filterNot { p -> p.id == id } }
        // Emitted even when no list had this id.
        emit("list_remove", buildJsonArray { add(JsonPrimitive(id)) })
    }

    fun renamePlaylist(id: String, name: String) {
        if (id == DEFAULT_ID || id == LOVE_ID) return
        var renamed: LocalPlaylist? = null
        // renamed is set from inside the transform only when a list matched, so an unknown id
        // sends no list_update.
        update { list -> list.map { p -> p.takeIf { it.id == id }?.copy(name = name)?.also { r -> renamed = r } ?: p } }
        renamed?.let { emit("list_update", buildJsonArray { add(listInfoJson(it)) }) }
    }

    /** 把自建歌单按 [offset] 移动位置，并发 list_update_position。 */
    fun movePlaylist(id: String, offset: Int) {
        val ordered = userLists
        val from = ordered.indexOfFirst { it.id == id }
        val toIndex = from + offset
        // Bounds are checked against a snapshot of the user lists: for [a,b,c], moving c by +1
        // gives toIndex 3, so nothing changes and nothing is emitted.
        if (from < 0 || toIndex < 0 || toIndex >= ordered.size) return
        val now = System.currentTimeMillis()
        // Only the moved list gets a fresh locationUpdateTime; the others keep theirs. The move is
        // made on the lists as they stand inside the lock, so concurrent changes are kept.
        // Fixed lists stay first and the reordered user lists follow; normalize would restore that
        // order anyway.
        update { list ->
            val moved = list.filterNot { it.isSpecial }.toMutableList()
            val at = moved.indexOfFirst { it.id == id }
            // Insert happens after removal, so toIndex is the final index: [a,b,c] moving b by +1
            // becomes [a,c] then [a,c,b]; coerceAtMost covers lists that shrank since the
            // snapshot.
            if (at >= 0) moved.removeAt(at).let { moved.add(toIndex.coerceAtMost(moved.size), it.copy(locationUpdateTime = now)) }
            list.filter { it.isSpecial } + moved
        }
        emit("list_update_position", buildJsonObject {
            put("position", toIndex)
            put("ids", buildJsonArray { add(JsonPrimitive(id)) })
        })
    }

    /** 向歌单添加一批歌；返回实际新增数。 */
    fun addSongs(songs: List<Song>, id: String): Int {
        // An unknown list id returns 0 with no update or event.
        val target = _playlists.value.firstOrNull { it.id == id } ?: return 0
        val existing = target.songs.mapTo(HashSet()) { LxMusicInfo.lxId(it) }
        // existing is filled as songs pass, so duplicates within the batch and songs already in
        // the list are both dropped; lxId is taken after ensure.
        val added = songs.map { LxMusicInfo.ensure(it) }.filter { existing.add(LxMusicInfo.lxId(it)) }
        // Nothing new means no update, no event and no QQLikeSync call.
        if (added.isEmpty()) return 0
        // Any setting other than "top" places songs at the bottom, e.g. list [x] with batch
        // [y,x,y] and "top" becomes [y,x] and returns 1.
        val atTop = addMusicLocationType == "top"
        update { list ->
            list.map { p ->
                if (p.id == id) {
                    // 新歌在「top」时插到头部，否则追加到尾部。
                    if (atTop) p.copy(songs = added + p.songs) else p.copy(songs = p.songs + added)
                } else p
            }
        }
        emit("list_music_add", buildJsonObject {
            put("id", id)
            put("musicInfos", songsJson(added))
            put("addMusicLocationType", if (atTop) "top" else "bottom")
        })
        // 往「我的收藏」添歌 = 喜欢该歌，同步到 QQ 喜欢。
        if (id == LOVE_ID) QQLikeSync.onLocalChange(added, true)
        // The count is after deduplication, so it can be smaller than songs.size.
        return added.size
    }

    fun addSong(song: Song, id: String): Int = addSongs(listOf(song), id)

    /**
     * Searches every list, fixed ones included; a null song is never contained.
     */
    fun containsSong(song: Song?): Boolean {
        song ?: return false
        val id = LxMusicInfo.lxId(song)
        return _playlists.value.any { p -> p.songs.any { LxMusicInfo.lxId(it) == id } }
    }

    /** 该歌是不是已在「我喜欢」。 */
    fun isInLove(song: Song?): Boolean {
        song ?: return false
        val id = LxMusicInfo.lxId(song)
        // first() depends on normalize always keeping the love list present.
        return _playlists.value.first { it.id == LOVE_ID }.songs.any { LxMusicInfo.lxId(it) == id }
    }

    /**
     * 一键添加到「我的收藏」。
     * @return 已加入的提示文案（已在收藏中则提示已收藏过）
     */
    fun addToDefaultFavorites(song: Song): String {
        // The second text is returned whenever the song's lxId is already in the love list, since
        // addSong then adds nothing.
        return if (addSong(song, LOVE_ID) > 0) "已加入「${LOVE_NAME}」" else "已在「${LOVE_NAME}」中"
    }

    /**
     * 绑定一个远端歌单：id 为 `{source}_{md5(source__sourceListId)}`；歌曲按 lxId 去重。
     * 已存在该 id 则覆盖其歌曲，否则新建列表并发 `list_create`；两种情况都再发 `list_music_overwrite`。
     * @param lxSource true = 新建时带上 source 与 sourceListId；false = 只记 name/id。
     * @return (绑定后的列表, 是否新建)
     */
    fun importRemotePlaylist(source: String, sourceListId: String, name: String, songs: List<Song>, lxSource: Boolean = true): Pair<LocalPlaylist, Boolean> {
        val digest = MessageDigest.getInstance("MD5").digest("${source}__${sourceListId}".toByteArray())
        // Example: source "src" and list "42" hash "src__42", giving "src_" plus 32 lowercase hex
        // digits; the same pair always yields the same id, so a repeat import overwrites instead
        // of duplicating.
        val fingerprint = "${source}_" + digest.joinToString("") { "%02x".format(it) }
        val dedup = HashSet<String>()
        // Duplicate lxIds keep only their first occurrence.
        val cleaned = songs.map { LxMusicInfo.ensure(it) }.filter { dedup.add(LxMusicInfo.lxId(it)) }
        val isNew = _playlists.value.none { it.id == fingerprint }
        // An existing list keeps its stored name, source and nameFirst; only its songs change, so
        // name and lxSource are ignored then.
        val base = _playlists.value.firstOrNull { it.id == fingerprint }
            ?: if (lxSource) LocalPlaylist(id = fingerprint, name = name, source = source, sourceListId = sourceListId, nameFirst = true)
            else LocalPlaylist(id = fingerprint, name = name, nameFirst = true)
        if (isNew) {
            // Taken before the append, so it is the new list's index among user lists.
            val position = userLists.size
            update { it + base.copy(songs = cleaned) }
            emit("list_create", buildJsonObject {
                put("position", position)
                // listInfos is built from base, which carries no songs; the songs follow in the
                // overwrite below.
                put("listInfos", buildJsonArray { add(listInfoJson(base)) })
            })
        } else {
            update { list -> list.map { if (it.id == fingerprint) it.copy(songs = cleaned) else it } }
        }
        // Sent on both paths, so a new list gets its songs on the peer only through this second
        // action.
        emit("list_music_overwrite", buildJsonObject {
            put("listId", fingerprint)
            put("musicInfos", songsJson(cleaned))
        })
        // Re-read after update so the returned list carries the stored songs.
        return _playlists.value.first { it.id == fingerprint } to isNew
    }

    /**
     * 把歌加入名为 [intoPlaylistNamed] 的自定义歌单（没有就建一个）。
     * @return 新增歌曲数
     */
    fun syncSongs(songs: List<Song>, intoPlaylistNamed: String = "三平台喜欢"): Int {
        // Matches by name across all lists, fixed ones included, first match wins; otherwise
        // createPlaylist creates and emits list_create before the songs are added.
        val playlist = _playlists.value.firstOrNull { it.name == intoPlaylistNamed } ?: createPlaylist(intoPlaylistNamed)
        return addSongs(songs, playlist.id)
    }

    fun removeSong(playlistId: String, song: Song) = removeSongs(playlistId, listOf(LxMusicInfo.lxId(song)))

    /** 批量删除，一次快照同步。 */
    fun removeSongsFrom(playlistId: String, songs: List<Song>) =
        removeSongs(playlistId, songs.map { LxMusicInfo.lxId(it) }.distinct())

    private fun removeSongs(listId: String, lxIds: List<String>) {
        val set = lxIds.toSet()
        // dropped and removedSongs are filled from inside the update lambda, so they reflect the
        // state at lock time.
        var dropped = false
        val removedSongs = ArrayList<Song>()
        update { list ->
            list.map { p ->
                if (p.id == listId) {
                    // Every entry whose lxId is in the set goes, repeated entries included.
                    val (gone, kept) = p.songs.partition { LxMusicInfo.lxId(it) in set }
                    if (gone.isNotEmpty()) { dropped = true; removedSongs += gone }
                    p.copy(songs = kept)
                } else p
            }
        }
        // 从「我的收藏」删歌 = 取消喜欢。
        if (listId == LOVE_ID) QQLikeSync.onLocalChange(removedSongs, false)
        // The event lists every requested id, not only those found; nothing is emitted when none
        // matched.
        if (dropped) emit("list_music_remove", buildJsonObject {
            put("listId", listId)
            put("ids", JsonArray(lxIds.map { JsonPrimitive(it) }))
        })
    }

    /**
     * 单首替换：把 [old] 在歌单 [playlistId] 原位替换成 [replacement]。
     * 先发 `list_music_remove`（old，以及已在歌单里的 replacement），再把 replacement 追加到末尾，
     * 最后用 `list_music_update_position` 移回原位。
     * @return 是否真的做了替换（replacement 与 old 同 id 或 old 不在歌单时为 false）
     */
    fun replaceSong(playlistId: String, old: Song, replacement: Song): Boolean {
        val oldId = LxMusicInfo.lxId(old)
        val repl = LxMusicInfo.ensure(replacement)
        val newId = LxMusicInfo.lxId(repl)
        // Same lxId means there is nothing to replace.
        if (oldId == newId) return false
        val list = _playlists.value.firstOrNull { it.id == playlistId } ?: return false
        val oldIndex = list.songs.indexOfFirst { LxMusicInfo.lxId(it) == oldId }
        if (oldIndex < 0) return false
        // replacement 若已在歌单里，会被一并移除，再插到目标位置。
        val removeIds = buildList { add(oldId); if (list.songs.any { LxMusicInfo.lxId(it) == newId }) add(newId) }
        // Shifts the slot when a copy of replacement sits before old: [r,a,o,b] replacing o (index
        // 2) removes o and r, newIndex becomes 1, and [a,b] becomes [a,r,b].
        val newIndex = if (list.songs.any { LxMusicInfo.lxId(it) == newId } && list.songs.indexOfFirst { LxMusicInfo.lxId(it) == newId } < oldIndex) oldIndex - 1 else oldIndex
        update { lists ->
            lists.map { p ->
                if (p.id != playlistId) return@map p
                val cur = p.songs.toMutableList()
                cur.removeAll { LxMusicInfo.lxId(it) in removeIds }
                // coerceIn covers a list that changed since the snapshot.
                cur.add(newIndex.coerceIn(0, cur.size), repl)
                p.copy(songs = cur)
            }
        }
        // 顺序固定：先删，再追加 replacement，再调整位置。
        emit("list_music_remove", buildJsonObject { put("listId", playlistId); put("ids", JsonArray(removeIds.map { JsonPrimitive(it) })) })
        emit("list_music_add", buildJsonObject {
            put("id", playlistId)
            put("musicInfos", songsJson(listOf(repl)))
            // Sent as bottom because the following position action removes newId and reinserts it
            // at newIndex, so a peer applying remove, add and move reaches the same order: [a,b]
            // to [a,b,r] to [a,r,b].
            put("addMusicLocationType", "bottom")
        })
        emit("list_music_update_position", buildJsonObject {
            put("listId", playlistId)
            put("position", newIndex)
            put("ids", JsonArray(listOf(JsonPrimitive(newId))))
        })
        return true
    }

    /** 在所有包含 [old] 的歌单里同位替换（键按 lxId；含「我喜欢」）。 */
    fun replaceSongEverywhere(old: Song, replacement: Song): Int {
        val oldId = LxMusicInfo.lxId(old)
        var done = 0
        // Each replaceSong call re-reads the state and emits its own three actions; the return
        // counts lists where a replacement was made.
        for (p in _playlists.value.filter { pl -> pl.songs.any { LxMusicInfo.lxId(it) == oldId } }) {
            if (replaceSong(p.id, old, replacement)) done++
        }
        return done
    }

    /** 从所有歌单移除 [song]（一首歌可在多个列表）；返回移除的歌单数。 */
    fun removeSongFromAllPlaylists(song: Song): Int {
        val id = LxMusicInfo.lxId(song)
        var removed = 0
        // Counts lists that held the song in the snapshot; each removal runs its own update and
        // event.
        for (p in _playlists.value.filter { pl -> pl.songs.any { LxMusicInfo.lxId(it) == id } }) {
            removeSongs(p.id, listOf(id)); removed++
        }
        return removed
    }

    // ---- 双向同步 ----

    /** 完整列表数据（defaultList / loveList / userList）。 */
    fun listData(): JsonObject {
        val lists = _playlists.value
        // first() is backed by normalize keeping both fixed lists.
        val default = lists.first { it.id == DEFAULT_ID }
        val love = lists.first { it.id == LOVE_ID }
        return buildJsonObject {
            put("defaultList", songsJson(default.songs))
            put("loveList", songsJson(love.songs))
            // Fixed lists are sent as bare song arrays, while user lists carry metadata plus their
            // songs under "list", in stored order.
            put("userList", JsonArray(lists.filterNot { it.isSpecial }.map { p ->
                buildJsonObject {
                    // name/id 字段顺序按 nameFirst 输出。
                    if (p.nameFirst) { put("name", p.name); put("id", p.id) }
                    else { put("id", p.id); put("name", p.name) }
                    p.source?.let { put("source", it) }
                    p.sourceListId?.let { put("sourceListId", it) }
                    put("locationUpdateTime", p.locationUpdateTime)
                    put("list", songsJson(p.songs))
                }
            }))
        }
    }

    /** 固定列表或自建歌单任一非空。 */
    fun hasAnyData(): Boolean =
        _playlists.value.any { it.songs.isNotEmpty() } || userLists.isNotEmpty()

    /**
     * Thin private wrapper over the str extension from the sync package.
     */
    private fun str(o: JsonObject, key: String): String? = o.str(key)

    /**
     * Non-array input gives an empty list; non-object items and items LxMusicInfo.toSong maps to
     * null are skipped.
     */
    private fun songsFrom(e: JsonElement?): List<Song> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let(LxMusicInfo::toSong) } ?: emptyList()

    /** 键顺序 name 在 id 之前 */
    private fun nameBeforeId(o: JsonObject): Boolean {
        val keys = o.keys.toList()
        val n = keys.indexOf("name"); val i = keys.indexOf("id")
        // Depends on the object keeping key order: {"name":…,"id":…} is true; a missing key on
        // either side gives false.
        return n >= 0 && i >= 0 && n < i
    }
    private fun infoFrom(o: JsonObject, old: LocalPlaylist?): LocalPlaylist {
        // A missing id falls back to a fresh timestamp id.
        val id = str(o, "id") ?: ("userlist_" + System.currentTimeMillis())
        val name = str(o, "name") ?: "未命名歌单"
        // listInfos 不带歌曲：沿用已有列表的歌曲。
        val songs = old?.songs ?: emptyList()
        // An existing list keeps its createdAt; a new one is stamped now.
        val createdAt = old?.createdAt ?: System.currentTimeMillis()
        return LocalPlaylist(
            id = id, name = name, songs = songs, createdAt = createdAt,
            source = str(o, "source"),
            sourceListId = str(o, "sourceListId"),
            locationUpdateTime = (o["locationUpdateTime"] as? JsonPrimitive)?.longOrNull,
            nameFirst = old?.nameFirst ?: nameBeforeId(o),
        )
    }

    /** list_data_overwrite：远端数据覆盖本地。 */
    fun overwriteFromRemote(data: JsonObject) {
        val current = _playlists.value.associateBy { it.id }
        val defaultSongs = songsFrom(data["defaultList"])
        val loveSongs = songsFrom(data["loveList"])
        // Each remote user list takes songs from its "list" and nameFirst from its key order,
        // overriding infoFrom; only createdAt comes from a local list with the same id.
        val userLists = (data["userList"] as? JsonArray)?.mapNotNull { el ->
            (el as? JsonObject)?.let { o -> infoFrom(o, current[str(o, "id")]).copy(songs = songsFrom(o["list"]), nameFirst = nameBeforeId(o)) }
        } ?: emptyList()
        // Local user lists absent from the payload are dropped; the fixed lists keep their
        // metadata but take the remote songs, and a missing defaultList or loveList empties them.
        update { listOf(
            current.getValue(DEFAULT_ID).copy(songs = defaultSongs),
            current.getValue(LOVE_ID).copy(songs = loveSongs),
        ) + userLists }
    }

    /** 应用一条远端 list_action。 */
    fun applyRemoteAction(action: JsonObject) {
        // A missing action type throws, as does an unrecognized one in the else branch.
        val type = str(action, "action") ?: throw IllegalArgumentException("unknown list sync action")
        val d = action["data"]
        when (type) {
            "list_data_overwrite" -> (d as? JsonObject)?.let { overwriteFromRemote(it) }
            "list_create" -> {
                d as? JsonObject ?: return
                // A missing position becomes -1, which the range check below turns into an append.
                val position = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: -1
                update { cur -> // 已有同 id 的列表跳过，其余按 position 插入
                    val userLists = cur.filterNot(LocalPlaylist::isSpecial).toMutableList()
                    var at = if (position in 0 until userLists.size) position else userLists.size
                    (d["listInfos"] as? JsonArray)?.forEach { el ->
                        val o = el as? JsonObject ?: return@forEach
                        val id = str(o, "id") ?: return@forEach
                        // Ids already present, or added earlier in this batch, are skipped without
                        // advancing at.
                        if (cur.any { it.id == id } || userLists.any { it.id == id }) return@forEach
                        // 远端新建的列表：name 排在 id 之前
                        val info = infoFrom(o, null).copy(nameFirst = true)
                        // Out-of-range or absent position appends; several listInfos from one valid
                        // position are inserted one after another, in the sender's order.
                        userLists.add(at++, info)
                    }
                    cur.filter { it.isSpecial } + userLists
                }
            }
            "list_update" -> {
                d as? JsonArray ?: return
                val infos = d.mapNotNull { it as? JsonObject }
                update { cur -> cur.map { p ->
                    val o = infos.firstOrNull { str(it, "id") == p.id } ?: return@map p
                    // list_update never changes fixed lists; infoFrom keeps songs and nameFirst
                    // from p.
                    if (p.isSpecial) p else infoFrom(o, p).copy(createdAt = p.createdAt) // 远端可能覆盖 name/source/locationUpdateTime（含清掉）
                } }
            }
            "list_remove" -> {
                d as? JsonArray ?: return
                val ids = d.mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
                // Fixed lists survive list_remove even when their ids are listed.
                update { cur -> cur.filter { it.isSpecial || it.id !in ids } }
            }
            "list_music_add" -> {
                d as? JsonObject ?: return
                val listId = str(d, "id") ?: return
                // A missing location type defaults to "top", which remoteAdd treats as prepend.
                remoteAdd(listId, songsFrom(d["musicInfos"]), str(d, "addMusicLocationType") ?: "top")
            }
            "list_music_remove" -> {
                d as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: return
                // All entries whose lxId is listed are removed; an unknown listId changes no list.
                update { cur -> cur.map { p -> if (p.id != listId) p else p.copy(songs = p.songs.filter { LxMusicInfo.lxId(it) !in ids }) } }
            }
            "list_music_update" -> { // musicInfo 改动 → 按 lx id 应用关键字段
                d as? JsonArray ?: return
                val items = d.mapNotNull { it as? JsonObject }
                update { cur -> cur.map { p ->
                    val related = items.filter { str(it, "id") == p.id }; if (related.isEmpty()) return@map p
                    p.copy(songs = p.songs.map { s ->
                        val nid = LxMusicInfo.lxId(s)
                        val m = related.mapNotNull { it["musicInfo"] as? JsonObject }.firstOrNull { str(it, "id") == nid } ?: return@map s
                        // When merging yields null the song stays as it was.
                        mergeMusicInfo(s, m) ?: s
                    })
                } }
            }
            "list_music_overwrite" -> {
                d as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val infos = songsFrom(d["musicInfos"])
                // Songs are taken as sent, in order, with no lxId deduplication.
                update { cur -> cur.map { if (it.id == listId) it.copy(songs = infos) else it } }
            }
            "list_music_move" -> { // 从 fromId 移除，再加入 toId
                d as? JsonObject ?: return
                val infos = songsFrom(d["musicInfos"])
                val m = infos.map { LxMusicInfo.lxId(it) }.toSet()
                val from = str(d, "fromId") ?: return
                // Removal from fromId is its own update; if toId is missing the method returns
                // here, leaving the songs only removed.
                update { cur -> cur.map { p -> if (p.id == from) p.copy(songs = p.songs.filter { LxMusicInfo.lxId(it) !in m }) else p } }
                val to = str(d, "toId") ?: return
                remoteAdd(to, infos, str(d, "addMusicLocationType") ?: "top")
            }
            "list_update_position" -> { // 新位置以自建歌单为基准，不含固定列表
                d as? JsonObject ?: return
                // A missing position means 0, the front, unlike list_create, which appends.
                val position = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return
                val now = System.currentTimeMillis()
                update { cur ->
                    val ordered = cur.filterNot { it.isSpecial }.toMutableList()
                    // Moved lists follow the order of ids and get locationUpdateTime now; unknown
                    // ids are skipped: [a,b,c,d] with ids [d,a] at position 1 becomes [b,c], then
                    // [b,d,a,c].
                    val moved = ids.mapNotNull { id -> ordered.firstOrNull { it.id == id }?.copy(locationUpdateTime = now) }
                    ordered.removeAll { it.id in ids }
                    ordered.addAll(position.coerceIn(0, ordered.size), moved)
                    cur.filter { it.isSpecial } + ordered
                }
            }
            "list_music_update_position" -> {
                d as? JsonObject ?: return
                val listId = str(d, "listId") ?: return
                val position = (d["position"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0
                val ids = (d["ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: return
                update { cur -> cur.map { p ->
                    if (p.id != listId) return@map p
                    // Moved songs follow the order of ids; e.g. [s1,s2,s3] with ids [s3] at
                    // position 0 becomes [s3,s1,s2].
                    val moved = ids.mapNotNull { id -> p.songs.firstOrNull { LxMusicInfo.lxId(it) == id } }
                    val songs = p.songs.filter { LxMusicInfo.lxId(it) !in ids }.toMutableList().apply {
                        addAll(position.coerceIn(0, size), moved)
                    }
                    p.copy(songs = songs)
                } }
            }
            "list_music_clear" -> {
                // data is an array of list ids; fixed lists can be cleared as well.
                val ids = (d as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet() ?: return
                update { cur -> cur.map { p -> if (p.id in ids) p.copy(songs = emptyList()) else p } }
            }
            else -> throw IllegalArgumentException("unknown list sync action")
        }
    }

    /** 按 lxId 去重；type 为 bottom 时尾插，否则头插。 */
    private fun remoteAdd(listId: String, infos: List<Song>, type: String) {
        update { cur -> cur.map { p ->
            if (p.id != listId) p else {
                val have = p.songs.mapTo(HashSet()) { LxMusicInfo.lxId(it) }
                // have is filled as songs pass, so duplicates within infos are dropped too; any
                // type other than "bottom" prepends, e.g. [x] with [y,x] becomes [y,x].
                val newOnes = infos.filter { have.add(LxMusicInfo.lxId(it)) }
                p.copy(songs = if (type == "bottom") p.songs + newOnes else newOnes + p.songs)
            }
        } }
    }

    /** 把远端 musicInfo 的 name/singer/source/interval/meta 合到本地歌。 */
    private fun mergeMusicInfo(old: Song, m: JsonObject): Song? {
        // Round-trips through JSON: only the five keys present in m overwrite the local values,
        // all other fields stay local, and the result is whatever LxMusicInfo.toSong returns for
        // the merged object.
        val base = LxMusicInfo.toJson(old).toMutableMap()
        for (k in listOf("name", "singer", "source", "interval", "meta")) m[k]?.let { base[k] = it }
        return LxMusicInfo.toSong(JsonObject(base))
    }
}
