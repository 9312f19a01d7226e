/*
 * Applies a finished translation relayout of the current chapter while trying to keep the reader
 * on the same passage. Before the new chapter is applied, it captures the visible source position
 * and a translation page anchor. Afterwards it restores the anchor, or it maps the source position
 * to a page of the new layout. The result is discarded if the generation or revision has changed,
 * if another book is open, or if the reader has moved to another chapter.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import app.translation.NativeTranslationSnapshot
import kotlin.jvm.internal.Ref

class RelayoutCurrentChapterForTranslationCallback(
    private val rv: ReadView,
    private val fragment: NativeNavigatorFragment,
    private val chapter: TextChapter,
    private val generation: Long,
    private val revision: Long,
    private val book: Book,
    private val centerIndex: Int,
    private val chapters: List<BookChapter>,
    private val appliedSnapshot: Ref.ObjectRef<NativeTranslationSnapshot>,
) : LayoutCallback {
    override fun onLayoutCompleted() {
        rv.post {
            // The marker is cleared before the staleness check, so a discarded layout also stops
            // being the in-flight one.
            if (fragment.currentChapterRelayout === chapter) {
                fragment.currentChapterRelayout = null
            }
            if (generation != fragment.currentChapterRelayoutGeneration.get() ||
                revision != fragment.translationRelayoutRevision ||
                ReadBook.book?.bookUrl != book.bookUrl ||
                ReadBook.durChapterIndex != centerIndex
            ) {
                chapter.cancelLayout()
                return@post
            }
            fragment.pendingTranslationSnapshot = null
            // 与 relayoutCurrent 一致：记录本章页数并做短书页数预算检测。
            fragment.recordChapterPages(centerIndex, chapter.pageSize)
            fragment.enforceShortBookPageBudget(chapter.pageSize, chapters.size)
            // Both positions are captured while the old chapter is still applied, since
            // applyTextChapter replaces it.
            val sourcePosition = fragment.captureVisibleSourcePosition()
            fragment.pendingTranslationPageAnchor = fragment.captureTranslationPageAnchor()
            ReadBook.applyTextChapter(chapter)
            fragment.translationSnapshot = appliedSnapshot.element
            // The source position is used only when the anchor cannot be restored. A negative page
            // leaves the pending page unchanged.
            if (!fragment.restoreTranslationPageAnchor(chapter)) {
                val page = chapter.getPageIndexByCharIndex(sourcePosition)
                if (page >= 0) {
                    ReadBook.setPendingPageIndex(page)
                }
            }
            fragment.reapplyHighlightDecorationsForCurrentChapter()
            fragment.reapplyTtsUtteranceOnCurrentChapter()
            fragment.reapplyTtsTokenOnCurrentChapter()
            // resetOffset = false keeps the current scroll offset instead of starting the page
            // over.
            rv.refresh(resetOffset = false)
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            fragment.preloadForPaginationMode(centerIndex)
        }
    }

    override fun onLayoutException(e: Throwable) {
        // Nothing here is posted, and pendingTranslationSnapshot is left as it was.
        Log.e("NativeBoot", "translation relayout failed chapter=$centerIndex", e)
        if (fragment.currentChapterRelayout === chapter) {
            fragment.currentChapterRelayout = null
        }
    }
}
