/*
 * Handles the layout events of a chapter preloaded ahead of the current one at lookaheadIdx. Each
 * event decides whether the chapter becomes ReadBook.nextTextChapter or is staged in
 * fragment.lookaheadNextChapter and lookaheadIndex. Every event first posts to readView and then
 * drops stale work, either by a translation-revision mismatch or by a bookUrl mismatch. It also
 * clears fragment.lookaheadLoadingIndex only when that index still names this chapter. The first
 * laid-out page can place the chapter early, and completion records its final page count. An empty
 * chapter is marked hidden, and its TextChapter instance is taken out of both the staging fields
 * and nextTextChapter.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import util.atLeast

/**
 * Layout callback for the forward lookahead chapter.
 *
 * The chapter is only set as the reader's next chapter once its first page is laid out
 * while the current chapter is the one right before it and no next chapter is set yet.
 * Otherwise it is staged as [NativeNavigatorFragment.lookaheadNextChapter].
 */
private class PreloadForwardLookaheadLayoutCallback(
    private val textChapter: TextChapter,
    private val readView: ReadView,
    private val layoutRevision: Long,
    private val fragment: NativeNavigatorFragment,
    private val book: Book,
    private val lookaheadIdx: Int,
) : LayoutCallback {

    override fun onLayoutCompleted() {
        readView.post {
            if (layoutRevision != fragment.translationConfigurationRevision) {
                return@post
            }
            val ctx = ReadBook
            if (ctx.book?.bookUrl != book.bookUrl) {
                return@post
            }
            // A loading marker set for a different index by a newer lookahead is left in place.
            if (fragment.lookaheadLoadingIndex == lookaheadIdx) {
                fragment.lookaheadLoadingIndex = -1
            }
            if (!NativeChapterContentPolicy.hasVisibleContent(textChapter)) {
                Log.d(
                    "NativeBoot",
                    "preload lookahead[$lookaheadIdx] has no visible content -> hide",
                )
                fragment.hiddenEmptyChapterIndices =
                    fragment.hiddenEmptyChapterIndices + lookaheadIdx
                fragment.recordChapterPages(lookaheadIdx, 0)
                // The identity check removes only this exact TextChapter instance, not another
                // object loaded for the same index.
                if (fragment.lookaheadNextChapter === textChapter) {
                    fragment.lookaheadNextChapter = null
                    fragment.lookaheadIndex = -1
                }
                if (ctx.nextTextChapter === textChapter) {
                    ctx.nextTextChapter = null
                    readView.refresh(1)
                }
                val center = ctx.durChapterIndex
                // For example, with lookaheadIdx 5 and current chapter 4, the hidden chapter was
                // the direct next one. The preload around chapter 4 therefore runs again.
                if (center == lookaheadIdx - 1) {
                    fragment.preloadAdjacentChapters(center)
                }
                return@post
            }
            // This overwrites any partial count recorded when the first page was laid out with the
            // final page count.
            fragment.recordChapterPages(lookaheadIdx, textChapter.pageSize.atLeast(1))
            fragment.reapplyHighlightDecorationsOnChapter(textChapter)
            // The chapter is already staged or placed as the next chapter, for example by
            // onLayoutPageCompleted, so the page count and highlights are all that change.
            if (fragment.lookaheadNextChapter === textChapter ||
                ctx.nextTextChapter === textChapter
            ) {
                return@post
            }
            val center = ctx.durChapterIndex
            // For example, with lookaheadIdx 5 and current chapter 5 or 7, the reader has reached
            // or passed this chapter, so it is not staged.
            if (center >= lookaheadIdx) return@post
            fragment.lookaheadNextChapter = textChapter
            fragment.lookaheadIndex = lookaheadIdx
        }
    }

    override fun onLayoutException(e: Throwable) {
        readView.post {
            if (layoutRevision != fragment.translationConfigurationRevision) {
                return@post
            }
            if (ReadBook.book?.bookUrl != book.bookUrl) {
                return@post
            }
            if (fragment.lookaheadLoadingIndex == lookaheadIdx) {
                fragment.lookaheadLoadingIndex = -1
            }
            // A failed layout still counts as at least one page.
            textChapter.isCompleted = true
            fragment.recordChapterPages(
                lookaheadIdx,
                textChapter.pageSize.atLeast(1),
            )
            // Unlike onLayoutCompleted, a failed chapter is staged without checking whether it is
            // already placed or where the reader is.
            fragment.lookaheadNextChapter = textChapter
            fragment.lookaheadIndex = lookaheadIdx
        }
    }

    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
        // Only the first page can trigger early placement. An empty chapter is left to
        // onLayoutCompleted, which hides it.
        if (index != 0) return
        if (!NativeChapterContentPolicy.hasVisibleContent(textChapter)) return
        readView.post {
            if (layoutRevision != fragment.translationConfigurationRevision) {
                return@post
            }
            val ctx = ReadBook
            if (ctx.book?.bookUrl != book.bookUrl) return@post
            if (fragment.lookaheadLoadingIndex == lookaheadIdx) {
                fragment.lookaheadLoadingIndex = -1
            }
            // For example, with current chapter 4, lookaheadIdx 5 and no next chapter set, the
            // chapter is placed while the rest of it is still being laid out. Otherwise it is only
            // staged.
            if (ctx.durChapterIndex == lookaheadIdx - 1 && ctx.nextTextChapter == null) {
                ctx.nextTextChapter = textChapter
                // The page count may be partial here, so it is at least 1. The completed layout
                // records the final count again.
                fragment.recordChapterPages(lookaheadIdx, textChapter.pageSize.atLeast(1), false)
                fragment.reapplyHighlightDecorationsOnChapter(textChapter)
                readView.moveToPage(1, animate = false)
                fragment.lookaheadNextChapter = null
                fragment.lookaheadIndex = -1
            } else {
                fragment.lookaheadNextChapter = textChapter
                fragment.lookaheadIndex = lookaheadIdx
            }
        }
    }
}

/** The layout listener of the look-ahead chapter's preload. */
internal fun PreloadLookaheadProgressListener(
    textChapter: TextChapter,
    readView: ReadView,
    revision: Long,
    fragment: NativeNavigatorFragment,
    book: Book,
    lookaheadIdx: Int,
): LayoutCallback = PreloadForwardLookaheadLayoutCallback(textChapter, readView, revision, fragment, book, lookaheadIdx)
