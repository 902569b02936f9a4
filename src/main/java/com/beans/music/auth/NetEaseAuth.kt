/*
 * Holds the signed-in account and its playlists as observable state, and persists the account and
 * a per-user playlist cache through Prefs. Initialization restores a saved account and fills
 * playlists from the cache. completeWebLogin checks the cookies and imports them, then finishLogin
 * fetches the account with retries, loads playlists, persists everything and emits a login event.
 * loadLibrary shows cached playlists first and calls the network only when the cache is stale or
 * force is set. Every published playlist list drops the one named LIKED_PLAYLIST_NAME.
 */
package com.beans.music.auth

import com.beans.music.api.NetEaseApi
import com.beans.music.core.ApiException
import com.beans.music.core.Prefs
import com.beans.music.model.NetEaseUser
import com.beans.music.model.Playlist
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * NetEaseAuth.
 *
 * Owns the logged-in user state + Prefs persistence of the user.
 * Login: web WebView captures MUSIC_U cookie → NetEaseApi.importWebCookies →
 * [finishLogin] which fetches account + user playlists.
 *
 * Persistence: user → Prefs key "beans.user" (JSON).
 */
object NetEaseAuth {
    private const val USER_KEY = "beans.user"

    /**
     * Null means signed out; set by the restore in init, finishLogin and refreshAccount, and
     * cleared by logout.
     */
    private val _user = MutableStateFlow<NetEaseUser?>(null)
    val user: StateFlow<NetEaseUser?> = _user.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    /** User playlists, excluding "我喜欢的音乐". */
    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    /** Emits once whenever a login completes. */
    private val _loginDidUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginDidUpdate = _loginDidUpdate.asSharedFlow()

    /**
     * Runs on first access to the object; stored JSON that fails to decode is ignored and the
     * state stays signed out. The cached playlists are used here whatever their age.
     */
    init {
        // restore persisted user
        Prefs.string(USER_KEY)?.let { s ->
            runCatching { Prefs.json.decodeFromString<NetEaseUser>(s) }.getOrNull()?.let { u ->
                _user.value = u
                _isLoggedIn.value = true
                // seed visible playlists from the cache
                _playlists.value = cachedPlaylists(u.uid)?.playlists?.filterLiked().orEmpty()
            }
        }
    }

    // ---- 持久化播放列表缓存 ----
    private const val PLAYLIST_CACHE_PREFIX = "beans.netease.playlistCache."
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private const val PLAYLIST_TTL_MS = 15 * 60 * 1000L // 15 分钟

    @Serializable
    data class PlaylistCacheEntry(val savedAt: Long, val playlists: List<Playlist>)

    /**
     * For uid 42 the key is "beans.netease.playlistCache.42".
     */
    private fun cacheKey(uid: Long) = PLAYLIST_CACHE_PREFIX + uid

    /**
     * Returns null both when no entry is stored and when the stored JSON fails to decode.
     */
    internal fun cachedPlaylists(uid: Long): PlaylistCacheEntry? {
        val s = Prefs.string(cacheKey(uid)) ?: return null
        return runCatching { Prefs.json.decodeFromString<PlaylistCacheEntry>(s) }.getOrNull()
    }

    /**
     * An entry saved 10 minutes ago gives 600000 < 900000 and is fresh; one saved exactly 15
     * minutes ago is stale.
     */
    internal fun isFresh(entry: PlaylistCacheEntry): Boolean =
        System.currentTimeMillis() - entry.savedAt < PLAYLIST_TTL_MS

