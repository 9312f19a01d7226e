package app.voice

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.presentation.SentenceType
import java.util.Locale

// ========== Sentence Factory ==========

/**
 * Sentence factory with locale-aware splitting
 *
 * Splits the text with [SentenceSplitter] and marks the first, middle
 * and last sentences.
 */
class SentenceFactory {
    fun createSentences(text: String, locale: Locale): List<LanguageItem> {
        val sentences = SentenceSplitter.splitSentences(text, locale)

        // Index 0 takes priority, so a single sentence is FIRST and never LAST. Two sentences give
        // FIRST then LAST, and MIDDLE only appears from three on.
        return sentences.mapIndexed { index, sentence ->
            val type = when (index) {
                0 -> SentenceType.FIRST
                sentences.lastIndex -> SentenceType.LAST
                else -> SentenceType.MIDDLE
            }
            LanguageItem(sentence, type)
        }
    }
}
