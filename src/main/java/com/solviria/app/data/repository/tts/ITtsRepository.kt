package com.solviria.app.data.repository.tts

import kotlinx.coroutines.flow.Flow

/** The app's read-aloud playback, as seen outside the reader (home TTS bar, settings, logout). */
interface ITtsRepository {
    /** Whether the player wants to play (true while playing or buffering towards play). */
    val playWhenReady: Flow<Boolean>

    /** true while no read-aloud session is open. */
    fun isStopped(): Flow<Boolean>

    fun togglePlayPause()

    fun pause()

    /** Closes the session. */
    fun stop()
}
