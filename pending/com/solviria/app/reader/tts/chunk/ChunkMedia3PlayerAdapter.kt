package com.solviria.app.reader.tts.chunk

import android.content.Context
import androidx.media3.common.e0_2
import androidx.media3.common.j0_2
import androidx.media3.common.y_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.log.ReaderLogger
import org.readium.navigator.media.common.h_2
import app.playback.state.PlaybackState

internal class ChunkMedia3PlayerAdapter(
    context: Context,
    private val session: ChunkTtsSession,
    coroutineScope: CoroutineScope,
    title: String?,
    private val onPreviousTextUnit: () -> Boolean,
    private val onNextTextUnit: () -> Boolean,
) : h_2(
    context,
    listOf(
        y_2.c_2()
            .d("readin_chunk_tts")
            .e(e0_2.b_2().q0(titleOrDefault(title)).J())
            .a(),
    ),
    e0_2.b_2().q0(titleOrDefault(title)).J(),
    overrideAvailableCommands = commands,
) {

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
                u1(
                    playerState.playerCode,
                    playWhenReady,
                    null,
                    newPlayerState.playerCode,
                    newPlayWhenReady,
                    null,
                )
                playerState = newPlayerState
                playWhenReady = newPlayWhenReady
            }
            .launchIn(coroutineScope)
    }

    override fun m1(): Int =
        session.playbackStateFlow.value.playerCode

    override fun i1(): Boolean =
        session.playbackStateFlow.value == PlaybackState.Loading

    override fun k1(): Boolean = session.playWhenReadyFlow.value

    override fun C1(volumeMultiplier: Float) {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onAudioFocusVolumeMultiplierChanged=$volumeMultiplier, state=$state, currentPlayWhenReady=$currentPlayWhenReady")
        session.setAudioFocusVolumeMultiplier(volumeMultiplier)
    }

    override fun D1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onPrepare, state=$state, playWhenReady=$currentPlayWhenReady")
        val state0 = session.playbackStateFlow.value
        u1(
            state0.playerCode,
            session.playWhenReadyFlow.value,
            null,
            state0.playerCode,
            session.playWhenReadyFlow.value,
            null,
        )
    }

    override fun L1(playWhenReady: Boolean) {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSetPlayWhenReady=$playWhenReady, state=$state, currentPlayWhenReady=$currentPlayWhenReady")
        if (playWhenReady) {
            session.resume()
        } else {
            session.pause()
        }
    }

    override fun N1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onStop, state=$state, playWhenReady=$currentPlayWhenReady")
        session.stop()
    }

    override fun E1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onRelease, state=$state, playWhenReady=$currentPlayWhenReady")
        session.stop()
    }

    override fun I1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekToNextMediaItem, state=$state, playWhenReady=$currentPlayWhenReady")
        onNextTextUnit()
    }

    override fun J1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekToPreviousMediaItem, state=$state, playWhenReady=$currentPlayWhenReady")
        onPreviousTextUnit()
    }

    override fun G1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekForward, state=$state, playWhenReady=$currentPlayWhenReady")
        onNextTextUnit()
    }

    override fun F1() {
        val state = session.playbackStateFlow.value
        val currentPlayWhenReady = session.playWhenReadyFlow.value
        ReaderLogger.debug("ChunkMedia3PlayerAdapter", "media control onSeekBack, state=$state, playWhenReady=$currentPlayWhenReady")
        onPreviousTextUnit()
    }

    private companion object {
        val commands: j0_2.b_2 =
            j0_2.b_2.a_2()
                .b(h_2.r.a())
                .f()

        // Media3 player state: 2 = buffering, 3 = ready, 4 = ended.
        val PlaybackState.playerCode: Int
            get() =
                when (this) {
                    PlaybackState.Loading -> 2

                    PlaybackState.Playing,
                    PlaybackState.Paused,
                    -> 3

                    PlaybackState.Completed,
                    PlaybackState.Stopped,
                    -> 4
                }

        private fun titleOrDefault(title: String?): String =
            title?.takeIf(String::isNotBlank) ?: "Storyline TTS"
    }
}
