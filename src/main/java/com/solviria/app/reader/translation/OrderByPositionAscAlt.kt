/*
 * Orders paragraphs by ascending paragraphIndex, as OrderByPositionAsc does; chapterIndex is not
 * compared.
 */
package com.solviria.app.reader.translation

import app.translation.TranslationParagraph
import kotlin.Comparator

class OrderByPositionAscAlt : Comparator<TranslationParagraph> {
    override fun compare(a: TranslationParagraph, b: TranslationParagraph) =
        compareValues(a.paragraphIndex, b.paragraphIndex)
}
