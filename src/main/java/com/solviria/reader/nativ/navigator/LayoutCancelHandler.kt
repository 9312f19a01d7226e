package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

/**
 * Cancellation handler for chapter layout: cancels the chapter's layout when the
 * awaiting coroutine is cancelled.
 */
private class LayoutCancelHandler(private val textChapter: TextChapter) : (Throwable?) -> Unit {
    /**
     * Invoked for any completion cause, including null, and always cancels the layout.
     */
    override fun invoke(cause: Throwable?) {
        textChapter.cancelLayout()
    }
}
