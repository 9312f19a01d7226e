/*
 * Holds a chapter sentence, its chapter offsets, the selection's start within it and a Readium
 * Locator.
 */
package com.solviria.reader.nativ.navigator

import org.readium.r2.shared.publication.Locator

data class NativeSentenceContext(
    val sentence: String,
    val sentenceStartInChapter: Int,
    val sentenceEndExclusiveInChapter: Int,
    val selectedTextStartInSentence: Int,
    val locator: Locator,
)
