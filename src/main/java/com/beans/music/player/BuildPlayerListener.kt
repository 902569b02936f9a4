package com.beans.music.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.player.PlayerController._state
import com.beans.music.player.PlayerController.countPlayIfNeeded
import com.beans.music.player.PlayerController.currentSong
import com.beans.music.player.PlayerController.handlePlaybackFailure
import com.beans.music.player.PlayerController.onTrackEnded
import com.beans.music.player.PlayerController.persistState
import com.beans.music.player.PlayerController.scheduleStallCheck
import com.beans.music.player.PlayerController.stallJob
import kotlinx.coroutines.flow.update

/**
 * buildPlayer 里注册给 ExoPlayer 的播放状态监听：
 * - `onIsPlayingChanged`：真播起来时取消卡顿检测并计播放量，随后持久化状态
 * - `onPlaybackStateChanged`：缓冲观测
 * - `onPlayerError`：上报播放日志 + 走 `handlePlaybackFailure`
 * - `onPlayWhenReadyChanged`：播放状态 + 中断监听
 * - `onPlaybackSuppressionReasonChanged`：焦点被夺/让出
 *
 * ExoPlayer 监听回调拿不到 song 入参，所以取 currentSong 快照，空就 return。
 */
class BuildPlayerListener(private val player: ExoPlayer) : Player.Listener {

    /**
     * Runs on both transitions; state is persisted even when playback stops, so the saved snapshot
     * follows every play/pause change.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // 只有真正播起来才计播放
            stallJob?.cancel()
            // Reaching isPlaying proves data is flowing, so both buffering and stall flags are
            // cleared here, not only on STATE_READY.
            _state.update { it.copy(isBuffering = false, isStalled = false) }
            countPlayIfNeeded()
        }
        persistState()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_BUFFERING=开始缓冲并启动卡顿检测，STATE_READY=缓冲完成，STATE_ENDED=播完
        when (playbackState) {
            // Each buffering entry re-arms the stall check; only isPlaying or STATE_READY cancel
            // it.
            Player.STATE_BUFFERING -> {
                _state.update { it.copy(isBuffering = true) }
                scheduleStallCheck()
            }
            Player.STATE_READY -> {
                stallJob?.cancel()
                _state.update { it.copy(isBuffering = false) }
            }
            Player.STATE_ENDED -> {
                // Other states such as STATE_IDLE are ignored here.
                onTrackEnded()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // With no current song there is nothing to report or recover, so the error is dropped.
        val song = currentSong ?: return
        BeansLogger.log(
            "播放器错误：${song.name}｜${error.errorCodeName} ${error.message}",
            LogLevel.ERROR
        )
        handlePlaybackFailure(song, "播放器加载失败：${error.errorCodeName}")
    }

    /**
     * 同步 playWhenReady 到界面状态；恢复播放时通知 CallRecovery，
     * 暂停时释放预热，因失去音频焦点而暂停则记为中断。
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        _state.update { it.copy(playWhenReady = playWhenReady) }
        // Any resume notifies CallRecovery, whatever the reason code.
        if (playWhenReady) CallRecovery.onResumed(player)
        else {
            AudioWarmup.releaseSoon()
            // Only pauses caused by audio focus loss count as interruptions; user pauses just
            // release the warmup.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS) {
                CallRecovery.onInterrupted()
            }
        }
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        // 短暂失去音频焦点视为中断；其他情况下若仍要播放则视为恢复
        if (playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS) {
            CallRecovery.onInterrupted()
        } else if (player.playWhenReady) {
            CallRecovery.onResumed(player)
        }
    }
}
