package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback

/**
 * LAYOUT callback for the adjacent "next" chapter preload.
 *
 * Every `view.post {}` step first drops results laid out for an older translation
 * configuration or for a book that is no longer current, then clears
 * `adjacentNextLoadingIndex` if it still points at this chapter.
 */
private class PreloadNextCallback(
    private val chapter: TextChapter,
    private val view: ReadView,
    private val layoutRevision: Long,
    private val fragment: com.solviria.reader.nativ.navigator.NativeNavigatorFragment,
    private val book: Book,
    private val nextIdx: Int,
    private val centerIndex: Int,
) : LayoutCallback {

    /**
     * Runs per laid-out page; only page 0 matters, letting the next slot fill before the whole
     * chapter finishes.
     */
    override fun onLayoutPageCompleted(
        index: Int,
        page: TextPage,
    ) {
        // Fill the empty next slot as soon as the first page of a non-empty chapter is ready.
        if (index == 0 && NativeChapterContentPolicy.hasVisibleContent(chapter)) {
            view.post {
                // Layer 1 — Config revision
                if (layoutRevision != fragment.translationConfigurationRevision) return@post
                // Layer 2 — Current-book guard
                if (ReadBook.book?.bookUrl != book.bookUrl) return@post
                val capturedNextIdx = nextIdx
                // Cleared only when the loading marker still names this chapter, so a newer load's
                // marker is left alone.
                if (capturedNextIdx != null && fragment.adjacentNextLoadingIndex == capturedNextIdx) {
                    fragment.adjacentNextLoadingIndex = -1
                }
                // Layer 3 — only while still on the center chapter and the next slot is free.
                if (ReadBook.durChapterIndex != centerIndex) return@post
                if (ReadBook.nextTextChapter != null) return@post
                ReadBook.nextTextChapter = chapter
                // Recorded with at least one page, since only the first page exists yet.
                fragment.recordChapterPages(capturedNextIdx, chapter.pageSize.coerceAtLeast(1), false)
                fragment.reapplyHighlightDecorationsOnChapter(chapter)
                view.moveToPage(1, false)
            }
        }
    }

    override fun onLayoutCompleted() {
        Log.d("NativeBoot", "preload LAYOUT: next chapter[$nextIdx] onLayoutCompleted pageSize=${chapter.pageSize}")
        view.post {
            // Layer 1 — Config revision
            if (layoutRevision != fragment.translationConfigurationRevision) return@post
            // Layer 2 — Current-book guard
            if (ReadBook.book?.bookUrl != book.bookUrl) {
                android.util.Log.w(
                    "NativeBoot",
                    "preload LAYOUT: stale next callback dropped — current book changed " +
                        "(was=${book.bookUrl} now=${ReadBook.book?.bookUrl})",
                )
                return@post
            }
            val capturedNextIdx = nextIdx
            if (capturedNextIdx != null && fragment.adjacentNextLoadingIndex == capturedNextIdx) {
                fragment.adjacentNextLoadingIndex = -1
            }
            // Empty next chapter: hide it, clear the legacy slot and move on to the following chapter.
            if (!NativeChapterContentPolicy.hasVisibleContent(chapter)) {
                // A null nextIdx is added as is; with nextIdx 5 the set gains 5 and the chapter
                // records 0 pages.
                fragment.hiddenEmptyChapterIndices = fragment.hiddenEmptyChapterIndices + capturedNextIdx
                fragment.recordChapterPages(capturedNextIdx, 0)
                // Hiding and the zero page count apply even if reading has moved; slot changes and
                // the retry do not.
                if (ReadBook.durChapterIndex != centerIndex) return@post
                // Identity check: the slot is cleared only if it still holds this same instance.
                if (ReadBook.nextTextChapter === chapter) {
                    ReadBook.nextTextChapter =
                        null
                }
                view.moveToPage(1)
                // Preloads again from the same center, which can pick the following chapter now
                // that this one is hidden.
                fragment.preloadAdjacentChapters(centerIndex)
                return@post
            }
            // Take the next slot only if it is free and we are still on the center chapter.
            var moved = false
            // If the early page-0 step already placed this chapter, it is not taken twice and no
            // move happens.
            if (ReadBook.nextTextChapter !== chapter) {
                if (ReadBook.nextTextChapter == null &&
                    ReadBook.durChapterIndex == centerIndex
                ) {
                    ReadBook.nextTextChapter = chapter
                    moved = true
                }
            }
            // The full page count replaces the provisional one from the page-0 step.
            fragment.recordChapterPages(capturedNextIdx, chapter.pageSize)
            fragment.reapplyHighlightDecorationsOnChapter(chapter)
            if (moved) {
                view.moveToPage(1, false)
            } else if (ReadBook.curTextChapter === chapter) {
                // Already curTextChapter — refresh so the view repaints.
                view.moveToPage(0, false)
            }
            // A one-page next chapter on the current center: prepare the chapter after it right away.
            if (ReadBook.durChapterIndex == centerIndex &&
                ReadBook.nextTextChapter === chapter &&
                chapter.pageSize == 1
            ) {
                fragment.preloadForwardLookahead(centerIndex)
            }
        }
    }

    /**
     * Like the success paths, this takes the next slot only while still on the center chapter
     * and the slot is free.
     */
    override fun onLayoutException(e: Throwable) {
        android.util.Log.e("NativeBoot", "preload LAYOUT: next chapter[$nextIdx] onLayoutException", e)
        view.post {
            // Layer 1 — Config revision
            if (layoutRevision != fragment.translationConfigurationRevision) return@post
            // Layer 2 — Current-book guard
            if (ReadBook.book?.bookUrl != book.bookUrl) return@post
            val capturedNextIdx = nextIdx
            if (capturedNextIdx != null && fragment.adjacentNextLoadingIndex == capturedNextIdx) {
                fragment.adjacentNextLoadingIndex = -1
            }
            if (ReadBook.durChapterIndex != centerIndex) return@post
            if (ReadBook.nextTextChapter != null && ReadBook.nextTextChapter !== chapter) return@post
            // Adopt the chapter as completed anyway, with at least one page.
            chapter.isCompleted = true
            ReadBook.nextTextChapter = chapter
            // A failed chapter records at least one page, e.g. pageSize 0 records 1.
            fragment.recordChapterPages(capturedNextIdx, chapter.pageSize.coerceAtLeast(1))
            view.moveToPage(1)
        }
    }
}

/** The layout listener of the next chapter's preload. */
internal fun PreloadNextProgressListener(
    textChapter: TextChapter,
    readView: ReadView,
    revision: Long,
    fragment: NativeNavigatorFragment,
    book: Book,
    nextChapterIndex: Int,
    centerIndex: Int,
): LayoutCallback = PreloadNextCallback(textChapter, readView, revision, fragment, book, nextChapterIndex, centerIndex)
