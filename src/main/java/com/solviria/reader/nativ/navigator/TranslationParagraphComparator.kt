/*
 * Orders translation paragraphs by ascending paragraphIndex. Equal indices compare as 0.
 */
package com.solviria.reader.nativ.navigator

import app.translation.TranslationParagraph
import java.util.Comparator

internal class TranslationParagraphComparator : Comparator<TranslationParagraph> {
    override fun compare(o1: TranslationParagraph, o2: TranslationParagraph): Int = compareValues(o1.paragraphIndex, o2.paragraphIndex)
}
