package com.solviria.app.reader.tts.preview

/**
 * listener receives the lifecycle of an active preview playback session
 */
interface PreviewListener {
    /**
     * Optional hook with an empty default; the URL controller may fire it on every playing
     * progress update.
     */
    fun onPlaybackStarted() {}
    fun onPlaybackUpdate(
        isPlaying: Boolean,
        progress: Float,
    )

    fun onPlaybackCompleted()
    fun onPlaybackError(message: String)
}
