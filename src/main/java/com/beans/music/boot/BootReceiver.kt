/*
 * Runs only on boot completion, and only when the autostart preference is true. It keeps the
 * broadcast alive with goAsync and waits START_DELAY_MS on the main looper. It then tries to open
 * MainActivity flagged with EXTRA_FROM_BOOT, and binds a MediaController to PlaybackService to
 * resume the persisted track. When that activity starts, moveToBackIfBootStart reads the same
 * extra plus BACKGROUND_KEY to send its task to the back.
 */
package com.beans.music.boot

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.player.PlaybackService
import com.beans.music.player.PlayerController
import com.beans.music.ui.MainActivity

/**
 * 开机自启（仅在设置里打开「开机自动启动」时）：
 * 1) 拉起 MainActivity（带 fromBoot 标记）；
 * 2) 连上播放会话，按持久化设置在后台续播上次的歌。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. The preference defaults to false, so nothing happens until
        // it has been explicitly stored as true.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED || !Prefs.bool(AUTOSTART_KEY, false)) return
        // The pending result keeps the receiver alive past onReceive returning, until
        // result.finish() in the delayed block.
        val result = goAsync()
        // 稍等片刻再拉界面和续播
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // This check only logs a warning; the launch below is still attempted whatever it
                // returns.
                if (!canStartFromBackground(context)) {
                    BeansLogger.log("开机自启：未授予「显示在其他应用上层」权限，系统可能不让打开界面，先在后台续播", LogLevel.WARN)
                }
                // FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
                // Activity.
                context.startActivity(
                    Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_FROM_BOOT, true)
                )
            } catch (e: Exception) {
                BeansLogger.log("开机自启打开界面失败：${e.message}", LogLevel.ERROR)
            }
            // Sits outside the try, so playback resumption runs even when opening the activity
            // threw.
            resumeInBackground(context)
            // resumeInBackground only starts an asynchronous connect, so the broadcast is finished
            // before the controller is connected.
            result.finish()
        }, START_DELAY_MS)
    }

    /**
     * 连上播放会话后续播上次的歌。
     */
    private fun resumeInBackground(context: Context) {
        val app = context.applicationContext
        // The token targets PlaybackService.serviceClass through the application context, not the
        // short-lived receiver context.
        val token = SessionToken(app, ComponentName(app, PlaybackService.serviceClass))
        val future = MediaController.Builder(app, token).buildAsync()
        future.addListener({
            // The listener runs once the future has completed, so get() returns at once; a failed
            // connection is caught here and logged below.
            runCatching { future.get() }
                .onSuccess { controller ->
                    BeansLogger.log("开机自启：后台续播上次的歌", LogLevel.INFO)
                    // The controller instance is not passed in; it is held connected for 60 000 ms
                    // and then released on the main looper.
                    PlayerController.resumePersistedPlaybackIfEnabled()
                    // 一分钟后释放控制器
                    Handler(Looper.getMainLooper()).postDelayed(
                        { controller.release() },
                        60_000,
                    )
                }
                .onFailure { BeansLogger.log("开机后台续播失败：${it.message}", LogLevel.ERROR) }
        }, ContextCompat.getMainExecutor(app))
    }

    companion object {
        const val EXTRA_FROM_BOOT = "fromBoot"

        const val AUTOSTART_KEY = "beans.car.autostart"

        const val BACKGROUND_KEY = "beans.car.autostartBackground"

        private const val START_DELAY_MS = 3000L

        /**
         * Below Android Q (API 29) this returns true without checking; from Q on it equals the
         * overlay permission state.
         */
        fun canStartFromBackground(context: Context): Boolean {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context)
        }

        /**
         * 界面启动时调用：开机自启拉起的界面，若设置了「自动启动后退到后台」就退到后台，播放继续。
         */
        fun moveToBackIfBootStart(activity: Activity) {
            // Both conditions are needed: a normal launch lacks the extra and is never moved.
            // moveTaskToBack(true) moves the task even when this activity is not its root.
            if (activity.intent.getBooleanExtra(EXTRA_FROM_BOOT, false) && Prefs.bool(BACKGROUND_KEY, false)) {
                activity.moveTaskToBack(true)
            }
        }

    }
}
