package com.beans.music.api

import com.beans.music.api.QQMusicApi.DailyCache
import com.beans.music.api.QQMusicApi.DailyResult
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * "Daily picks" entry, tried in this order:
 *
 * 1. the cached mix while it is still fresh (QQ daily: under 30 min old,
 *    other kinds: made today)
 * 2. QQ's daily-30 feed (logged in only), falling back to a cached QQ daily
 * 3. today's cached mix of another kind
 * 4. similar-to-taste, then `"QQ 推荐"` recommended songs as the charts fallback
 *
 * Every new result except the charts fallback is cached.
 */
internal suspend fun QQMusicApi.dailyForYou(limit: Int = 30): DailyResult = withContext(Dispatchers.IO) {
    // The day key uses the device's local time zone, so "today" flips at local midnight; cached
    // non-QQ mixes expire then.
    val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    // Logged-out users share uin "0", so a cache written while logged in never serves a logged-out
    // session, and the reverse holds too.
    val uin = if (auth.loggedIn) auth.uin else "0"
    val tsNow = System.currentTimeMillis()

    // Cached mix, dropped when it belongs to another account or is too thin
    // (a QQ daily only has to be non-empty).
    val cache = Prefs.string("beans.qq.daily.v1")?.let { raw ->
        runCatching { Prefs.json.decodeFromString<DailyCache>(raw) }.getOrNull()
    }?.takeIf {
        it.uin == uin && (it.songs.size >= 10 || (it.kind == "qq_daily" && it.songs.isNotEmpty()))
    }
    // 1_800_000 ms is 30 minutes; a QQ daily fetched at 10:00 is fresh until 10:30 regardless of
    // the day.
    val todayFresh = cache != null && when {
        cache.kind == "qq_daily" -> tsNow - cache.fetchedAt < 1_800_000L   // every 30 min
        else -> cache.day == today
    }
    // A logged-in user holding a non-QQ mix from today still re-tries the feed after 30 minutes,
    // so the QQ daily can replace it.
    if (cache != null && todayFresh &&
        (cache.kind == "qq_daily" || !auth.loggedIn ||
            tsNow - cache.fetchedAt < 1_800_000L) // logged-in: re-fetch every 30 min
    ) return@withContext DailyResult(cache.title, cache.songs, cache.kind)

    // QQ daily-30 feed (logged-in).
    if (auth.loggedIn) {
        // Cancellation is rethrown so the coroutine stops; any other failure becomes null and
        // falls through to the cached QQ daily.
        val feed = try {
            daily30FromFeed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        feed?.let { fm ->
            // Log when the feed has replaced the cached daily with a different set.
            if (cache?.kind == "qq_daily" &&
                cache.songs.map { it.identityKey } != fm.songs.map { it.identityKey }) {
                BeansLogger.log("QQ 每日30首已换成新的一份", LogLevel.INFO)
            }
            // The cache is replaced even when the songs are unchanged, which restarts the
            // 30-minute window from tsNow.
            Prefs.putString("beans.qq.daily.v1", Prefs.json.encodeToString(
                DailyCache(today, uin, fm.title, fm.kind, fm.songs, tsNow)))
            return@withContext fm
        }
        // Feed failed — fall back to the cached QQ daily.
        cache?.let { if (it.kind == "qq_daily") return@withContext DailyResult(it.title, it.songs, it.kind) }
    }

    // Today's cached mix of another kind.
    if (cache != null && cache.kind != "qq_daily" && cache.day == today)
        // Reached when logged out or when no fresh QQ daily exists; a mix from an earlier day is
        // skipped.
        return@withContext DailyResult(cache.title, cache.songs, cache.kind)

    // Similar-to-taste; if that fails, QQ's recommended songs as "charts".
    val result = (try {
        similarToTaste(limit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }) ?: DailyResult("QQ 推荐", recommendSongs(limit), "charts")
    // The charts fallback is not cached.
    if (result.kind != "charts") {
        Prefs.putString("beans.qq.daily.v1", Prefs.json.encodeToString(
            DailyCache(today, uin, result.title, result.kind, result.songs, tsNow)))
    }
    result
}
