package com.solviria.app.reader.tts

/**
 * What the chunk SDK's position provider hands to each socket request in the voice's sample-rate
 * field: the audio quality level of the reader (2 = high quality, only while the ULTRA_HD_TTS
 * entitlement is valid; 0 = standard), the same value the remote engine sends.
 */
object ReaderTtsPosition {
    fun get(): Int = TtsStateHolder.currentLevel()
}
