package com.solviria.app.reader.translation

import com.solviria.reader.nativ.translation.NativeTranslationParagraph
import kotlin.Comparator

/**
 * Ascending by paragraphIndex only; chapterIndex is ignored, so mix chapters carefully.
 */
class OrderByPositionAsc : Comparator<NativeTranslationParagraph> {
    override fun compare(a: NativeTranslationParagraph, b: NativeTranslationParagraph) =
        compareValues(a.paragraphIndex, b.paragraphIndex)
}
