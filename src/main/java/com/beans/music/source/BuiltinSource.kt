/*
 * Keeps one built-in script source. The script is read from a file in the app's files directory,
 * parsed with the third-party import parser, and held in a volatile field. activeSource hands it
 * out only when the enabled preference is on and the account is VIP. refreshIfNeeded runs on the
 * IO dispatcher and sends the local script's SHA-256 at most every 12 hours. A new script that
 * parses replaces the file through a temp file, and a 403 reply clears the file, the cache and the
 * last-check time.
 */
package com.beans.music.source

import com.beans.music.BeansApp
import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 内置音源「kelp9 整合音源」。
 *
 * 脚本缓存在 filesDir 下的 builtin-source.js。VIP 用户每 12 小时用本地脚本的 sha256
 * 向服务器检查更新，有新脚本则覆盖本地缓存。非 VIP 不可用，也不查更新。
 *
 * 与用户导入的第三方源使用同一套解析（[ThirdPartySourceImportParser]）。
 */
object BuiltinSource {
    const val ID = "KELP9-BUILTIN-SOURCE"
    const val NAME = "kelp9 整合音源"

    private const val ENABLED_KEY = "beans.builtinSource.enabled"
    private const val LAST_FETCH_KEY = "beans.builtinSource.lastFetch"

    /** 缓存位置 */
    private val cacheFile: File get() = File(BeansApp.context.filesDir, "builtin-source.js")

    /** 是否启用（默认开启） */
    var enabled: Boolean
        get() = Prefs.bool(ENABLED_KEY, true)
        set(v) = Prefs.putBool(ENABLED_KEY, v)

    /**
     * Volatile so that a source set by refreshIfNeeded on an IO thread is seen by callers on other
     * threads; null means not loaded yet or cleared.
     */
    @Volatile
    private var cached: ThirdPartySource? = null

    /**
     * 当前生效的内置源：要求启用且当前为 VIP。
     */
    fun activeSource(): ThirdPartySource? =
        if (enabled && AccountManager.isVip()) source() else null

    /** 取脚本（无则返回 null；成功解析后缓存） */
    fun source(): ThirdPartySource? {
        cached?.let { return it }
        // An unreadable file and a script that fails to parse both return null without caching, so
        // the next call tries again.
        val src = runCatching { if (cacheFile.exists()) cacheFile.readText() else null }.getOrNull()
        if (src != null) {
            val parsed = build(src) ?: return null
            cached = parsed
            return parsed
        }
        return null
    }

    /** 当前内置脚本版本（来自 @version）。 */
    fun version(): String? {
        val script = source()?.script ?: return null
        // Takes the first run of non-whitespace after "@version", e.g. "@version 1.2.0 beta" gives
        // "1.2.0".
        val m = Regex("""@version\s+(\S+)""").find(script)
        return m?.groupValues?.get(1)
    }

    /**
     * Keeps only the first parsed source and turns parser exceptions into null; the copy forces
     * the fixed ID and name and sets enabled.
     */
    private fun build(text: String): ThirdPartySource? =
        runCatching {
            com.beans.music.source.ThirdPartySourceImportParser
                .parse(text, NAME)
                .firstOrNull()
        }.getOrNull()
            ?.copy(id = ID, name = NAME, enabled = true)

    fun clear() {
        cached = null
        runCatching { cacheFile.delete() }
        Prefs.remove(LAST_FETCH_KEY)
    }

    /**
     * 向服务器检查内置脚本更新（携带本地脚本的 sha256）。
     * - 非 VIP：删除本地缓存，不查更新；
     * - VIP：已有缓存且距上次检查不足 12 小时则跳过；有新脚本则解析通过后覆盖本地缓存。
     * 服务器返回 403 时删除内置音源并刷新会员状态，其他失败继续使用本机副本。
     * @param force 忽略间隔强制检查。
     */
    suspend fun refreshIfNeeded(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        if (!AccountManager.isVip()) {
            if (cacheFile.exists()) clear()
            return@withContext
        }
        source() // 预先加载并缓存本地脚本
        val last = Prefs.string(LAST_FETCH_KEY)?.toLongOrNull() ?: 0L
        // 12 hours is 43,200,000 ms; a missing or non-numeric stored time counts as 0, and a
        // missing file also forces a check.
        if (!force && cacheFile.exists() && System.currentTimeMillis() - last < 12 * 60 * 60 * 1000L) return@withContext
        runCatching {
            val curSha = runCatching { sha256(cacheFile.readText()) }.getOrElse { "" }
            val (_, script) = AccountManager.builtinSource(curSha) ?: run {
                // 没有新脚本：只记录检查时间
                Prefs.putString(LAST_FETCH_KEY, System.currentTimeMillis().toString())
                return@runCatching
            }
            // Parsing happens before any write, so a bad script never replaces the working copy.
            val parsed = build(script) ?: throw Exception("脚本解析失败")
            val tmp = File("${cacheFile.path}.tmp")
            tmp.writeText(script)
            // If the rename fails, the old file is deleted and the rename is tried once more.
            if (!tmp.renameTo(cacheFile)) { cacheFile.delete(); tmp.renameTo(cacheFile) }
            cached = parsed
            BeansLogger.log("内置音源已更新到 ${version() ?: "最新"}", LogLevel.INFO)
            Prefs.putString(LAST_FETCH_KEY, System.currentTimeMillis().toString())
        }.onFailure { e ->
            if (AccountManager.handleAuthFailure(e)) return@onFailure
            val av = (e as? AccountManager.AccountException)?.status ?: 0
            if (av == 403) {
                // 服务器确认不是会员 → 删除本机的内置音源并刷新会员状态
                clear(); BeansLogger.log("服务器确认不是会员，已删除本机的内置音源", LogLevel.WARN)
                AccountManager.refreshVip()
            } else BeansLogger.log("内置音源更新失败（继续用本机副本）：${e.message}", LogLevel.WARN)
        }
    }

    private fun sha256(text: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
