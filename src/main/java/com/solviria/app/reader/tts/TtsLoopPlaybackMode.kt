/*
 * Enumerates the TTS loop ranges, with OFF as default.
 */
package com.solviria.app.reader.tts

/**
 * Loop playback ranges supported by TTS.
 */
enum class TtsLoopPlaybackMode {
    SENTENCE,
    PARAGRAPH,
    CHAPTER,
    OFF,
    ;

    companion object {
        private val DEFAULT = OFF

        fun getDefault(): TtsLoopPlaybackMode = DEFAULT

        /**
         * Matching is exact and case-sensitive; null or unknown names give OFF.
         */
        fun fromName(value: String?): TtsLoopPlaybackMode {
            return entries.firstOrNull { it.name == value } ?: getDefault()
        }
    }
}
