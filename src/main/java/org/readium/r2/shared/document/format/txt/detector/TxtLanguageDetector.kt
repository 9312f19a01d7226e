package org.readium.r2.shared.document.format.txt.detector

/**
 * Text Language Detector interface
 * Used to automatically detect the language of a text.
 */
interface TxtLanguageDetector {

    /**
     * Detect the language of a text.
     * @param text Content sample to detect.
     * @return The language code of the detected language, e.g. "zh","en"...
     */
    suspend fun detectLanguage(text: String): String
}
