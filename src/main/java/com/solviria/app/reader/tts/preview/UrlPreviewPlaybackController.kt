/*
 * Adapts AudioPreviewManager to the preview listener contract, for URL requests only. play
 * installs an end callback and starts the address, while stop and release forward to the manager.
 * Manager state and error callbacks are relayed to whichever listener is currently set.
 */
package com.solviria.app.reader.tts.preview

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.reader.tts.manager.AudioPreviewManager
import kotlinx.coroutines.CoroutineScope

/**
 * UrlPreviewPlaybackController plays URL previews through AudioPreviewManager
 */
class UrlPreviewPlaybackController(
    context: Context,
    coroutineScope: CoroutineScope,
    handleAudioFocusProvider: () -> Boolean = { true },
) {
    private val playbackManager = AudioPreviewManager(
        context,
        coroutineScope,
        2.0f,
        handleAudioFocusProvider = handleAudioFocusProvider,
        onStateChange = { isPlaying, progress ->
            listener?.onPlaybackUpdate(isPlaying, progress)
            if (isPlaying) {
                // Runs after onPlaybackUpdate on every update that reports playing, not just the
                // first.
                listener?.onPlaybackStarted()
            }
        },
        onPlaybackError = { message ->
            ReaderLogger.warn(TAG, "audio preview playback error")
            listener?.onPlaybackError(message)
        },
    )
    // This is declared after playbackManager, but its callbacks read it only when they fire, so
    // the later initialization does not leave them without a listener.
    private var listener: PreviewListener? = null

    fun play(request: PreviewRequest): Boolean {
        // Non-URL requests return false and leave the current playback untouched.
        val urlRequest = request as? PreviewRequest.Url ?: return false
        playbackManager.setOnPreviewEndListener {
            ReaderLogger.debug(TAG, "url preview playback completed")
            listener?.onPlaybackCompleted()
        }
        ReaderLogger.debug(TAG, "play audio preview")
        playbackManager.playPreview(urlRequest.url)
        return true
    }

    fun stop() {
        ReaderLogger.debug(TAG, "stop url preview")
        playbackManager.stopPlayback()
    }

    fun release() {
        ReaderLogger.debug(TAG, "release url preview controller")
        playbackManager.releasePlayer()
    }

    fun setListener(next: PreviewListener?) {
        listener = next
        ReaderLogger.debug(TAG, "setListener listener=${next != null}")
    }

    companion object {
        private const val TAG = "UrlPreviewPlaybackCtrl"
    }
}
