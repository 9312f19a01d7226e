/*
 * Lays out the chapters of a short book one by one in the order given, and asks the main thread
 * after each chapter whether to go on. The work is an extension of NativeNavigatorFragment. A
 * chapter with no layout result ends the run after finishShortBookExact runs on the main thread. A
 * false answer from shouldContinueShortBookExact stops the loop early. Only a run through the
 * whole list reaches the completion log.
 */
package com.solviria.reader.nativ.navigator

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun NativeNavigatorFragment.preloadShortBookExactly(
    chapterOrder: List<Int>,
    book: Book,
    chapters: List<BookChapter>,
    centerIndex: Int,
    rv: ReadView
) {
    for (chapterIdx in chapterOrder) {
        // Throws if the calling job was cancelled, so a cancelled preload stops before laying out
        // another chapter.
        currentCoroutineContext().ensureActive()
        val ch = layoutChapterAndAwait(book, chapters, chapterIdx)
        if (ch == null) {
            // 无排版结果：在主线程收尾后结束
            withContext(Dispatchers.Main) {
                finishShortBookExact(book, chapterIdx)
            }
            return
        }
        // The decision is made on the main thread, while layoutChapterAndAwait runs in the
        // caller's context.
        val shouldContinue = withContext(Dispatchers.Main) {
            shouldContinueShortBookExact(book, chapterIdx, ch, centerIndex, chapters, rv)
        }
        if (!shouldContinue) {
            return
        }
    }

    Log.d("NativeBoot", "short-book exact pagination completed chapters=${chapters.size}")
}

/** Runs [preloadShortBookExactly] of [fragment] for the chapters in [chapterOrder]. */
internal suspend fun preloadShortBookExactlyTask(
    chapterOrder: List<Int>,
    fragment: NativeNavigatorFragment,
    book: Book,
    chapters: List<BookChapter>,
    centerIndex: Int,
    readView: ReadView,
) = fragment.preloadShortBookExactly(chapterOrder, book, chapters, centerIndex, readView)
