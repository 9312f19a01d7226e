/*
 * Holds a sentence, its exclusive-end chapter span, and selection offset within it.
 */
package com.solviria.reader.nativ.navigator

internal data class ResolvedSentenceTextContext(
    val sentence: String,
    val sentenceStartInChapter: Int,
    val sentenceEndExclusiveInChapter: Int,
    val selectedTextStartInSentence: Int
)
