package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage

/** Hears a chapter's layout: each page as it is finished, then the end or the failure. */
interface LayoutProgressListener {
    fun onLayoutPageCompleted(index: Int, page: TextPage) {}

    fun onLayoutCompleted() {}

    fun onLayoutException(e: Throwable) {}
}

/** A [LayoutProgressListener] given to one chapter's layout. */
interface LayoutCallback : LayoutProgressListener
