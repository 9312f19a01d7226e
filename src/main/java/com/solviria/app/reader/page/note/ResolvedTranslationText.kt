/*
 * Holds a whitespace-normalized sentence and the word's start offset within it.
 */
package com.solviria.app.reader.page.note

data class ResolvedTranslationText(
    val sentence: String,
    val wordStartIndex: Int,
)
