/*
 * Orders paragraphs by paragraphIndex, highest first, by swapping the arguments to compareValues.
 */
package com.solviria.app.reader.translation

import app.translation.TranslationParagraph
import kotlin.Comparator

class OrderByPositionDesc : Comparator<TranslationParagraph> {
    override fun compare(a: TranslationParagraph, b: TranslationParagraph) =
        compareValues(b.paragraphIndex, a.paragraphIndex)
}
