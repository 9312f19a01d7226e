package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook


/**
 * Makes the first visible chapter current and hides the skipped empty chapters. Each skipped
 * chapter has zero pages recorded.
 */
internal fun NativeNavigatorFragment.hideSkippedEmptyChapters(
    visibleStartChapterIndex: Int,
    skippedEmptyChapters: List<Int>,
) {
    ReadBook.durChapterIndex = visibleStartChapterIndex
    // Duplicate indices collapse in the set but are still recorded once per occurrence below.
    hiddenEmptyChapterIndices = skippedEmptyChapters.toSet()
    skippedEmptyChapters.forEach { chapterIndex ->
        recordChapterPages(chapterIndex, 0)
    }
}
