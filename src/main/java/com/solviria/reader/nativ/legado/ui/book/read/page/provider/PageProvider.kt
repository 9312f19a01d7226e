package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import navigation.PageNavigator

/** Answers what a page turn would show, from a [PageNavigator]. */
class PageProvider(private val navigator: PageNavigator) {

    /** True when a page follows the current one (in this chapter or the next). */
    fun hasNext(): Boolean = navigator.canScrollNext()

    /** True when a page comes before the current one (in this chapter or the previous). */
    fun hasPrev(): Boolean = navigator.canScrollPrev()

    /** The page on screen; null when no chapter is laid out. */
    fun currentPage(): TextPage? = navigator.currentChapter?.getPage(navigator.pageIndex)
}
