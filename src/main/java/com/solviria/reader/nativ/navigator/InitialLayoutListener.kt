/*
 * Handles layout events for the chapter an initial book open starts in, committing results to the
 * shared ReadBook state and to the fragment. Page callbacks may post one early partial render of
 * the page holding the start target. The completion callback picks the final page, refreshes the
 * view and finishes the initial restore, while the exception callback commits the chapter as
 * complete and falls back. Each commit runs later via readView.post and is dropped if the initial
 * token, the generation, the open book or the current chapter no longer match. Two shared
 * BooleanRefs carry partial-render state between callbacks.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutCallback
import kotlin.jvm.internal.Ref
import app.text.AppLog
import org.readium.r2.shared.publication.Locator
import android.os.SystemClock
import rendering.ContentRefresh.ViewRefresher
import app.translation.NativeTranslationSnapshot

/**
 * `initReadBook` 起点章节的分页回调：
 *  - 起点所在页一排好就先渲染出来（partial），按翻译锚点或起点字符位置判断命中页；
 *  - 整章排完后按翻译锚点 / 字符位置 / progression 定位最终页，再完成初始恢复；
 *  - 排版异常时把章节标记为完成并回退，仍然完成初始恢复。
 */
internal class InitialLayoutListener(
    private val initialPartialRenderScheduled: Ref.BooleanRef,
    private val restoredTranslationAnchor: NativeNavigatorFragment.TranslationPageAnchor?,
    private val fragment: NativeNavigatorFragment,
    private val restoreTranslatedPageByProgression: Boolean,
    private val readView: ReadView,
    private val visibleStartChapterIndex: Int,
    private val startChapterIndex: Int,
    private val hasVisibleStartHighlight: Boolean,
    private val tc: TextChapter,
    private val pendingInit: Locator?,
    private val standardStartTarget: Pair<Int, Int>?,
    private val explicitStartChapterPos: Int?,
    private val visibleStartProgression: Double,
    private val initialToken: Long,
    private val initialGeneration: Long,
    private val book: Book,
    private val initialPartialContentRendered: Ref.BooleanRef,
    private val openStartedAt: Long,
    private val chapters: List<BookChapter>,
    private val preciseStartChapterPos: Int?,
    private val initialLayoutSnapshot: Ref.ObjectRef<NativeTranslationSnapshot?>,
) : LayoutCallback {
    /**
     * Runs once per laid-out page to decide whether that page holds the start target. With a
     * translation anchor, the fragment's anchor match decides. Otherwise an unresolved char
     * position skips the partial render.
     */
    override fun onLayoutPageCompleted(index: Int, page: TextPage) {
        // Once the flag below is set, later pages return here, so at most one partial post is
        // queued.
        if (initialPartialRenderScheduled.element) return
        val shouldRenderPartial = if (restoredTranslationAnchor != null) {
            fragment.pageMatchesTranslationAnchor(page, restoredTranslationAnchor)
        } else {
            // A translated restore by progression has no char target, so no partial render is
            // tried and the final page comes from progression on completion.
            if (restoreTranslatedPageByProgression) return
            val targetCharPos = resolveVisibleStartChapterPos(
                visibleStartChapterIndex, startChapterIndex, hasVisibleStartHighlight, fragment,
                tc, pendingInit, standardStartTarget, explicitStartChapterPos, visibleStartProgression,
            ) ?: return
            // The page's source range is used when known; otherwise the span runs half-open from
            // chapterPosition over charSize. E.g. start 1200 and charSize 800 cover 1200..1999, so
            // target 2000 falls on the next page.
            val pageRange = fragment.sourceRangeOfPage(page)
            val pageStart = pageRange?.first ?: page.chapterPosition
            val pageEnd = pageRange?.second ?: (pageStart + page.charSize)
            targetCharPos in pageStart until pageEnd
        }
        if (!shouldRenderPartial) return
        // The flag is set before posting, not inside the post, so pages finishing before the post
        // runs cannot queue a second one. The post may still bail out and leave no partial render.
        initialPartialRenderScheduled.element = true
        readView.post {
            // These guards run later on the view's thread and drop the render if the initial token
            // is no longer current, the generation changed, the restore already finished or a
            // style refresh is pending.
            if (!fragment.viewportState.isInitialCurrent(initialToken)) return@post
            if (fragment.generationChangedSinceInitialLoad(initialGeneration, readView)) return@post
            if (fragment.initialRestoreCompleted) return@post
            if (fragment.pendingInitialStyleRefresh) return@post
            // 内容视图的尺寸与当前 viewport 不一致时不渲染。
            val cv = readView.curPage.contentTextView
            val currentViewport = NativeViewport(cv.width, cv.height)
            if (!fragment.viewportState.matches(currentViewport)) return@post
            val currentBook = ReadBook.book
            if (currentBook?.bookUrl != book.bookUrl) return@post
            if (initialPartialContentRendered.element) return@post
            // partial 回调同样要过 chapterIndex 相等性 gate：布局期间章节被挪走则丢弃这次提交。
            val currentBookDur = ReadBook.durChapterIndex
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(visibleStartChapterIndex, currentBookDur)) {
                Log.w(
                    "NativeBoot",
                    "initReadBook PARTIAL: stale callback dropped - chapter moved " +
                        "(was=$visibleStartChapterIndex now=$currentBookDur)",
                )
                return@post
            }
            // The partial commit writes the chapter and the matched page's index straight into
            // ReadBook.
            val rb = ReadBook
            rb.curTextChapter = tc
            rb.pageIndex = index
            // progression 有效（>0）时按它估算本章页数并记录。
            val estimatedChapterPageCount = if (visibleStartProgression > 0.0) {
                NativeNavigatorFragment.estimatedRestoredChapterPageCount(
                    index,
                    visibleStartProgression,
                    tc.pageSize,
                ).also { fragment.recordChapterPages(visibleStartChapterIndex, it, pageCountIsExact = false) }
            } else null
            readView.upContent()
            ViewRefresher.refresh(readView)
            // Listeners get pendingInit when present, else the fragment's current locator value.
            fragment.paginationListener?.onPageChanged(
                pendingInit ?: fragment._currentLocator.value,
            )
            // This flag records that a partial page was actually shown. onLayoutCompleted reads it
            // to decide whether to choose the page itself.
            initialPartialContentRendered.element = true
            logOpenStage(
                openStartedAt,
                "partial_content_done",
                "pageIndex=$index estimatedChapterPages=${estimatedChapterPageCount ?: "pending"}",
            )
        }
    }

    override fun onLayoutCompleted() {
        Log.d(
            "NativeBoot",
            "initReadBook LAYOUT: chapter[$visibleStartChapterIndex] " +
                "onLayoutCompleted pageSize=${tc.pageSize}",
        )
        // Logged before posting, so the stage time marks layout finishing rather than the later
        // commit.
        logOpenStage(openStartedAt, "chapter_layout_ready", "pageSize=${tc.pageSize}")
        // Unlike the partial path, this commit checks only token, generation, book and chapter,
        // not restore completion, style refresh or viewport.
        readView.post {
            if (!fragment.viewportState.isInitialCurrent(initialToken)) return@post
            if (fragment.generationChangedSinceInitialLoad(initialGeneration, readView)) return@post
            // 回调触发前已打开了别的书时丢弃这次回调。
            val initialCurrentBook = ReadBook.book
            if (initialCurrentBook?.bookUrl != book.bookUrl) {
                Log.w(
                    "NativeBoot",
                    "initReadBook LAYOUT: stale callback dropped — current book changed " +
                        "(was=${book.bookUrl} now=${initialCurrentBook?.bookUrl})",
                )
                return@post
            }
            // 校验布局期间 ReadBook 的章节有没有被挪走，挪走就丢弃这次提交。
            val currentBookDur = ReadBook.durChapterIndex
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(visibleStartChapterIndex, currentBookDur)) {
                Log.w(
                    "NativeBoot",
                    "initReadBook LAYOUT: stale callback dropped - chapter moved " +
                        "(was=$visibleStartChapterIndex now=$currentBookDur)",
                )
                return@post
            }
            ReadBook.curTextChapter = tc
            // The exact page count is recorded first, then checked against the short-book budget
            // together with the chapter count.
            fragment.recordChapterPages(visibleStartChapterIndex, tc.pageSize)
            fragment.enforceShortBookPageBudget(tc.pageSize, chapters.size)
            // The target is resolved again against the fully laid-out chapter content.
            val finalResolvedCharPos = resolveVisibleStartChapterPos(
                visibleStartChapterIndex, startChapterIndex, hasVisibleStartHighlight, fragment,
                tc, pendingInit, standardStartTarget, explicitStartChapterPos, visibleStartProgression,
            )
            // This applies only with an online source: a resolved position that differs from
            // preciseStartChapterPos forces a new page choice even after a partial render. E.g.
            // precise 500 but resolved 620.
            val chapterChangedDuringLayout =
                fragment.onlineChapterSource != null && finalResolvedCharPos != null &&
                    finalResolvedCharPos != preciseStartChapterPos
            // When a partial page was shown and the position is unchanged, the page index set
            // there is kept. The pageSize > 0 check keeps coerceIn's upper bound non-negative.
            if ((!initialPartialContentRendered.element || chapterChangedDuringLayout) && tc.pageSize > 0) {
                // Page choice order is: a non-negative translation anchor page, then progression
                // when restoring translated pages by progression, else the page holding the
                // resolved char, else progression. E.g. pageSize 10 and progression 0.37 give page
                // 3; progression 1.0 gives 10, clamped to 9.
                val idx = (if (restoredTranslationAnchor != null) {
                    fragment.findTranslationAnchorPage(tc, restoredTranslationAnchor)
                        ?.takeIf { it >= 0 }
                } else null)
                    ?: if (restoreTranslatedPageByProgression) {
                        (tc.pageSize * visibleStartProgression).toInt()
                            .coerceIn(0, tc.pageSize - 1)
                    } else {
                        finalResolvedCharPos?.let(tc::getPageIndexByCharIndex)?.takeIf { it >= 0 }
                            ?: (tc.pageSize * visibleStartProgression).toInt()
                                .coerceIn(0, tc.pageSize - 1)
                    }
                ReadBook.durPageIndex = idx
                Log.d(
                    "NativeBoot",
                    "initReadBook LAYOUT: applied initial pageIdx=$idx " +
                        "durChapterPos=${ReadBook.durChapterPos}",
                )
            }
            // When completeInitialLayout returns true, the refresh and restore steps below are
            // skipped.
            if (fragment.completeInitialLayout(initialToken, tc)) return@post
            Log.d(
                "NativeBoot",
                "initReadBook LAYOUT: ReadBook.curTextChapter assigned, calling readView.upContent()",
            )
            readView.upContent()
            ViewRefresher.refresh(readView)
            logOpenStage(openStartedAt, "up_content_done")
            Log.d(
                "NativeBoot",
                "initReadBook LAYOUT: readView.upContent() returned — page should now render",
            )
            // Highlights and TTS marks are reapplied after the content is rebuilt, then the page
            // is refreshed again so they draw on it.
            fragment.reapplyHighlightDecorationsForCurrentChapter()
            fragment.reapplyTtsUtteranceOnCurrentChapter()
            fragment.reapplyTtsTokenOnCurrentChapter()
            readView.refreshPage()
            ViewRefresher.refresh(readView)
            // The restore uses whatever snapshot the shared ref holds at this moment. Then the
            // locator is emitted and listeners are told before preloading.
            fragment.completeInitialRestore(initialLayoutSnapshot.element)
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            fragment.preloadForPaginationMode(visibleStartChapterIndex)
        }
    }

    /**
     * A failure still ends the initial open, after the same token, generation, book and chapter
     * guards as the success path.
     */
    override fun onLayoutException(e: Throwable) {
        AppLog.error(
            "NativeNavigatorFragment chapter[$startChapterIndex] layout failed",
            e,
        )
        Log.e("NativeBoot", "initReadBook LAYOUT: chapter[$startChapterIndex] onLayoutException", e)
        readView.post {
            if (!fragment.viewportState.isInitialCurrent(initialToken)) return@post
            if (fragment.generationChangedSinceInitialLoad(initialGeneration, readView)) return@post
            val initialCurrentBook = ReadBook.book
            if (initialCurrentBook?.bookUrl != book.bookUrl) return@post
            // 章节已变化时异常回调同样丢弃，不破坏新章提交。
            val errorCurrentBook = ReadBook
            if (!NativeNavigatorFragment.isInitialChapterCallbackCurrent(visibleStartChapterIndex, errorCurrentBook.durChapterIndex)) {
                Log.w(
                    "NativeBoot",
                    "initReadBook ERROR: stale callback dropped - chapter moved " +
                        "(was=$visibleStartChapterIndex now=${errorCurrentBook.durChapterIndex})",
                )
                return@post
            }
            // Mark the chapter complete before publishing it.
            tc.completed = true
            errorCurrentBook.curTextChapter = tc
            if (fragment.completeInitialLayout(initialToken, tc)) return@post
            // A page size of 0 after the failure is recorded as 1.
            fragment.recordChapterPages(
                chapterIndex = visibleStartChapterIndex,
                realPageSize = tc.pageSize.coerceAtLeast(1),
            )
            // Exact short-book pagination is abandoned here, and adjacent chapters are preloaded
            // instead of the pagination-mode preload used on success.
            fragment.fallBackFromShortBookExactPagination("initial chapter layout exception")
            ViewRefresher.refresh(readView)
            fragment.completeInitialRestore(initialLayoutSnapshot.element)
            fragment.emitCurrentLocator()
            fragment.paginationListener?.onPageChanged(fragment._currentLocator.value)
            fragment.preloadAdjacentChapters(visibleStartChapterIndex)
        }
    }
}

