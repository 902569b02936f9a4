/*
 * Runs one sync connection attempt. It checks the server's /hello reply and /id prefix,
 * authenticates by code or by stored key, then publishes hostInfo and keyInfo and opens the
 * socket. The id is compared with connectId at each exit, so results from a superseded attempt are
 * dropped. Failures set _status; network-type failures schedule a backoff retry.
 */
package com.beans.music.sync

import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.sync.LxSyncClient.ENABLED_KEY
import com.beans.music.sync.LxSyncClient.HELLO
import com.beans.music.sync.LxSyncClient.ID_PREFIX
import com.beans.music.sync.LxSyncClient.SyncException
import com.beans.music.sync.LxSyncClient.SyncStatus
import com.beans.music.sync.LxSyncClient._needCode
import com.beans.music.sync.LxSyncClient._status
import com.beans.music.sync.LxSyncClient.codeAuth
import com.beans.music.sync.LxSyncClient.connect
import com.beans.music.sync.LxSyncClient.connectId
import com.beans.music.sync.LxSyncClient.enabled
import com.beans.music.sync.LxSyncClient.hostInfo
import com.beans.music.sync.LxSyncClient.httpGet
import com.beans.music.sync.LxSyncClient.keyAuth
import com.beans.music.sync.LxSyncClient.lock
import com.beans.music.sync.LxSyncClient.netFailures
import com.beans.music.sync.LxSyncClient.netRetryJob
import com.beans.music.sync.LxSyncClient.openSocket
import com.beans.music.sync.LxSyncClient.parseHost
import com.beans.music.sync.LxSyncClient.scope
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 一次连接尝试。三种鉴权：
 *  - 有 code：走 codeAuth；
 *  - 本地 key 可用：走 keyAuth；
 *  - keyAuth 被拒（askCode）且已登录：自动用 token 走 codeAuth。
 */
internal suspend fun connectAttempt(host: String, code: String?, id: Int) {
    try {
        val info = parseHost(host)
        // 先确认是同步服务端且协议版本匹配
        val (_, helloData) = httpGet("${info.httpBase}/hello")
        if (helloData != HELLO) throw SyncException("连接同步服务失败（服务端版本不匹配或地址错误）")
        val (_, idRaw) = httpGet("${info.httpBase}/id")
        if (!idRaw.startsWith(ID_PREFIX)) throw SyncException("获取服务端 ID 失败")
        val serverId = idRaw.removePrefix(ID_PREFIX)
        // A non-empty code always wins; a null or empty code goes to keyAuth, whose askCode
        // rejection is retried once with the login token.
        val keyInfo = when {
            !code.isNullOrEmpty() -> codeAuth(info, serverId, code)
            else -> try {
                keyAuth(info, serverId)
            } catch (e: SyncException) {
                // keyAuth 被拒且有 token 时，用 token 当同步码重试
                val token = AccountManager.account.value?.token
                if (e.askCode && !token.isNullOrEmpty()) codeAuth(info, serverId, token)
                else throw e
            }
        }
        // The connectId check and both writes share the lock, so a stale attempt never stores a
        // host paired with another attempt's key.
        synchronized(lock) {
            // 期间已有新的连接尝试则放弃
            if (id != connectId) return
            hostInfo = info
            LxSyncClient.keyInfo = keyInfo
        }
        openSocket(id)
    } catch (e: SyncException) {
        if (id != connectId) return
        BeansLogger.log("歌单同步连接失败：${e.message}", LogLevel.WARN)
        // A logged-in user being asked for a code turns sync off persistently via ENABLED_KEY, not
        // just for this attempt.
        if (e.askCode && AccountManager.account.value != null) {
            // 已登录仍被要求同步码：视为登录失效，关闭同步
            Prefs.putBool(ENABLED_KEY, false)
            _status.value = SyncStatus(false, "登录已失效，请重新登录")
        } else {
            _status.value = SyncStatus(false, e.message ?: "连接失败")
        }
        if (e.askCode) _needCode.value = true
    } catch (e: Exception) {
        if (id != connectId) return
        BeansLogger.log("歌单同步连接失败：${e.message}", LogLevel.WARN)
        // 其他失败（如网络）：已启用且已登录时按失败次数退避重试
        if (enabled && AccountManager.account.value != null) {
            // The shift is capped at 4, so delays run 3000, 6000, 12000, 24000 ms, then 48000 is
            // cut to 30000 for every later failure.
            val delayMs = (3000L shl min(netFailures, 4)).coerceAtMost(30_000L)
            netFailures++
            _status.value = SyncStatus(false, "等待网络…（${delayMs / 1000} 秒后重试）")
            // Only one retry stays pending; an older scheduled retry is cancelled first.
            netRetryJob?.cancel()
            netRetryJob = scope.launch {
                delay(delayMs)
                // connectId and enabled are checked again after the delay, since either may change
                // while waiting. Passing null sends the retry down the key path.
                if (id == connectId && enabled) connect(LxSyncClient.host, null)
            }
            return
        }
        // Reached when sync is disabled or nobody is logged in, so no retry is scheduled.
        _status.value = SyncStatus(false, "连接同步服务失败：${e.message ?: e.javaClass.simpleName}")
    }
}
