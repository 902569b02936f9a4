package com.beans.music.ui

import com.beans.music.applemusic.AppleMusicApi
import java.util.concurrent.ConcurrentHashMap

/**
 * 探索主页的缓存：
 *  - Apple Music chart：按 storefront 维度缓存，进程内复用。
 */
object AppleMusicHomeCache {
    /**
     * Keyed by storefront; ConcurrentHashMap keeps concurrent reads and writes from different
     * coroutines consistent.
     */
    private val charts = ConcurrentHashMap<String, AppleMusicApi.Charts>()

    /** chart 缓存：cache miss 时拉一次，写回缓存；force=true 强制重拉覆盖。 */
    suspend fun charts(
        storefront: String,
        force: Boolean = false,
    ): AppleMusicApi.Charts {
        // A cached entry short-circuits the network call; force skips this and always refetches.
        if (!force) charts[storefront]?.let { return it }
        val fresh = AppleMusicApi.charts(storefront)
        // Two concurrent misses may both fetch; the last write wins, which is harmless since both
        // hold fresh data.
        charts[storefront] = fresh
        return fresh
    }

    /** 拿当前缓存里的 chart（无则 null），不触发拉取。 */
    fun cached(storefront: String): AppleMusicApi.Charts? = charts[storefront]
}
