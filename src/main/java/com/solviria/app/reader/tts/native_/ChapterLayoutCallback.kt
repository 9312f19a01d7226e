package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes [continuation] with [chapter] once its layout completes; on a layout failure the
 * chapter is marked completed and returned only if it already has pages.
 */
class ChapterLayoutCallback internal constructor(
    private val continuation: CancellableContinuation<TextChapter?>,
    private val chapter: TextChapter,
) : LayoutCallback {
    /**
     * The isActive check keeps a cancelled or already resumed continuation from being resumed
     * again.
     */
    override fun onLayoutCompleted() {
        if (continuation.isActive) {
            continuation.resume(chapter)
        }
    }

    /**
     * The chapter is marked completed even on failure so it is not treated as still loading.
     */
    override fun onLayoutException(e: Throwable) {
        chapter.completed = true
        if (continuation.isActive) {
            // A chapter with zero pages yields null, so the caller gets nothing to read.
            continuation.resume(chapter.takeIf { it.pageSize > 0 })
        }
    }
}
