/*
 * Resolves a playable URL for one song by running a user's LX source script in QuickJS. resolve
 * builds a musicInfo payload, overlays fields from cached LX info, and wraps it in a musicUrl
 * request. It then gets a runtime through runtimeFor on the executor thread, invokes it with a
 * timeout, and pulls a URL out of whatever comes back with extractURLString. The shared cache map
 * and loaderReady flag are only touched from blocks run on that single thread (runtimeFor through
 * dispatcher, initedSources, invalidate), so they use no locking.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.sync.LxMusicInfo
import com.whl.quickjs.android.QuickJSLoader
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 落雪（LX Music）用户源脚本运行器：用 QuickJS 执行用户提供的播放源脚本。
 *
 * [resolve] 构造一个 `musicUrl` 请求交给 [LXScriptRuntime]，从返回值上提取可播 URL。
 *
 * QuickJS 运行时的创建、缓存与销毁都在一条**持久单线程执行器** [executor] 上进行；
 * [dispatcher] 把协程调度到这条线程上。
 */
internal object LXScriptSourceRunner {

    private const val TAG = "BeansLX"

    /** 等待一次源请求回应的超时。 */
    const val INVOKE_TIMEOUT_MS: Long = 12_000L

    /** 执行 QuickJS 运行时的持久单线程（8 MB 栈）。见类注释。 */
    internal val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(null, r, "Beans-LXScript", 8L * 1024 * 1024).apply { isDaemon = true }
    }

    /** 把协程调度到上面那条固定线程上。 */
    internal val dispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /**
     * Becomes true only after QuickJSLoader.init succeeds, so a failed load is retried on the next
     * runtimeFor call instead of being remembered.
     */
    private var loaderReady = false

    /**
     * 运行时缓存：key = `"$sourceID|${script.hashCode()}"`——只有脚本变化时才重建运行时。
     */
    private val cache = hashMapOf<String, LXScriptRuntime>()

    /**
     * 用用户源脚本解析某条歌的可播 URL。返回 null 表示脚本不可用 / 超时 / 解析失败 / 命中排除列表。
     *
     * @param source 用户源定义
     * @param script 源脚本文本
     * @param excludedHosts 排除 host 列表（命中即丢弃；空 = 不排除）
     *
     * 运行时的获取/创建在固定线程 [dispatcher] 上进行。
     */
    suspend fun resolve(
        source: ThirdPartySource,
        script: String,
        songSource: SongSource,
        songID: String,
        qqMid: String? = null,
        qqMediaMid: String? = null,
        kugouID: String? = null,
        name: String,
        artists: String,
        quality: String,
        excludedHosts: Set<String>,
        /** 缓存的 `lx-music-info` JSON，合并进脚本的 `musicInfo`。 */
        lxInfo: String? = null,
    ): UnblockService.Resolved? {
        val musicInfo = musicInfoPayload(
            songSource = songSource,
            songID = songID,
            qqMid = qqMid,
            qqMediaMid = qqMediaMid,
            kugouID = kugouID,
            name = name,
            artists = artists,
        )
        // 把缓存信息里的字段覆盖到 musicInfo 上
        LxMusicInfo.parse(lxInfo)?.let { parsed ->
            LxMusicInfo.oldMusicInfo(parsed).run {
                // Cached keys overwrite same-named keys built by musicInfoPayload, so cached
                // values win whenever both define a field.
                keys().forEach { key -> musicInfo.put(key, get(key)) }
            }
        }
        // The request object has the shape {action: "musicUrl", source: <provider code>, info:
        // {type: <quality>, musicInfo: {...}}}.
        val request = JSONObject().apply {
            put("action", "musicUrl")
            put("source", providerCode(songSource))
            put("info", JSONObject().apply {
                put("type", quality)
                put("musicInfo", musicInfo)
            })
        }

        // Only runtime lookup and creation hop onto the executor thread, because the cache is a
        // plain HashMap. invokeRequest is called from the caller's context. Every step after this
        // returns null on failure instead of throwing.
        val runtime = withContext(dispatcher) { runtimeFor(source, script) } ?: return null
        val response = runtime.invokeRequest(request, INVOKE_TIMEOUT_MS) ?: return null
        val urlString = extractURLString(response) ?: return null
        // This is a parse check only. The caller receives the original urlString, not the
        // normalized HttpUrl.
        val url = urlString.toHttpUrlOrNull() ?: return null
        val host = url.host.lowercase()
        // Hosts are compared lowercased and by exact match, so excludedHosts entries must be
        // lowercase. Listing b.com does not exclude a.b.com.
        if (host.isNotEmpty() && host in excludedHosts) return null

        // A quality string that fromSourceValue does not recognise is reported as KB320.
        val resolvedQuality = ThirdPartyAudioQuality.fromSourceValue(quality)
            ?: ThirdPartyAudioQuality.KB320
        return UnblockService.Resolved(urlString, source.name, resolvedQuality)
    }

    /**
     * 返回指定源**正在运行的**运行时里、脚本 `inited` 事件上报的各平台可用音质，例如
     * `{"kg": ["128k", …], "wy": […]}`。仅返回缓存里已有运行时的结果，**不触发运行时创建**。
     * 运行时未就绪 / 源未声明时返回 null。
     */
    suspend fun initedSources(sourceID: String): Map<String, List<String>>? = withContext(dispatcher) {
        // Appending "|" keeps source "1" from matching keys of source "12". Because runtimeFor
        // keeps one runtime per source, the first match is that runtime. Whether it is still alive
        // is not checked.
        cache.entries.firstOrNull { it.key.startsWith("$sourceID|") }?.value?.initedSources
    }

    /**
     * 销毁缓存的运行时（[sourceID] 为 null 时销毁全部）。经固定线程串行，避免与
     * 正在进行的引擎调用互相踩踏、也不阻塞调用方。
     */
    fun invalidate(sourceID: String? = null) {
        // This only queues the work. It returns before any runtime is destroyed, and the work runs
        // after engine calls already queued on the thread.
        executor.execute {
            // 先复制 key 集合再删除：遍历 keySet 视图时 `cache.remove` 会抛 ConcurrentModificationException。
            val target = if (sourceID == null) cache.keys else cache.keys.filter { it.startsWith("$sourceID|") }
            target.toList().forEach { key -> cache.remove(key)?.destroy() }
        }
    }

    /** 仅在 [executor] 线程调用：缓存命中且存活即复用；否则新建并缓存。 */
    private fun runtimeFor(source: ThirdPartySource, script: String): LXScriptRuntime? {
        // The key has the form "<id>|<script hash>". The same source with an edited script yields
        // a new key, which triggers the cleanup below.
        val key = "${source.id}|${script.hashCode()}"
        cache[key]?.let { existing ->
            if (existing.isAlive) return existing
            // A dead runtime is dropped from the cache so that a fresh one is built below.
            cache.remove(key)
        }
        // The loader is checked before older runtimes of this source are destroyed. If QuickJS
        // fails to load, those runtimes stay cached.
        if (!ensureLoader()) return null
        // 同一份源换脚本时先销毁它的旧运行时。
        cache.keys.filter { it.startsWith("${source.id}|") }.toList().forEach { oldKey ->
            cache.remove(oldKey)?.destroy()
        }
        val runtime = LXScriptRuntime(source.id, source.name)
        // A runtime that fails to initialize is destroyed and never cached, so the next resolve
        // tries the script again from scratch.
        if (!runtime.initialize(source, script)) {
            runtime.destroy()
            return null
        }
        cache[key] = runtime
        return runtime
    }

    private fun ensureLoader(): Boolean {
        if (loaderReady) return true
        try {
            QuickJSLoader.init()
            loaderReady = true
            return true
        } catch (t: Throwable) {
            BeansLogger.log("QuickJS 加载失败：${t.message ?: t}", LogLevel.ERROR)
            return false
        }
    }

    /**
     * 构造发给落雪脚本的 `musicInfo`：
     * id/hash/songmid 等取自当前播放歌曲的标识，name/singer/artists/artist 取自歌曲元数据，`source`
     * 是脚本认得的平台短码（[providerCode]）。同一标识以多种 key 名写入，兼容不同脚本的读取方式。
     */
    private fun musicInfoPayload(
        songSource: SongSource,
        songID: String,
        qqMid: String?,
        qqMediaMid: String?,
        kugouID: String?,
        name: String,
        artists: String,
    ): JSONObject {
        val mid = qqMid?.trim()
        val mediaMid = qqMediaMid?.trim()
        // takeIf returns null for non-QQ songs or a null mid, which falls back to songID. A QQ
        // song with qqMid " 0a1 " gives legacyID "0a1". A blank mid trims to "" and is still used.
        val legacyID = mid.takeIf { songSource == SongSource.QQ } ?: songID
        // Unlike the QQ mids, kugouID is not trimmed.
        val legacyHash = kugouID.takeIf { songSource == SongSource.KUGOU } ?: songID
        val artistArray = JSONArray().apply {
            // For example, "A / B&C,," splits, trims and drops empties to give ["A","B","C"]. The
            // original string is still sent unsplit as singer and artist.
            artists.split('/', '&', ',')
                .map(String::trim)
                .filter(String::isNotEmpty)
                .forEach { put(it) }
        }

        // Album and interval fields are sent as empty strings, and _types and meta as empty
        // objects, so scripts that read them find a value of the expected kind.
        return JSONObject().apply {
            put("id", songID)
            put("songId", songID)
            put("musicId", legacyID)
            put("musicrid", songID)
            put("mid", mid ?: legacyID)
            put("songmid", mid ?: legacyID)
            put("mediaId", mediaMid ?: legacyID)
            put("media_mid", mediaMid ?: legacyID)
            put("mediaMid", mediaMid ?: legacyID)
            put("strMediaMid", mediaMid ?: legacyID)
            put("copyrightId", songID)
            put("contentId", songID)
            put("hash", legacyHash)
            put("rid", songID)
            put("name", name)
            put("songName", name)
            put("singer", artists)
            put("artist", artists)
            put("artists", artistArray)
            put("source", providerCode(songSource))
            put("album", "")
            put("albumName", "")
            put("albumId", "")
            put("albumAudioId", "")
            put("interval", "")
            put("_types", JSONObject())
            put("meta", JSONObject())
        }
    }

    /** [SongSource] → `musicInfo.source` 短码。 */
    private fun providerCode(source: SongSource): String = source.providerCode

    /** [extractURLString] 在 JSON 对象上依次尝试的 URL 路径。 */
    private val urlPaths = listOf(
        "musicUrl", "musicurl", "music", "url", "play_url", "playUrl", "src",
        "audioUrl", "audio_url", "link", "purl",
        "data.url", "data.musicUrl", "data.musicurl", "data.music", "data.play_url",
        "data.playUrl", "data.src", "data.audioUrl", "data.audio_url", "data.link",
        "result.url", "result.musicUrl", "result.musicurl", "result.music", "result.play_url",
        "result.playUrl", "result.src", "result.audioUrl", "result.link",
    )

    /** 从脚本返回的任意形状中抽出有效 URL。 */
    internal fun extractURLString(raw: Any?): String? {
        // Strings are checked directly. Arrays return their first element that yields a URL.
        // Objects try urlPaths in order first, then the fallback keys.
        when (raw) {
            is String -> {
                val trimmed = raw.trim()
                if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
                // 协议相对：补 https:
                if (trimmed.startsWith("//")) return "https:$trimmed"
                // 字符串本身是 JSON 文本（如 `"{\"url\":\"...\"}"`）时，先解析再递归查找。
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    // Text that fails to parse, or parses to a non-container, falls through and
                    // yields null.
                    val parsed = runCatching { JSONTokener(trimmed).nextValue() }.getOrNull()
                    if (parsed is JSONObject || parsed is JSONArray) return extractURLString(parsed)
                }
            }
            is JSONArray -> for (i in 0 until raw.length()) {
                extractURLString(raw.opt(i))?.let { return it }
            }
            is JSONObject -> {
                // The first path whose value yields a URL wins. Top-level keys are listed first,
                // so they beat data.* and result.* ones.
                for (path in urlPaths) {
                    val value = UnblockService.valueAtPath(raw, path) ?: continue
                    extractURLString(value)?.let { return it }
                }
                // 兜底：对常见根 key 的子值（数组 / 子对象）递归查找。
                for (key in listOf("data", "result", "response", "body", "payload", "musicInfo")) {
                    raw.takeIf { it.has(key) }?.let {
                        extractURLString(it.opt(key))?.let { s -> return s }
                    }
                }
            }
        }
        // Numbers, booleans, null and strings without a URL all end here.
        return null
    }
}
