package com.solviria.app.reader.tts.offline

/** Language codes supported by offline TTS. */
object OfflineLanguages {
    /**
     * Two-letter language codes.
     */
    internal val supportedLanguages: Set<String> = setOf("zh", "en")
}
