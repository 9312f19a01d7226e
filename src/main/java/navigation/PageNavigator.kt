package navigation

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

/** Where a paged view stands: the laid-out chapters around it, its page, and whether it can turn. */
interface PageNavigator {
    val currentChapter: TextChapter?
    val nextChapter: TextChapter?
    val prevChapter: TextChapter?
    val pageIndex: Int

    /** Turns [relativePosition] pages (1 forward, -1 back). */
    fun moveToPage(relativePosition: Int, resetPageOffset: Boolean)

    fun canScrollPrev(): Boolean
    fun canScrollNext(): Boolean
}
