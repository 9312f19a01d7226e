package app.voice

import com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.presentation.SentenceType

/**
 * One sentence of the sample text to read aloud, with its place in the text (first, middle, last),
 * which decides its spacing on the record page.
 */
data class LanguageItem(
    val text: String,
    val type: SentenceType,
)
