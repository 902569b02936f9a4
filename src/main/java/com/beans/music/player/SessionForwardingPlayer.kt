/*
 * Wraps an ExoPlayer so that media-session skip, load and play requests go through
 * PlayerController and MediaBrowseTree instead of the wrapped player's own playlist. Next and
 * previous always call PlayerController, whatever the ExoPlayer holds. The setMediaItem(s)
 * overrides first hand the item's mediaId to MediaBrowseTree.play and reach the wrapped player
 * only when that returns false. prepare and play read PlayerController's state to decide whether
 * to forward the call or to load the queued song themselves.
 */
package com.beans.music.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class SessionForwardingPlayer(player: ExoPlayer) : ForwardingPlayer(player) {

    /**
     * Adds skip and play/pause on top of what the wrapped player reports, so controllers show them
     * even when ExoPlayer holds a single item.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands()
            .buildUpon()
            .addAll(
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                Player.COMMAND_PLAY_PAUSE,
            )
            .build()

    /**
     * Checks against the widened set above, so the added commands also report as available here.
     */
    override fun isCommandAvailable(command: Int): Boolean =
        availableCommands.contains(command)

    /**
     * Uses the controller's queue rather than ExoPlayer's playlist: a queue of two or more songs
     * counts as having a next item.
     */
    override fun hasNextMediaItem(): Boolean = PlayerController._state.value.queue.size > 1

    override fun hasPreviousMediaItem(): Boolean = PlayerController._state.value.queue.size > 1

    override fun seekToNext() {
        PlayerController.next()
    }

    override fun seekToNextMediaItem() {
        PlayerController.next()
    }

    override fun seekToPrevious() {
        PlayerController.previous()
    }

    override fun seekToPreviousMediaItem() {
        PlayerController.previous()
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) {
        // A negative startIndex is clamped to 0, and an out-of-range index yields null, so an
        // empty mediaId is offered.
        val item = mediaItems.getOrNull(startIndex.coerceAtLeast(0))
        if (!MediaBrowseTree.play(item?.mediaId.orEmpty())) {
            super.setMediaItems(mediaItems, startIndex, startPositionMs)
        }
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        val item = mediaItems.firstOrNull()
        if (!MediaBrowseTree.play(item?.mediaId.orEmpty())) {
            super.setMediaItems(mediaItems, resetPosition)
        }
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        if (!MediaBrowseTree.play(mediaItem.mediaId)) {
            super.setMediaItem(mediaItem)
        }
    }

    override fun prepare() {
        // Skips prepare when a song is queued but ExoPlayer has no item loaded, because play()
        // loads it instead.
        if (PlayerController.exoPlayer.currentMediaItem != null || PlayerController._state.value.currentSong == null) {
            super.prepare()
        }
    }

    override fun play() {
        // With nothing loaded, play loads the queued current song, passing pendingResume; with no
        // current song it does nothing.
        if (PlayerController.exoPlayer.currentMediaItem == null) {
            if (PlayerController._state.value.currentSong != null) {
                PlayerController.loadCurrent(PlayerController.pendingResume)
            }
        } else {
            super.play()
        }
    }
}
