package app.voice

import java.util.Locale

// ========== Sentence Splitter ==========

/**
 * Sentence splitter with locale-aware ending punctuation
 *
 * Supports different languages with their specific sentence-ending punctuation:
 * - Chinese/Japanese: 。！？
 * - Korean: .!?！
 * - Arabic: .!؟ (Arabic question mark)
 * - Others: .!?
 * When no sentence is found, the whole text is returned as one sentence.
 */
object SentenceSplitter {
    /**
     * Keyed by the ISO language code of the locale. Unlisted languages use "default".
     */
    private val endingPatterns = mapOf(
        "zh" to "[。！？]",        // Chinese
        "ja" to "[。！？]",        // Japanese
        "ko" to "[.!?！]",         // Korean
        "ar" to "[.!؟]",           // Arabic
        "default" to "[.!?]",      // English and others
    )

    fun splitSentences(text: String, locale: Locale): List<String> {
        val lang = locale.language
        val pattern = endingPatterns[lang] ?: endingPatterns["default"]!!

        // Each match is a run of non-ending characters followed by one ending mark or the end of the
        // text, and consecutive marks match only the first.
        val regex = "([^$pattern]+(?:[$pattern]|$))".toRegex()
        return regex.findAll(text)
            .map { it.value.trim() }
            .filter { it.isNotEmpty() }
            .toList()
            .ifEmpty { listOf(text) }
    }
}
