package com.solviria.app.reader.tts

/**
 * 用于区分系统 TTS 与远端语音引擎的切换方式：
 * - [SYSTEM] applies the local Android TTS flow.
 */
enum class TtsPlaybackMode {
    /** Local Android TTS playback. */
    SYSTEM,
    REMOTE_LEGACY,

    /** 远端语音引擎 chunked playback. */
    REMOTE_CHUNK,

    OFFLINE;

    /**
     * Only the two remote modes count; SYSTEM and OFFLINE return false.
     */
    fun isRemote(): Boolean =
        this == REMOTE_LEGACY || this == REMOTE_CHUNK
}
