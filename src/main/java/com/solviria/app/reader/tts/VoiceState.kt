package com.solviria.app.reader.tts

/** Play state of one voice in the voice list: only the active voice is loading, playing or paused. */
internal enum class VoiceState {
    IDLE,
    LOADING,
    PLAYING,
    PAUSED,
}
