package com.beans.music.player

import android.media.AudioManager
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import com.beans.music.BeansApp
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detects playback interruptions caused by phone calls (via the system audio mode)
 * and rebuilds the player's audio output once the call is over.
 */
object CallRecovery {
    /**
     * Both jobs are touched only from the main dispatcher, so the shared flags need no locking.
     */
    private var watchJob: Job? = null
    private var recoverJob: Job? = null
    private val audioManager: AudioManager? by lazy { BeansApp.context.getSystemService(AudioManager::class.java) }

    /** Scope lives for the whole app */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** System audio mode is anything other than MODE_NORMAL (ringtone, in call, communication, ...) */
    fun isInCall(): Boolean = isCallMode(audioManager?.mode ?: AudioManager.MODE_NORMAL)

    /** Whether the current interruption has been detected as a call. */
    private var callSeen = false

    /** Playback was interrupted: stop warm-up, cancel a pending recovery and look for a call. */
    fun onInterrupted() {
        // Stop warm-up on any interruption; the call path restarts it via onResumed.
        AudioWarmup.stopNow()
        recoverJob?.cancel()
        if (isInCall() && !callSeen) {
            callSeen = true
            BeansLogger.log("播放被来电打断（系统进入通话状态）", LogLevel.INFO)
        }
        // No call yet: keep polling the audio mode in case a call starts later
        if (!callSeen && (watchJob?.isActive != true)) {
            watchJob = scope.launch {
                // 14,400 polls at 500 ms each give the two-hour cap; the watcher then stops
                // silently.
                repeat(14_400) {  // ≈2 hours cap
                    delay(500)
                    if (isInCall()) {
                        callSeen = true
                        BeansLogger.log("播放被来电打断（系统进入通话状态）", LogLevel.INFO)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * Playback resumed after an interruption. Without a call only warm-up is restarted;
     * after a call the player is muted until the system leaves call mode and a new audio session is set.
     */
    fun onResumed(player: ExoPlayer) {
        watchJob?.cancel()
        watchJob = null
        // Checking isInCall as well catches a call that began after the last poll.
        if (!callSeen && !isInCall()) {
            // Restart warm-up unless a recovery is still running.
            if (recoverJob?.isActive != true) AudioWarmup.keepAwake()
            return   // not a call path
        }
        // Reset before launching so the next interruption starts detection afresh.
        callSeen = false
        recoverJob?.cancel()
        recoverJob = scope.launch {
            // Only mute (do not pause) until the audio output is rebuilt.
            val target = player.volume.takeIf { it > 0f } ?: 1f
            player.volume = 0f

            // Captured before waiting; the extra 400 ms pause applies only if call mode was seen
            // here.
            val waitingForCall = isInCall()
            if (waitingForCall) {
                BeansLogger.log("电话还没完全挂断，等系统切回音乐声道再出声", LogLevel.INFO)
            }
            val cleared: Boolean
            try {
                // Wait up to 30s for the system to leave call mode; volume is restored either way,
                // also when a new interruption cancels the recovery.
                cleared = withTimeoutOrNull(WAIT_NORMAL_MS) {
                    // Polls every 200 ms, so up to 150 checks before the timeout returns null.
                    while (isInCall()) delay(200)
                } != null

                if (waitingForCall) delay(400)   // give the system a moment after leaving call mode
                // New audio session so the output is set up again.
                player.audioSessionId = Util.generateAudioSessionIdV21(BeansApp.context)
                delay(150)
            } finally {
                player.volume = target
            }

            // Restart warm-up if playback is meant to continue.
            if (player.playWhenReady) AudioWarmup.keepAwake()

            BeansLogger.log(
                if (cleared) "通话结束：已重新建立音乐声道，继续播放" else "等了 30 秒系统还在通话状态，先恢复声音",
                LogLevel.INFO
            )
        }
    }

    private const val WAIT_NORMAL_MS = 30_000L

    /**
     * Relies on every call-related mode having a value above MODE_NORMAL; invalid or current modes
     * below it count as no call.
     */
    fun isCallMode(mode: Int): Boolean = mode > AudioManager.MODE_NORMAL
}
