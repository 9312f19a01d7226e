package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

/**
 * Records a preloaded chapter's pages for short-book exact pagination.
 *
 * Returns false when the reader has switched to another book, exact pagination is off,
 * or the known exact pages would exceed the budget (which falls back to regular
 * pagination). While the current chapter is still [centerIndex], a chapter that is the
 * previous or next visible one is set as the reader's previous or next chapter.
 */
private fun NativeNavigatorFragment.shouldContinueShortBookPreload(
    book: Book,
    chapterIndex: Int,
    textChapter: TextChapter,
    centerIndex: Int,
    chapters: List<BookChapter>,
    readView: ReadView,
): Boolean {
    val ctx = ReadBook
    val currentBook = ctx.book
    if (currentBook?.bookUrl != book.bookUrl || !shortBookExactPaginationEnabled) return false

    // Chapters whose exact page count is already cached are not recorded again, so they are not
    // added to the budget twice.
    val cachedExactPages = stablePageCountController.isChapterPageExact(chapterIndex)
    if (!NativeChapterContentPolicy.hasVisibleContent(textChapter)) {
        hiddenEmptyChapterIndices = hiddenEmptyChapterIndices + chapterIndex
        if (!cachedExactPages) recordChapterPages(chapterIndex, 0)
    } else {
        if (!cachedExactPages) {
            val exactBookPages =
                stablePageCountController.knownExactVisiblePages() + textChapter.pageSize
            // This is a budget of 500 known exact pages, e.g. 480 known plus a 30-page chapter
            // gives 510 and triggers the fallback.
            if (exactBookPages > 500) {
                fallBackFromShortBookExactPagination(
                    "exact pages exceed budget: pages=$exactBookPages",
                )
                // This chapter's pages are still recorded before falling back, so its laid-out
                // count is not lost.
                recordChapterPages(chapterIndex, textChapter.pageSize)
                preloadAdjacentChapters(ctx.durChapterIndex)
                return false
            }
            recordChapterPages(chapterIndex, textChapter.pageSize)
        }
        val cur = ctx.durChapterIndex
        // Prev and next are worked out from the center chapter and skip hidden empty chapters; if
        // the reader has moved on, the chapter is only recorded.
        if (cur == centerIndex) {
            val prevIdx =
                previousVisibleChapterIndex(
                    centerIndex,
                    chapters.size,
                    hiddenEmptyChapterIndices,
                )
            val nextIdx =
                nextVisibleChapterIndex(
                    centerIndex,
                    chapters.size,
                    hiddenEmptyChapterIndices,
                )
            // A chapter that is neither the visible prev nor the visible next is recorded but
            // never attached to the reader.
            when (chapterIndex) {
                prevIdx -> {
                    ctx.prevTextChapter = textChapter
                    readView.refresh(-1)
                }
                nextIdx -> {
                    ctx.nextTextChapter = textChapter
                    readView.refresh(1)
                }
            }
        }
    }
    return true
}

/** Whether the exact short-book pass goes on after [chapterIndex] (see [shouldContinueShortBookPreload]). */
internal fun NativeNavigatorFragment.shouldContinueShortBookExact(
    book: Book,
    chapterIndex: Int,
    textChapter: TextChapter,
    centerIndex: Int,
    chapters: List<BookChapter>,
    readView: ReadView,
): Boolean = shouldContinueShortBookPreload(book, chapterIndex, textChapter, centerIndex, chapters, readView)
