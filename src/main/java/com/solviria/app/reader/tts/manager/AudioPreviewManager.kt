/*
 * Plays short audio previews from a URL through one ExoPlayer and reports whether it is playing
 * and how far it has got, both to a callback and to Reader.analytics. playPreview rebuilds the
 * player if it was released, swaps in the new media item and starts it. A listener on the player
 * then runs a 100 ms progress poller while audio plays and reports end, idle and errors. A volume
 * multiplier above 1 is split: player volume is capped at 1 and a LoudnessEnhancer on the audio
 * session supplies the extra gain. releasePlayer frees the player, the enhancer and the analytics
 * timer, and a later playPreview starts again from a fresh player.
 */
package com.solviria.app.reader.tts.manager

import android.content.Context
import android.media.audiofx.LoudnessEnhancer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.solviria.app.reader.Reader
import java.util.concurrent.CancellationException
import kotlin.math.log10
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class AudioPreviewManager(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val volumeMultiplier: Float = 2.0f,
    private val handleAudioFocusProvider: () -> Boolean = { true },
    private val onStateChange: (isPlaying: Boolean, progress: Float) -> Unit,
    private val onPlaybackError: ((String) -> Unit)? = null
) {
    // Built during construction, and replaced by playPreview whenever playerReleased is set.
    private var player: ExoPlayer = createNewPlayer()
    private var previewJob: Job? = null
    private var progressJob: Job? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    // Stops a second player.release() and tells playPreview to build a new player.
    private var playerReleased = false
    private var onPreviewEndListener: (() -> Unit)? = null
    // Non-null while an analytics timer is running, so repeated previews share a single timer
    // until releasePlayer clears it.
    private var progressTimerId: Int? = null

    // Runs on each audio session change; any earlier enhancer is released first, so at most one is
    // held.
    private fun applyLoudnessBoost(audioSessionId: Int) {
        val linearGain = volumeMultiplier.coerceAtLeast(0f)
        loudnessEnhancer?.release()
        loudnessEnhancer = null

        if (linearGain <= 1f || audioSessionId == 0) {
            return
        }

        // Linear gain converted to millibels.
        val gainMb = (log10(linearGain) * 2_000f).toInt().coerceAtLeast(0)
        // If the enhancer can't be created, the failure is only logged and playback goes on
        // without the boost.
        runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(gainMb)
                setEnabled(true)
            }
        }.onSuccess {
            loudnessEnhancer = it
        }.onFailure {
            ReaderLogger.error(TAG, "Failed to apply volume boost", it)
        }
    }

    private fun createNewPlayer(): ExoPlayer {
        // The audio-focus flag is read again each time a player is built.
        val handleAudioFocus = handleAudioFocusProvider.invoke()
        return ExoPlayer.Builder(context)
            .setAudioAttributes(AudioAttributes.DEFAULT, handleAudioFocus)
            .setHandleAudioBecomingNoisy(true)
            .build().apply {
                // Player volume can't go above 1, so the default 2.0 plays at 1.0 and the enhancer
                // adds the rest.
                setVolume(volumeMultiplier.coerceAtMost(1f))
                addListener(object : Player.Listener {
                    override fun onAudioSessionIdChanged(audioSessionId: Int) {
                        applyLoudnessBoost(audioSessionId)
                    }

                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                // A READY state while paused starts no poller.
                                if (playWhenReady) {
                                    progressJob?.cancel()
                                    // The old poller is cancelled first so that only one loop ever
                                    // reports progress.
                                    progressJob = coroutineScope.launch {
                                        while (isActive && isPlaying) {
                                            dispatchState(true, getPlaybackFraction(), extractMediaUrl(this@apply))
                                            delay(100)
                                        }
                                    }
                                }
                            }
                            Player.STATE_ENDED -> {
                                progressJob?.cancel()
                                dispatchState(false, 1f) // Report full progress once playback has ended.
                                // Called after the stopped state has been sent.
                                onPreviewEndListener?.invoke()
                            }
                            Player.STATE_IDLE -> {
                                dispatchState(false, 0f)
                            }
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (!isPlaying) {
                            progressJob?.cancel()
                            // A pause reports the position reached rather than resetting to 0.
                            dispatchState(false, getPlaybackFraction())
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        ReaderLogger.error(TAG, "Preview playback error", error)
                        progressJob?.cancel()
                        dispatchState(false, 0f)
                        onPlaybackError?.invoke(error.message ?: "preview playback failed")
                    }
                })
            }
    }

    fun setOnPreviewEndListener(listener: (() -> Unit)?) {
        onPreviewEndListener = listener
    }

    private fun extractMediaUrl(mediaPlayer: Player): String? {
        return mediaPlayer.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    // Duration 10000 ms at position 2500 gives 0.25; a duration that is zero or negative, as while
    // it is still unknown, gives 0.
    private fun getPlaybackFraction(): Float {
        val totalDuration = player.duration
        val position = player.currentPosition
        return if (totalDuration > 0L) {
            (position.toFloat() / totalDuration).coerceIn(0f, 1f)
        } else {
            0f
        }
    }

    private fun startProgressTimer() {
        if (progressTimerId != null) return
        // When the analytics timer fires, the preview is stopped.
        progressTimerId = Reader.analytics.startTimer {
            stopPlayback()
        }
    }

    fun playPreview(url: String) {
        startProgressTimer()
        if (playerReleased) {
            player = createNewPlayer()
            playerReleased = false
        }
        previewJob?.cancel()
        progressJob?.cancel()

        previewJob = coroutineScope.launch {
            try {
                player.apply {
                    // The player is stopped and cleared first so the previous preview can't keep
                    // playing under the new one.
                    stop()
                    setAudioAttributes(AudioAttributes.DEFAULT, handleAudioFocusProvider.invoke())
                    clearMediaItems()
                    setMediaItem(MediaItem.fromUri(url))
                    prepare()
                    setPlayWhenReady(true)
                }
                // Reports playing at 0 right away, before the player reaches READY.
                dispatchState(true, 0f, url)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a newer playPreview call can cancel this job without
                // being reported as an error.
                throw error
            } catch (error: Exception) {
                ReaderLogger.error(TAG, "Failed to play preview", error)
                onPlaybackError?.invoke(error.message ?: "preview playback failed")
                // After a failure the player is released, and the next playPreview builds a new
                // one.
                releasePlayer()
            }
        }
    }

    // Keeps the player for reuse and reports the position where playback stopped.
    fun stopPlayback() {
        previewJob?.cancel()
        progressJob?.cancel()
        player.stop()
        dispatchState(false, getPlaybackFraction())
    }

    fun releasePlayer() {
        previewJob?.cancel()
        progressJob?.cancel()
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        // A repeated call only cancels jobs and the timer, and sends no second stopped state.
        if (!playerReleased) {
            player.release()
            playerReleased = true
            dispatchState(false, 0f)
        }
        Reader.analytics.cancelTimer(progressTimerId)
        progressTimerId = null
    }

    private fun dispatchState(isPlaying: Boolean, progress: Float, url: String? = null) {
        onStateChange(isPlaying, progress)
        val state = if (isPlaying) {
            // A null url is sent to analytics as an empty string.
            PreviewState.Playing(url.orEmpty())
        } else {
            PreviewState.Stopped
        }
        Reader.analytics.setPreviewState(state)
    }

    companion object {
        private const val TAG = "AudioPreviewManager"
    }
}