    /**
     * Called after NetEaseApi has been authenticated (cookies injected). Fetches the account
     * and the user playlists; persists user; updates state.
     */
    suspend fun finishLogin() {
        // Retry `account` up to 3 times, 1.2s apart; the last failure is rethrown.
        val account = run {
            var acc: NetEaseUser? = null
            var attempt = 0
            // Attempts 0 and 1 wait 1200 ms after a failure, and the failure of attempt 2 is
            // rethrown, so there are at most 3 calls and 2.4 s of waiting. acc stays null only if
            // account() returns null, which becomes an ApiException.
            while (attempt < 3) {
                try {
                    acc = NetEaseApi.account()
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (attempt == 2) throw e
                    delay(1200)
                }
                attempt++
            }
            acc
        } ?: throw ApiException("获取账号信息失败")
        // a playlist failure does not abort login
        val pls = quiet { NetEaseApi.userPlaylists(account.uid) } ?: emptyList()
        // State is set before the event is emitted, so loginDidUpdate collectors already see the
        // new user and playlists.
        _user.value = account
        val filtered = pls.filterLiked()
        _playlists.value = filtered
        // An empty result is not cached, so any earlier cache entry for this uid is kept.
        if (filtered.isNotEmpty()) savePlaylists(account.uid, filtered)
        _isLoggedIn.value = true
        Prefs.putString(USER_KEY, Prefs.json.encodeToString(NetEaseUser.serializer(), account))
        _loginDidUpdate.tryEmit(Unit)
    }

    /** Re-fetch the account profile from cached cookies. */
    suspend fun refreshAccount() {
        // Does nothing when signed out, or when the fetch fails or returns null.
        val old = _user.value ?: return
        val acc = quiet { NetEaseApi.account() } ?: return
        _user.value = acc
        Prefs.putString(USER_KEY, Prefs.json.encodeToString(NetEaseUser.serializer(), acc))
        if (acc.uid != old.uid) _isLoggedIn.value = true
    }

    suspend fun loadLibrary(force: Boolean = false) {
        val uid = _user.value?.uid ?: return
        // 先用缓存立刻渲染（若有）。
        val cached = cachedPlaylists(uid)
        // Cached playlists are published even when stale, so they show at once while the network
        // refresh runs.
        if (cached != null) {
            _playlists.value = cached.playlists.filterLiked()
            // 缓存新鲜且非强制刷新，直接用缓存不打网络
            if (!force && isFresh(cached)) return
        }
        // 网络刷新；失败时保留缓存。
        val pls = quiet { NetEaseApi.userPlaylists(uid) } ?: return
        val filtered = pls.filterLiked()
        // An empty or failed fetch leaves the cached list on screen.
        if (filtered.isNotEmpty()) {
            _playlists.value = filtered
            savePlaylists(uid, filtered)
        }
    }

    // 网易云喜欢列表的名称。
    private const val LIKED_PLAYLIST_NAME = "我喜欢的音乐"

    // 从用户播放列表中排除喜欢列表。
    private fun List<Playlist>.filterLiked(): List<Playlist> =
        filterNot { it.name == LIKED_PLAYLIST_NAME }

    /**
     * Stamps the current time, so isFresh measures age from this save.
     */
    private fun savePlaylists(uid: Long, playlists: List<Playlist>) {
        Prefs.putString(
            cacheKey(uid),
            Prefs.json.encodeToString(PlaylistCacheEntry.serializer(),
                PlaylistCacheEntry(System.currentTimeMillis(), playlists)),
        )
    }

    fun logout() {
        // The uid is read before user is cleared, because the cache key needs it.
        val uid = _user.value?.uid
        NetEaseApi.clearCookies()
        _user.value = null
        _playlists.value = emptyList()
        _isLoggedIn.value = false
        Prefs.remove(USER_KEY)
        // 登出时清除该账号的播放列表缓存。
        if (uid != null) Prefs.remove(cacheKey(uid))
    }

    /** Requires a non-empty MUSIC_U cookie; imports the cookies and finishes login. */
    @Throws(ApiException::class)
    suspend fun completeWebLogin(cookies: Map<String, String>) {
        val musicU = cookies["MUSIC_U"]
        if (musicU.isNullOrEmpty()) {
            throw ApiException("未检测到有效登录态，请先在网页中完成网易云登录")
        }
        NetEaseApi.importWebCookies(cookies)
        finishLogin()
    }

    /**
     * Any Exception becomes null, but cancellation is rethrown; Throwables that are not Exceptions
     * still propagate.
     */
    private suspend fun <T> quiet(block: suspend () -> T?): T? = try {
        block()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }
}
