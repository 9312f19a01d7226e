/*
 * Commits a finished relayout of the current chapter and then carries out whichever jump was
 * queued on the fragment while the layout ran. Both callbacks post their work to the view's
 * message queue. They drop the result if a newer relayout generation has started or a different
 * book is open. On success it records page counts, installs the refreshed locator codec, and
 * handles the pending progression, page offset, highlight, character offset and table-of-contents
 * fragment in that order. It then reapplies decorations, redraws and emits the locator. On failure
 * it keeps the pages it already has and leaves exact short-book pagination.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.translation.NativeTranslationHighlightCoverageMode
import app.footnote.AnchorTable
import app.reader.engine.ReaderEngineState
import kotlin.jvm.internal.Ref

/**
 * tc, centerIndex and refreshedLocatorCodec are shared Ref cells, and they are read when the
 * posted block runs, not when the callback is built.
 */
class RelayoutCurrentAndAdjacentCallback(
    private val rv: ReadView,
    private val generation: Long,
    private val fragment: NativeNavigatorFragment,
    private val book: Book,
    private val tc: Ref.ObjectRef<TextChapter>,
    private val centerIndex: Ref.IntRef,
    private val chapters: List<BookChapter>,
    private val refreshedLocatorCodec: Ref.ObjectRef<NativeLocatorCodec?>,
) : LayoutCallback {
    override fun onLayoutCompleted() {
        rv.post {
            // A newer relayout has raised the generation counter, so this result is stale, and the
            // pending jumps are left for that newer pass.
            if (generation != fragment.currentChapterRelayoutGeneration.get()) return@post
            if (ReadBook.book?.bookUrl != book.bookUrl) return@post
            // The identity check clears the in-flight marker only when it still names this
            // chapter, so a newer relayout's marker is kept.
            if (fragment.currentChapterRelayout === tc.element) {
                fragment.currentChapterRelayout = null
            }
            // 把本章实测页数写回记录，并做短书页数预算检测。
            fragment.recordChapterPages(centerIndex.element, tc.element.pageSize)
            fragment.enforceShortBookPageBudget(tc.element.pageSize, chapters.size)
            ReadBook.applyTextChapter(tc.element)
            fragment.restoreTranslationPageAnchor(tc.element)
            // 用本章重排后得到的编解码器替换当前定位器编解码器。
            fragment.locatorCodec = refreshedLocatorCodec.element
            // The index is set only together with a non-null codec, so it never names a chapter
            // that has no codec.
            fragment.locatorCodecChapterIndex = if (refreshedLocatorCodec.element != null) centerIndex.element else null
            Log.d("NativeBoot", "relayoutCurrent: locator codec refreshed chapter=${centerIndex.element} ready=${refreshedLocatorCodec.element != null}")
            fragment.finalizePendingLandAtLastPage(tc.element)
            val pendingProgression = fragment.pendingChapterProgression
            // Example: progression 0.5 on 12 pages gives page 6, and 1.0 gives 12, which is
            // clamped to 11. With zero pages the value stays pending.
            if (pendingProgression != null && tc.element.pageSize > 0) {
                val targetPage = (pendingProgression * tc.element.pageSize).toInt().coerceIn(0, tc.element.pageSize - 1)
                ReadBook.jumpToPage(targetPage)
                fragment.pendingChapterProgression = null
            }
            val pendingPageOffset = fragment.pendingChapterPageOffset
            var settledStablePageRequest = false
            // This runs after the progression jump, so when both are set the page offset decides
            // the final page. Example: offset 40 on 30 pages clamps to 29.
            if (pendingPageOffset != null && tc.element.pageSize > 0) {
                val targetPage = pendingPageOffset.coerceIn(0, tc.element.pageSize - 1)
                ReadBook.jumpToPage(targetPage)
                fragment.pendingChapterPageOffset = null
                // 按本章索引结算页面跳转请求。
                fragment.stablePageCountController.settleSeek(centerIndex.element, targetPage)
                // Remembers that a seek was settled here, so the stable-page interaction is ended
                // only after the locator has been emitted below.
                settledStablePageRequest = true
            }
            // 待跳转高亮的落点按优先级解析：可见译文装饰页 > 译文覆盖页 > 按字符偏移定位。
            val pendingHighlight = fragment.pendingHighlightJumpLocator
            if (pendingHighlight != null) {
                // A decoration anchor counts only while that decoration is visible, which makes it
                // the first choice.
                val translationAnchor = fragment.translationDecorationAnchor(pendingHighlight)?.let {
                    if (fragment.isTranslationDecorationVisible(it)) it else null
                }
                val translationDecorationPage = translationAnchor?.let { fragment.findTranslationDecorationPage(tc.element, it) }?.takeIf { it >= 0 }
                val highlightCoverageAnchor = fragment.translationHighlightCoverageAnchor(pendingHighlight)?.let {
                    // The coverage anchor is used only when translation is on and the mode is
                    // TRANSLATION_ONLY.
                    if (!fragment.translationSnapshot.enabled) {
                        null
                    } else if (it.mode != NativeTranslationHighlightCoverageMode.TRANSLATION_ONLY) {
                        null
                    } else {
                        it
                    }
                }
                val highlightCoveragePage = highlightCoverageAnchor?.let { fragment.findTranslationCoveragePage(tc.element, it) }?.takeIf { it >= 0 }
                val targetPage = translationDecorationPage ?: highlightCoveragePage
                if (targetPage != null) {
                    ReadBook.jumpToPage(targetPage)
                } else {
                    // A negative result means the highlight was not found, so the reader does not
                    // move. The locator is cleared in either case.
                    val hlCharStart = fragment.locateHighlightInChapter(tc.element.content, pendingHighlight, tc.element.position)
                    if (hlCharStart >= 0) {
                        ReadBook.jumpToPage(tc.element.getPageIndexByCharIndex(hlCharStart))
                    }
                }
                fragment.pendingHighlightJumpLocator = null
            }
            val pendingCharOffset = fragment.pendingCharOffsetJump
            if (pendingCharOffset != null && tc.element.pageSize > 0) {
                val page = tc.element.getPageIndexByCharIndex(pendingCharOffset)
                // A negative page index falls back to the first page.
                ReadBook.jumpToPage(if (page >= 0) page else 0)
                fragment.pendingCharOffsetJump = null
            }
            val pendingToc = fragment.pendingTocFragment
            if (pendingToc != null && tc.element.pageSize > 0) {
                // A raw anchor from the chapter's own HTML tables wins. Otherwise the anchor table
                // is used only when it resolves into this chapter. The fragment is cleared even if
                // neither matches.
                val anchor = tc.element.htmlChapter?.tables?.rawAnchors?.get(pendingToc)
                val anchorTable = ReaderEngineState.anchorTable
                val target = anchorTable?.resolve(centerIndex.element, "#$pendingToc", LinkType.Internal)
                if (anchor != null || (target is AnchorTable.LinkTarget.Internal && target.chapterIndex == centerIndex.element)) {
                    // The cast holds because anchor is null only when the Internal-target branch
                    // of the condition passed.
                    val charOffset = anchor ?: (target as AnchorTable.LinkTarget.Internal).chapterPos
                    val page = tc.element.getPageIndexByCharIndex(charOffset)
                    ReadBook.jumpToPage(if (page >= 0) page else 0)
                }
                fragment.pendingTocFragment = null
            }
            // 搜索跳转：目标章即本章时应用待处理的搜索高亮。
            // A search aimed at another chapter stays pending until that chapter is laid out.
            fragment.applyPendingSearchHighlight(centerIndex.element)
            fragment.reapplyHighlightDecorationsForCurrentChapter()
            fragment.reapplyTtsUtteranceOnCurrentChapter()
            fragment.reapplyTtsTokenOnCurrentChapter()
            rv.resetPageDrawing()
            rv.refresh()
            if (!fragment.initialRestoreCompleted) fragment.completeInitialRestore()
            fragment.preloadForPaginationMode(centerIndex.element)
            // The locator is emitted after every jump, so listeners see the final page rather than
            // the page before the jump.
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            // The page-count update is sent only when this pass settled a seek and endInteraction
            // reports true.
            if (settledStablePageRequest && fragment.stablePageCountController.endInteraction()) {
                fragment._pageCountUpdates.tryEmit(Unit)
            }
        }
    }
    override fun onLayoutException(e: Throwable) {
        // The log is written on the calling thread, while the state changes below wait for the
        // post.
        Log.e("NativeBoot", "relayoutCurrent: chapter[${centerIndex.element}] onLayoutException", e)
        rv.post {
            if (generation != fragment.currentChapterRelayoutGeneration.get()) return@post
            if (ReadBook.book?.bookUrl != book.bookUrl) return@post
            if (fragment.currentChapterRelayout === tc.element) {
                fragment.currentChapterRelayout = null
            }
            // Marking the chapter completed lets it be applied with the partial pages it already
            // has.
            tc.element.isCompleted = true
            ReadBook.applyTextChapter(tc.element)
            // 布局异常：按已有页数（至少 1）记录本章页数。
            fragment.recordChapterPages(centerIndex.element, tc.element.pageSize.coerceAtLeast(1))
            // 布局异常：退出短书精确分页。
            fragment.fallBackFromShortBookExactPagination("current chapter relayout exception")
            // 取消挂在本章上的页面跳转请求。
            if (fragment.pendingChapterPageOffset != null) {
                fragment.pendingChapterPageOffset = null
                fragment.cancelPageDisplayInteraction()
            }
            rv.refresh()
            if (!fragment.initialRestoreCompleted) fragment.completeInitialRestore()
            // Unlike the success path, this preloads adjacent chapters directly rather than by
            // pagination mode.
            fragment.preloadAdjacentChapters(centerIndex.element)
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
        }
    }
}
