package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import kotlinx.coroutines.CancellableContinuation

/**
 * Callback for chapter layout completion: resumes the awaiting coroutine with the
 * laid-out chapter, or with null when layout fails.
 */
private class ChapterLayoutCallback(
    private val continuation: CancellableContinuation<TextChapter?>,
    private val textChapter: TextChapter,
    private val chapterIndex: Int,
) : LayoutCallback {
    override fun onLayoutCompleted() {
        // The isActive checks keep a cancelled or already resumed continuation from being resumed
        // again.
        if (continuation.isActive) continuation.resumeWith(Result.success(textChapter))
    }
    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "short-book chapter[$chapterIndex] layout failed", e)
        // A failure resumes with null instead of throwing, so the caller must treat null as a
        // failed layout.
        if (continuation.isActive) continuation.resumeWith(Result.success(null))
    }
}
