package org.readium.adapter.txtlegado.navigator.legado.page.provider

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

/** The laid-out chapters around the reading position, read by [PageProviderBase]. */
interface ReadingDataSource {

    /** Page index in [currentChapter]. */
    val pageIndex: Int

    val currentChapter: TextChapter?

    val nextChapter: TextChapter?

    val prevChapter: TextChapter?

    /** True in scroll (continuous) mode. */
    val isScroll: Boolean

    fun hasNextChapter(): Boolean

    fun hasPrevChapter(): Boolean

    /** Redraws the pages from the current position. */
    fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true)
}
