/*
 * Orders translation selection ranges by endParagraph alone. Equal paragraphs compare as 0, which
 * leaves ties to a wrapping comparator.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderViewModel.TranslationSelectionRangeMetadata

private class ByEndParagraphComparator : Comparator<TranslationSelectionRangeMetadata> {
    override fun compare(
        left: TranslationSelectionRangeMetadata,
        right: TranslationSelectionRangeMetadata
    ) = compareValues(left.endParagraph, right.endParagraph)
}
