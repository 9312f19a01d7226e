package com.solviria.app.reader.backgroundmusic.model

/** Where the background music player stands: nothing loaded, loading, playing, paused, or failed. */
enum class BackgroundMusicPlaybackState {
    IDLE,
    PREPARING,
    PLAYING,
    PAUSED,
    ERROR,
    WAITING_FOR_TTS,
}
