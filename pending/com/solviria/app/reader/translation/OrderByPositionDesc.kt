package com.solviria.app.reader.translation

import com.solviria.reader.nativ.translation.NativeTranslationParagraph
import kotlin.Comparator

/**
 * Descending by paragraphIndex, achieved by swapping the arguments; chapterIndex ignored.
 */
class OrderByPositionDesc : Comparator<NativeTranslationParagraph> {
    override fun compare(a: NativeTranslationParagraph, b: NativeTranslationParagraph) =
        compareValues(b.paragraphIndex, a.paragraphIndex)
}
