/*
 * Adds startOffset as a tie-breaker to a base comparator. The base result stands unless it is 0;
 * then start offsets decide. For example, equal paragraphs with start offsets 7 and 2 compare
 * positive.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderViewModel.TranslationSelectionRangeMetadata

private class ThenByStartOffsetComparator(
    private val base: Comparator<TranslationSelectionRangeMetadata>
) : Comparator<TranslationSelectionRangeMetadata> {
    override fun compare(
        left: TranslationSelectionRangeMetadata,
        right: TranslationSelectionRangeMetadata
    ): Int {
        val primary = base.compare(left, right)
        return if (primary == 0) compareValues(left.startOffset, right.startOffset) else primary
    }
}
