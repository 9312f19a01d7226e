/*
 * Orders translation paragraphs by paragraphIndex, lowest first; chapterIndex is not compared.
 */
package com.solviria.app.reader.translation

import app.translation.TranslationParagraph
import kotlin.Comparator

class OrderByPositionAsc : Comparator<TranslationParagraph> {
    override fun compare(a: TranslationParagraph, b: TranslationParagraph) =
        compareValues(a.paragraphIndex, b.paragraphIndex)
}
