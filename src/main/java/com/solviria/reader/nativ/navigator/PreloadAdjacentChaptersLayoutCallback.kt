/*
 * Handles the layout events of the chapter before the center chapter and places it into the shared
 * ReadBook state as its previous chapter. Each event posts its work to readView. That work is
 * dropped if fragment.translationConfigurationRevision no longer equals the revision captured when
 * layout started, or if ReadBook now holds a book with a different bookUrl. An empty chapter is
 * marked hidden with zero pages, and the preload is run again. A chapter with content has its
 * pages recorded and either finishes a pending landing or becomes prevTextChapter. A failed layout
 * is still placed.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import util.atLeast

/** [NativeNavigatorFragment.preloadAdjacentChapters] 中 prev 章节的 [LayoutCallback]。 */
private class PreloadAdjacentChaptersLayoutCallback(
    private val prevIdx: Int,
    private val textChapter: TextChapter,
    private val readView: ReadView,
    private val layoutRevision: Long,
    private val fragment: NativeNavigatorFragment,
    private val book: Book,
    private val centerIndex: Int,
) : LayoutCallback {

    override fun onLayoutCompleted() {
        val pageSize = textChapter.pageSize
        Log.d("NativeBoot", "preload LAYOUT: prev chapter[$prevIdx] onLayoutCompleted pageSize=$pageSize")
        readView.post {
            // A revision mismatch means the chapter was laid out under settings that have since
            // changed, so its pages are stale.
            if (layoutRevision != fragment.translationConfigurationRevision) return@post
            val ctx = ReadBook
            if (ctx.book?.bookUrl != book.bookUrl) {
                Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale prev callback dropped — current book changed (was=${book.bookUrl} now=${ctx.book?.bookUrl})",
                )
                return@post
            }
            if (!NativeChapterContentPolicy.hasVisibleContent(textChapter)) {
                fragment.hiddenEmptyChapterIndices = fragment.hiddenEmptyChapterIndices + prevIdx
                fragment.recordChapterPages(prevIdx, 0)
                // The hidden mark and the zero page count are kept even when the reader has moved
                // on. The neighbours are only changed while the current chapter is still
                // centerIndex.
                if (ctx.durChapterIndex != centerIndex) return@post
                ctx.prevTextChapter = null
                readView.refresh(-1)
                // Preloads again around the same center chapter, now with prevIdx in
                // hiddenEmptyChapterIndices.
                fragment.preloadAdjacentChapters(centerIndex)
                return@post
            }
            fragment.recordChapterPages(prevIdx, textChapter.pageSize)
            // When a pending landing on this chapter's last page is finished, only the view and
            // the locator are refreshed here, and prevTextChapter is left unchanged.
            if (fragment.finalizePendingLandAtLastPage(textChapter)) {
                readView.refresh()
                fragment.emitCurrentLocator()
                fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
                return@post
            }
            ctx.prevTextChapter = textChapter
            fragment.reapplyHighlightDecorationsOnChapter(textChapter)
            if (ctx.prevPageIndex() == 0) {
                readView.moveToPage(-1, animate = false)
            }
        }
    }

    override fun onLayoutException(e: Throwable) {
        Log.e("NativeBoot", "preload LAYOUT: prev chapter[$prevIdx] onLayoutException", e)
        readView.post {
            if (layoutRevision != fragment.translationConfigurationRevision) return@post
            val ctx = ReadBook
            if (ctx.book?.bookUrl != book.bookUrl) return@post
            // Marking the chapter completed lets it be placed as prevTextChapter even though its
            // layout failed. For example, pageSize 0 is recorded as 1 page.
            textChapter.isCompleted = true
            ctx.prevTextChapter = textChapter
            fragment.recordChapterPages(prevIdx, textChapter.pageSize.atLeast(1))
            readView.refresh(-1)
        }
    }
}

/** The layout listener of the previous chapter's preload. */
internal fun PreloadPrevProgressListener(
    prevIdx: Int,
    textChapter: TextChapter,
    readView: ReadView,
    revision: Long,
    fragment: NativeNavigatorFragment,
    book: Book,
    centerIndex: Int,
): LayoutCallback = PreloadAdjacentChaptersLayoutCallback(prevIdx, textChapter, readView, revision, fragment, book, centerIndex)
