/*
 * Exposes a chunked text-to-speech session to media3 as a player with a single item, so media
 * controls can drive it. Controller commands arrive through SimpleBasePlayer's handle methods and
 * go either to the session (resume, pause, stop, volume) or to the previous and next text-unit
 * callbacks. In the other direction, a coroutine combines the session's playback-state and
 * play-when-ready flows and calls invalidateState on each emission. That makes media3 rebuild the
 * player state from getState. The coroutine runs in the supplied scope, so it keeps collecting
 * until that scope is cancelled.
 */
package com.solviria.app.reader.tts.chunk

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.log.ReaderLogger
import app.playback.state.PlaybackState

/**
 * Built on the main looper, so media3 runs the handle methods and getState on the main thread.
 */
internal class ChunkMedia3PlayerAdapter(
    context: Context,
    private val session: ChunkTtsSession,
    coroutineScope: CoroutineScope,
    title: String?,
    private val onPreviousTextUnit: () -> Boolean,
    private val onNextTextUnit: () -> Boolean,
) : SimpleBasePlayer(context.mainLooper) {

    // The media session shows one item: the book read aloud.
    private val mediaItem: MediaItem = MediaItem.Builder()
        .setMediaId("readin_chunk_tts")
        .setMediaMetadata(MediaMetadata.Builder().setTitle(titleOrDefault(title)).build())
        .build()
    /**
     * Holds the last multiplier given to handleSetVolume and starts at full volume; getState
     * reports it back, so media3 sees the value it set.
     */
    private var volume = 1f

    /**
     * Seeded from the flows' current values at construction and overwritten by the collector in
     * init; getState reads the flows directly rather than these copies.
     */
    private var playerState: PlaybackState = session.playbackStateFlow.value
    private var playWhenReady: Boolean = session.playWhenReadyFlow.value

    init {
        // Forwards every session state change to the player, with the previously seen values.
        combine(
            session.playbackStateFlow,
            session.playWhenReadyFlow,
            ::Pair,
        )
            .onEach { (newPlayerState, newPlayWhenReady) ->
                playerState = newPlayerState
                playWhenReady = newPlayWhenReady
                // Signals SimpleBasePlayer that state may have changed, so it calls getState again
                // and notifies listeners of any difference.
                invalidateState()
            }
            .launchIn(coroutineScope)
    }

    // What the session plays now, as media3 sees it.
    override fun getState(): State = State.Builder()
        .setAvailableCommands(commands)
        .setPlaylist(listOf(MediaItemData.Builder(mediaItem.mediaId).setMediaItem(mediaItem).build()))
        .setPlaybackState(session.playbackStateFlow.value.playerCode)
        .setIsLoading(session.playbackStateFlow.value == PlaybackState.Loading)
        .setPlayWhenReady(session.playWhenReadyFlow.value, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        .setVolume(volume)
        .build()

    /**
     * Keeps the multiplier for getState and passes it to the session. The returned future is
     * already complete, so media3 treats the command as finished at once.
     */
    override fun handleSetVolume(volumeMultiplier: Float): ListenableFuture<*> {
        volume = volumeMultiplier
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onAudioFocusVolumeMultiplierChanged=$volumeMultiplier, state=$state, currentPlayWhenReady=$currentPlayWhenReady")
        session.setAudioFocusVolumeMultiplier(volumeMultiplier)
        return Futures.immediateVoidFuture()
    }

    /**
     * Preparing needs no work here: it only logs, and the state stays whatever the session
     * reports.
     */
    override fun handlePrepare(): ListenableFuture<*> {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onPrepare, state=$state, playWhenReady=$currentPlayWhenReady")
        return Futures.immediateVoidFuture()
    }

    /**
     * Play maps to session.resume and pause to session.pause. The new play-when-ready value
     * reaches media3 only through the session's flow, which getState reads.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSetPlayWhenReady=$playWhenReady, state=$state, currentPlayWhenReady=$currentPlayWhenReady")
        if (playWhenReady) {
            session.resume()
        } else {
            session.pause()
        }
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onStop, state=$state, playWhenReady=$currentPlayWhenReady")
        session.stop()
        return Futures.immediateVoidFuture()
    }

    /**
     * Release stops the session just as stop does; the flow collector started in init keeps
     * running until its scope ends.
     */
    override fun handleRelease(): ListenableFuture<*> {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onRelease, state=$state, playWhenReady=$currentPlayWhenReady")
        session.stop()
        return Futures.immediateVoidFuture()
    }

    // Next/previous item and forward/back all move by one text unit.
    override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
        // Any seek command not listed falls through with no action, for example a seek to a
        // position. Such commands are not among the advertised commands either.
        when (seekCommand) {
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_NEXT -> seekToNextUnit()
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS -> seekToPreviousUnit()
            Player.COMMAND_SEEK_FORWARD -> seekForwardUnit()
            Player.COMMAND_SEEK_BACK -> seekBackUnit()
        }
        return Futures.immediateVoidFuture()
    }

    private fun seekToNextUnit() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekToNextMediaItem, state=$state, playWhenReady=$currentPlayWhenReady")
        onNextTextUnit()
    }

    private fun seekToPreviousUnit() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekToPreviousMediaItem, state=$state, playWhenReady=$currentPlayWhenReady")
        onPreviousTextUnit()
    }

    private fun seekForwardUnit() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekForward, state=$state, playWhenReady=$currentPlayWhenReady")
        onNextTextUnit()
    }

    private fun seekBackUnit() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekBack, state=$state, playWhenReady=$currentPlayWhenReady")
        onPreviousTextUnit()
    }

    private companion object {
        /**
         * Advertised to controllers, so only these calls are offered: no seeking to a position and
         * no playlist editing.
         */
        val commands: Player.Commands =
            Player.Commands.Builder()
                .addAll(
                    Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE, Player.COMMAND_STOP, Player.COMMAND_RELEASE,
                    Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                    Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_BACK,
                    Player.COMMAND_SET_VOLUME, Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_METADATA,
                )
                .build()

        // Media3 player state: 2 = buffering, 3 = ready, 4 = ended.
        val PlaybackState.playerCode: Int
            get() =
                when (this) {
                    PlaybackState.Loading -> 2

                    // Paused also maps to ready; media3 distinguishes play from pause by
                    // playWhenReady, not by this code.
                    PlaybackState.Playing,
                    PlaybackState.Paused,
                    -> 3

                    // Both map to ended (4) rather than idle (1).
                    PlaybackState.Completed,
                    PlaybackState.Stopped,
                    -> 4
                }

        /**
         * A null or blank title, such as "  ", falls back to the default label.
         */
        private fun titleOrDefault(title: String?): String =
            title?.takeIf(String::isNotBlank) ?: "Storyline TTS"
    }
}
