package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import com.solviria.reader.nativ.legado.data.entities.Book

/**
 * Falls back from short-book exact pagination when a chapter's content or layout is
 * unavailable. Skipped when the reader has since switched to another book, so a late
 * failure cannot affect the pagination of the book now shown.
 */
private fun NativeNavigatorFragment.preloadShortBookFallback(
    book: Book,
    chapterIndex: Int,
) {
    // The book check keeps a late failure from an earlier book from switching off exact pagination
    // for the book now shown.
    val ctx = ReadBook
    val currentBook = ctx.book
    if (currentBook?.bookUrl == book.bookUrl) {
        fallBackFromShortBookExactPagination(
            "chapter[$chapterIndex] content or layout unavailable",
        )
        // After the fallback, neighbours are preloaded again around where the reader is now, not
        // around the failed chapter.
        preloadAdjacentChapters(ctx.durChapterIndex)
    }
}

/** The exact short-book pass ended at chapter [chapterIndex] without a layout (see [preloadShortBookFallback]). */
internal fun NativeNavigatorFragment.finishShortBookExact(book: Book, chapterIndex: Int) =
    preloadShortBookFallback(book, chapterIndex)
