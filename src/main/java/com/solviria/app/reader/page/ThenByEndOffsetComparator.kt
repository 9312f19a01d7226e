/*
 * Adds endOffset as a tie-breaker to a base comparator. The base result stands unless it is 0;
 * then end offsets decide. For example, equal paragraphs with end offsets 4 and 9 compare
 * negative.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderViewModel.TranslationSelectionRangeMetadata

private class ThenByEndOffsetComparator(
    private val base: Comparator<TranslationSelectionRangeMetadata>
) : Comparator<TranslationSelectionRangeMetadata> {
    override fun compare(
        left: TranslationSelectionRangeMetadata,
        right: TranslationSelectionRangeMetadata
    ): Int {
        val primary = base.compare(left, right)
        return if (primary == 0) compareValues(left.endOffset, right.endOffset) else primary
    }
}
