package com.solviria.app.reader.page.note

/**
 * Context around a selected text inside its surrounding sentence.
 *
 * @property sentence the surrounding sentence
 * @property selectedTextStartInSentence Kotlin [String] start offset of the selected text inside [sentence]
 * @property selectedTextLength Kotlin [String] length of the selected text
 */
data class TranslationSelectionContext(
    val sentence: String,
    val selectedTextStartInSentence: Int,
    val selectedTextLength: Int,
)
