package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback

/**
 * LayoutCallback for the CENTER chapter loaded by `preloadAdjacentChapters`.
 *
 * onLayoutCompleted: adopts the laid-out chapter into [ReadBook.curTextChapter]
 * and refreshes the view, unless the result has gone stale in the meantime.
 */
private class PreloadCenterCallback(
    private val centerIndex: Int,
    private val chapter: TextChapter,
    private val view: ReadView,
    private val layoutRevision: Long,
    private val fragment: com.solviria.reader.nativ.navigator.NativeNavigatorFragment,
    private val book: Book,
) : LayoutCallback {

    override fun onLayoutCompleted() {
        Log.d("NativeBoot",
            "preload LAYOUT: center chapter[$centerIndex] onLayoutCompleted pageSize=${chapter.pageSize}")
        // Posted to the view's thread, so all checks below see the state at run time, not at
        // layout time.
        view.post {
            // Layer 1 — Config revision: drop results laid out for an older translation configuration.
            if (layoutRevision != fragment.translationConfigurationRevision) return@post

            // Layer 3 — Current-book guard: drop a late callback from a book that is no longer current.
            if (ReadBook.book?.bookUrl != book.bookUrl) {
                android.util.Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale center callback dropped — current book changed " +
                        "(was=${book.bookUrl} now=${ReadBook.book?.bookUrl})",
                )
                return@post
            }

            // Layer 2 — Chapter-index revision: drop if reading has moved off the center chapter.
            if (ReadBook.durChapterIndex != centerIndex) {
                android.util.Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale center callback dropped — durChapterIndex moved " +
                        "(was=$centerIndex now=${ReadBook.durChapterIndex})",
                )
                return@post
            }
            // A chapter filled by another path wins; this result is dropped instead of replacing
            // it.
            if (ReadBook.curTextChapter != null) {
                // Someone else already filled the center chapter. Don't overwrite it.
                android.util.Log.d(
                    "NativeBoot",
                    "preload LAYOUT: center chapter[$centerIndex] already filled by other path — skip",
                )
                return@post
            }
            ReadBook.curTextChapter = chapter
            fragment.recordChapterPages(centerIndex, chapter.pageSize)
            // Completes a pending land-at-last-page request, if any, now that pageSize is known.
            val didPendingLand = fragment.finalizePendingLandAtLastPage(chapter)
            // When a pending land happened, the current position is kept rather than reset to page
            // 0.
            if (didPendingLand) {
                view.moveToPage()
                // Emit the updated locator and notify the listener so the pagination UI follows.
                fragment.emitCurrentLocator()
                fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            } else {
                view.moveToPage(0)
            }
        }
    }

    /**
     * Failure still adopts the chapter, so the reader is not left with an empty center slot.
     */
    override fun onLayoutException(e: Throwable) {
        android.util.Log.e("NativeBoot", "preload LAYOUT: center chapter[$centerIndex] onLayoutException", e)
        view.post {
            // Layer 1 — Config revision (same as onLayoutCompleted).
            if (layoutRevision != fragment.translationConfigurationRevision) return@post
            // Layer 3 — Current-book guard (same as onLayoutCompleted).
            if (ReadBook.book?.bookUrl != book.bookUrl) return@post
            // Layer 2 — Chapter-index revision.
            if (ReadBook.durChapterIndex != centerIndex) return@post
            if (ReadBook.curTextChapter != null) return@post

            // Adopt the chapter as completed anyway, with at least one page.
            chapter.isCompleted = true
            ReadBook.curTextChapter = chapter
            // At least one page is recorded so a failed chapter still counts as one page, e.g.
            // pageSize 0 records 1.
            fragment.recordChapterPages(centerIndex, chapter.pageSize.coerceAtLeast(1))
            view.moveToPage(0)
        }
    }
}

/** The layout listener of the centre chapter's preload. */
internal fun PreloadCenterProgressListener(
    centerIndex: Int,
    textChapter: TextChapter,
    readView: ReadView,
    revision: Long,
    fragment: NativeNavigatorFragment,
    book: Book,
): LayoutCallback = PreloadCenterCallback(centerIndex, textChapter, readView, revision, fragment, book)
