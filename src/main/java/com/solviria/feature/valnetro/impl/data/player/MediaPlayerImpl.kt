/*
 * Wraps an Android MediaPlayer so callers see playback as two StateFlows. State moves from Idle
 * through Preparing to Paused, Playing, Completed or Error, and position holds the clip length
 * once prepared, otherwise 0. prepare() must come first and discards any earlier player. A play()
 * issued while preparing is remembered and run from the prepared callback. While playing, a
 * coroutine publishes the current position every 30 ms, and any exception or player error goes
 * through fail(), which publishes Error and drops the player.
 */
package com.solviria.feature.valnetro.impl.data.player

import android.media.MediaPlayer
import app.log.ReaderLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Android-specific implementation of [AudioPlayer] based on [MediaPlayer].
 */
class MediaPlayerImpl : AudioPlayer {

    companion object {
        private const val TAG = "MediaPlayerImpl"
        /**
         * Each tick emits a new Playing value, so about 33 updates a second.
         */
        private const val POSITION_UPDATE_MS = 30L
    }

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var player: MediaPlayer? = null
    private var timerJob: Job? = null

    /**
     * Set only by the prepared callback; play and seekTo act only while it is true.
     */
    private var prepared = false
    /**
     * A play() request made during Preparing, consumed once by onPrepared.
     */
    private var playWhenReady = false

    private val mutableState = MutableStateFlow<PlayerState>(PlayerState.Idle)
    override val state: StateFlow<PlayerState> = mutableState

    private val mutablePosition = MutableStateFlow(0f)
    override val position: StateFlow<Float> = mutablePosition

    override fun prepare(filePath: String) {
        prepare(File(filePath))
    }

    override fun prepare(file: File) {
        ReaderLogger.debug(
            TAG,
            "prepare: file=${file.absolutePath}, exists=${file.exists()}, length=${file.length()}",
        )
        try {
            // Drops any previous player and timer first, so at most one MediaPlayer is held.
            release()

            prepared = false
            playWhenReady = false
            mutablePosition.value = 0f

            // Listeners are attached before prepareAsync so an early prepared or error callback is
            // not lost. The player is stored as soon as it is created, so fail() releases it if any
            // setup step throws.
            MediaPlayer().also { player = it }.apply {
                setDataSource(file.absolutePath)
                setOnPreparedListener { mediaPlayer -> onPrepared(mediaPlayer) }
                setOnCompletionListener { mediaPlayer -> onCompletion(mediaPlayer) }
                setOnErrorListener { mediaPlayer, what, extra -> onError(mediaPlayer, what, extra) }
                prepareAsync()
            }
            // Skipped if a setup step threw; fail() publishes Error instead.
            mutableState.value = PlayerState.Preparing
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "prepare failed: file=${file.absolutePath}", e)
            fail("prepare failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    override fun play() {
        ReaderLogger.debug(TAG, "play")
        // Without a player (never prepared, or dropped by fail or release) play does nothing.
        if (player == null) return
        if (prepared) {
            startPlayback()
        } else if (mutableState.value is PlayerState.Preparing) {
            playWhenReady = true
        } else {
            ReaderLogger.warn(TAG, "play ignored, not prepared")
        }
    }

    @Synchronized
    override fun pause() {
        ReaderLogger.debug(TAG, "pause")
        try {
            // Only a player that is actually playing is paused, so pause while stopped, preparing
            // or completed changes nothing.
            player?.takeIf { it.isPlaying }?.let { mp ->
                mp.pause()
                mutableState.value = PlayerState.Paused(mp.currentPosition.toFloat())
                stopTimer()
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "pause failed", e)
            fail("pause failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    override fun seekTo(position: Float) {
        ReaderLogger.debug(TAG, "seekTo: $position")
        try {
            val mp = player
            if (mp != null && prepared) {
                // Position is in milliseconds and truncated, e.g. 1500.9f seeks to 1500.
                mp.seekTo(position.toInt())
                val isPlaying = mp.isPlaying
                // Reports the requested position at once; while playing, the next timer tick
                // replaces it with the player's own position.
                mutableState.value = if (isPlaying) PlayerState.Playing(position) else PlayerState.Paused(position)
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "seekTo failed: position=$position", e)
            fail("seek failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    override fun reset() {
        ReaderLogger.debug(TAG, "reset")
        stopTimer()
        try {
            player?.reset()
            prepared = false
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "reset failed", e)
            // The player is dropped entirely, so prepare() is needed before play works again;
            // state still becomes Idle.
            releasePlayer()
        }
        mutableState.value = PlayerState.Idle
        mutablePosition.value = 0f
    }

    override fun release() {
        ReaderLogger.debug(TAG, "release")
        stopTimer()
        releasePlayer()
        mutablePosition.value = 0f
    }

    private fun onPrepared(mp: MediaPlayer) {
        ReaderLogger.debug(TAG, "onPrepared")
        prepared = true
        // Holds the clip duration from MediaPlayer, e.g. 4200f for a 4.2 second clip.
        mutablePosition.value = mp.duration.toFloat()
        mutableState.value = PlayerState.Paused(0f)
        if (playWhenReady) {
            playWhenReady = false
            startPlayback()
        }
    }

    private fun onCompletion(mp: MediaPlayer) {
        ReaderLogger.debug(TAG, "onCompletion")
        mutableState.value = PlayerState.Completed
        stopTimer()
    }

    private fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        fail("MediaPlayer error what=$what extra=$extra")
        // Returning true marks the error handled, so the completion listener is not also called.
        return true
    }

    private fun startPlayback() {
        try {
            player?.start()
            startTimer()
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "start failed", e)
            fail("start failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    private fun fail(message: String) {
        ReaderLogger.error(TAG, message)
        stopTimer()
        playWhenReady = false
        prepared = false
        mutablePosition.value = 0f
        // Error is published before the player is released.
        mutableState.value = PlayerState.Error(message)
        releasePlayer()
    }

    private fun releasePlayer() {
        try {
            player?.release()
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "release failed", e)
        } finally {
            // Cleared in finally so a failing release still leaves no player behind.
            player = null
            prepared = false
        }
    }

    private fun startTimer() {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (isActive) {
                // Shares the monitor with pause and stopTimer, so a tick cannot publish Playing
                // after pause has written Paused.
                synchronized(this@MediaPlayerImpl) {
                    val mp = player
                    // isActive is checked again because the job may have been cancelled while
                    // waiting for the lock.
                    if (isActive && mp != null && mp.isPlaying) {
                        mutableState.value = PlayerState.Playing(mp.currentPosition.toFloat())
                    }
                }
                delay(POSITION_UPDATE_MS)
            }
        }
    }

    @Synchronized
    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }
}