/** Logs how long opening the book has taken when it reached [stage] (clock: elapsedRealtime). */
private fun logOpenStage(openStartedAt: Long, stage: String, detail: String? = null) {
    // A null or blank detail adds nothing; otherwise it is appended after one space.
    val suffix = detail?.takeUnless { it.isBlank() }?.let { " $it" } ?: ""
    Log.d("NativeBoot", "openStage=$stage elapsedMs=${SystemClock.elapsedRealtime() - openStartedAt}$suffix")
}

/**
 * Char position to open chapter [visibleStartChapterIndex] at: an explicit position of the start
 * chapter, then the standard start target of that chapter, else the position the initial locator
 * [pendingInit] gives (its located highlight, or the chapter start at progression 0); null while
 * it is not known yet.
 */
private fun resolveVisibleStartChapterPos(
    visibleStartChapterIndex: Int,
    startChapterIndex: Int,
    hasVisibleStartHighlight: Boolean,
    fragment: NativeNavigatorFragment,
    tc: TextChapter,
    pendingInit: Locator?,
    standardStartTarget: Pair<Int, Int>?,
    explicitStartChapterPos: Int?,
    visibleStartProgression: Double,
): Int? {
    // The explicit position counts only when the visible chapter is the start chapter, and the
    // standard target only when its first element names the visible chapter. E.g. target (4, 900)
    // gives 900 for chapter 4 and null for chapter 5.
    val precise = explicitStartChapterPos?.takeIf { visibleStartChapterIndex == startChapterIndex }
        ?: standardStartTarget?.takeIf { it.first == visibleStartChapterIndex }?.second
    // The highlight is searched in the chapter text only when the start has a visible highlight
    // and a pending locator exists.
    val located = if (hasVisibleStartHighlight && pendingInit != null) {
        fragment.locateHighlightInChapter(tc.content, pendingInit, visibleStartChapterIndex)
    } else {
        null
    }
    // A null result makes the partial path skip rendering, and makes the final path fall back to
    // progression.
    return NativeNavigatorFragment.initialChapterPosition(precise, visibleStartProgression, hasVisibleStartHighlight, located)
}
