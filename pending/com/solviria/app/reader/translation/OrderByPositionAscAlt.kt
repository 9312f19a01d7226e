package com.solviria.app.reader.translation

import com.solviria.reader.nativ.translation.NativeTranslationParagraph
import kotlin.Comparator

/**
 * Identical to OrderByPositionAsc: ascending by paragraphIndex, chapterIndex ignored.
 */
class OrderByPositionAscAlt : Comparator<NativeTranslationParagraph> {
    override fun compare(a: NativeTranslationParagraph, b: NativeTranslationParagraph) =
        compareValues(a.paragraphIndex, b.paragraphIndex)
}
