/*
 * Orders translation selection ranges by startParagraph alone. Equal paragraphs compare as 0,
 * which leaves ties to a wrapping comparator.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderViewModel.TranslationSelectionRangeMetadata

private class ByStartParagraphComparator : Comparator<TranslationSelectionRangeMetadata> {
    override fun compare(
        left: TranslationSelectionRangeMetadata,
        right: TranslationSelectionRangeMetadata
    ) = compareValues(left.startParagraph, right.startParagraph)
}
