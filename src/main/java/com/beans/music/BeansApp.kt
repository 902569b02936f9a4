/*
 * Starts the app's services when the process launches and connects them through callbacks and flow
 * collectors on one main-thread scope. Each time the network comes online, sync is notified and
 * account, login, built-in source and update checks run in turn. Login and VIP changes reset the
 * API region flag or the built-in source.
 */
package com.beans.music

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.beans.music.account.AccountManager
import com.beans.music.api.QQMusicApi
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.NetworkMonitor
import com.beans.music.core.Prefs
import com.beans.music.player.AutoCache
import com.beans.music.player.LyricMetadata
import com.beans.music.player.Preloader
import com.beans.music.source.BuiltinSource
import com.beans.music.sync.LxSyncClient
import com.beans.music.ui.BrandSettings
import com.beans.music.update.AppUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

class BeansApp : Application(), ImageLoaderFactory {

    /**
     * SupervisorJob keeps a failure in one launched collector from cancelling the sibling
     * collectors.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Stored before any service starts, so code that reads BeansApp.context during startup
        // does not hit an uninitialized lateinit.
        instance = this
        Prefs.init(this)
        BrandSettings.applyDefaultIfNeeded()
        // 歌单同步：按设置连接（未登录账号时顺带关掉同步开关）
        LxSyncClient.start()
        // 网络监测：每次上线时
        //     · 复核账号 VIP + cookie 续期
        //     · 刷新内置音源
        //     · 检查新版
        NetworkMonitor.start(this)
        NetworkMonitor.onOnline {
            LxSyncClient.onNetworkAvailable()
            appScope.launch {
                AccountManager.refreshVip()
                QQMusicAuth.keepAlive()
                BuiltinSource.refreshIfNeeded()
                AppUpdater.autoCheck()
            }
        }

        // 登录态变化 → 重置 API 层「已封锁地区」标记
        appScope.launch {
            QQMusicAuth.loginDidUpdate.collect {
                QQMusicApi.resetRegionBlock()
            }
        }

        // 账号或 VIP 状态变化：VIP 时强制刷新内置源，否则清除
        appScope.launch {
            // isVip() is read only when account emits. distinctUntilChanged passes only real
            // changes, and drop(1) skips the startup value. So going from (null, false) to ("a",
            // true) forces a refresh, while losing VIP clears the source.
            AccountManager.account
                .map { acc -> acc?.username to AccountManager.isVip() }
                .distinctUntilChanged()
                .drop(1)  // 跳过初始值
                .collect { (_, vip) ->
                    if (vip) BuiltinSource.refreshIfNeeded(true)
                    else     BuiltinSource.clear()
                }
        }

        LyricMetadata.start()
        AutoCache.start()
        Preloader.start()
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .crossfade(350)
            .build()

    companion object {
        lateinit var instance: BeansApp
            private set
        // Throws if read before onCreate has assigned instance.
        val context: Context get() = instance.applicationContext
    }
}
