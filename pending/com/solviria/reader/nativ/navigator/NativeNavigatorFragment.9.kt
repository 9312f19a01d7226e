package com.solviria.reader.nativ.navigator

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import readbook.ReadBookHolder

class NativeNavigatorFragment : NavigatorFragment(), h_2, a_2 {

    internal val stablePageCountController = StablePageCountController()

    internal var readView: ReadView? = null
    internal var currentBook: Book? = null
    internal var allChapters: List<BookChapter>? = null
    internal var shortBookExactPaginationEnabled: Boolean = false
    internal var shortBookExactPaginationJob: Job? = null
    internal var shortBookExactPaginationCenterIndex: Int = -1
    internal var lookaheadNextChapter: TextChapter? = null
    internal var lookaheadIndex: Int = -1
    internal var lookaheadLoadingIndex: Int = -1
    internal var adjacentNextLoadingIndex: Int = -1
    @Volatile
    internal var translationConfigurationRevision: Long = 0L
    internal var hiddenEmptyChapterIndices: Set<Int> = emptySet()

    /**
     * 异步预加载当前章及相邻章节；命中的 lookahead 会直接交给 [ReadBookHolder]。
     * 命中的极短章（1 页）还会额外预加载 N+2 章。
     */
    internal fun preloadAdjacentChapters(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val revision = translationConfigurationRevision

        val nextIdx = nextVisibleChapterIndex(
            centerChapterIndex = centerIndex,
            chapterCount = chapters.size,
            emptyChapterIndices = hiddenEmptyChapterIndices
        )

        // lookahead 命中：N+2 变成 N+1，直接从 lookahead 取出，无需重新排版。
        val existingLookahead = lookaheadNextChapter
        // The lookahead is only reused when it sits exactly at the new N+1, no next layout is
        // pending, and the holder still has the same book; otherwise a chapter laid out for
        // another book or position could be installed.
        if (existingLookahead != null && nextIdx != null && lookaheadIndex == nextIdx &&
            ReadBookHolder.pendingNextLayout() == null &&
            ReadBookHolder.book()?.bookUrl == book.bookUrl
        ) {
            ReadBookHolder.setPrefetched(existingLookahead)
            recordChapterPages(
                existingLookahead.position,
                existingLookahead.pageSize.coerceAtLeast(1),
                existingLookahead.isCompleted
            )
            rv.refresh(1)
            lookaheadNextChapter = null
            lookaheadIndex = -1
            // A completed chapter with exactly one page is used up after a single page turn, so
            // N+2 is requested at once to keep the page after it ready.
            if (existingLookahead.isCompleted && existingLookahead.pageSize == 1) {
                preloadForwardLookahead(centerIndex)
            }
        } else if (lookaheadIndex != -1 && (nextIdx == null || lookaheadIndex != nextIdx)) {
            lookaheadNextChapter = null
            lookaheadIndex = -1
        }

        // 排版当前章节，配置版本变化时取消。
        if (centerIndex in chapters.indices && ReadBookHolder.loadingCurrent() == null) {
            lifecycleScope.launch(Dispatchers.Default) {
                val centerLayout = layoutChapter(book, chapters, centerIndex) ?: return@launch
                // Layout runs on Dispatchers.Default, so the revision is re-read after it
                // finishes; if the translation configuration changed meanwhile, the stale layout
                // is cancelled instead of being handed a listener.
                if (revision != translationConfigurationRevision) {
                    centerLayout.cancelLayout()
                    return@launch
                }
                centerLayout.setProgressListener(
                    PreloadCenterProgressListener(
                        centerIndex = centerIndex,
                        textChapter = centerLayout,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book
                    )
                )
            }
        }

        // 预加载 N+1。
        if (nextIdx != null
            && ReadBookHolder.pendingNextLayout() == null
            && lookaheadLoadingIndex != nextIdx
            && adjacentNextLoadingIndex != nextIdx
        ) {
            adjacentNextLoadingIndex = nextIdx
            lifecycleScope.launch(Dispatchers.Default) {
                val textChapter = layoutChapter(book, chapters, nextIdx) ?: run {
                    // The marker is cleared on the view's thread, and only when it still names
                    // this index and the book is unchanged, so a newer request's marker is not
                    // wiped.
                    rv.post {
                        if (revision != translationConfigurationRevision) return@post
                        if (
                            ReadBookHolder.book()?.bookUrl == book.bookUrl &&
                            adjacentNextLoadingIndex == nextIdx
                        ) {
                            adjacentNextLoadingIndex = -1
                        }
                    }
                    return@launch
                }
                if (revision != translationConfigurationRevision) {
                    textChapter.cancelLayout()
                    return@launch
                }
                textChapter.setProgressListener(
                    PreloadNextProgressListener(
                        textChapter = textChapter,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book,
                        nextChapterIndex = nextIdx,
                        centerIndex = centerIndex
                    )
                )
            }
        }

        val prevIdx = previousVisibleChapterIndex(
            centerChapterIndex = centerIndex,
            chapterCount = chapters.size,
            emptyChapterIndices = hiddenEmptyChapterIndices
        )

        // 预加载 N-1。
        if (prevIdx != null && ReadBookHolder.pendingPrevLayout() == null) {
            lifecycleScope.launch(Dispatchers.Default) {
                val prevChapter = layoutChapter(book, chapters, prevIdx) ?: return@launch

                if (revision != translationConfigurationRevision) {
                    prevChapter.cancelLayout()
                    return@launch
                }

                prevChapter.setProgressListener(
                    PreloadPrevProgressListener(
                        prevIdx = prevIdx,
                        textChapter = prevChapter,
                        readView = rv,
                        revision = revision,
                        fragment = this@NativeNavigatorFragment,
                        book = book,
                        centerIndex = centerIndex
                    )
                )
            }
        }
    }

    /**
     * 按分页模式选择后台布局策略：短书精确分页或相邻章节预加载。
     * 中心章变化时取消进行中的精确分页任务。
     */
    internal fun preloadForPaginationMode(centerIndex: Int) {
        if (shortBookExactPaginationEnabled) {
            // A running exact-pagination job is kept while the center is unchanged;
            // preloadShortBookExactly returns early while it is active, so a new center must
            // cancel it first.
            if (shortBookExactPaginationJob?.isActive == true &&
                shortBookExactPaginationCenterIndex != centerIndex
            ) {
                shortBookExactPaginationJob?.cancel()
                shortBookExactPaginationJob = null
            }
            preloadShortBookExactly(centerIndex)
        } else {
            preloadAdjacentChapters(centerIndex)
        }
    }

    /**
     * 预加载 N+2 章；仅当当前章为中心章且 N+1 已就绪时启动，否则推迟。
     */
    internal fun preloadForwardLookahead(centerIndex: Int) {
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return
        val revision = translationConfigurationRevision
        // For example, center 5 gives lookahead 7; with 7 chapters (indices 0 to 6) nothing is
        // loaded.
        val lookaheadIdx = centerIndex + 2
        if (lookaheadIdx >= chapters.size || lookaheadIndex == lookaheadIdx || lookaheadLoadingIndex == lookaheadIdx) {
            return
        }
        // N+2 is only started once the holder's current chapter is this center and its next layout
        // exists, so a slot is not taken before N+1 is ready.
        if (ReadBookHolder.currentChapterIndex() != centerIndex || ReadBookHolder.pendingNextLayout() == null) {
            Log.d("NativeBoot", "preload lookahead[$lookaheadIdx] deferred until next chapter is ready center=$centerIndex")
            return
        }
        // Set before launching so that a second call made before the coroutine runs hits the guard
        // and returns.
        lookaheadLoadingIndex = lookaheadIdx
        lifecycleScope.launch(Dispatchers.Default) {
            val textChapter = layoutChapter(book, chapters, lookaheadIdx) ?: run {
                rv.post {
                    if (revision != translationConfigurationRevision) return@post
                    if (
                        ReadBookHolder.book()?.bookUrl == book.bookUrl &&
                        lookaheadLoadingIndex == lookaheadIdx
                    ) {
                        lookaheadLoadingIndex = -1
                    }
                }
                return@launch
            }
            // Same stale-revision check as for N+1: a layout finished under an old configuration
            // is cancelled.
            if (revision != translationConfigurationRevision) {
                textChapter.cancelLayout()
                return@launch
            }
            textChapter.setProgressListener(
                PreloadLookaheadProgressListener(
                    textChapter = textChapter,
                    readView = rv,
                    revision = revision,
                    fragment = this@NativeNavigatorFragment,
                    book = book,
                    lookaheadIdx = lookaheadIdx
                )
            )
        }
    }

    /**
     * 短书精确分页：按 [ShortBookExactPaginationPolicy] 给出的顺序在后台排版章节。
     * 已有准确页数的章节，以及已缓存且有页数的相邻章节，交给策略决定顺序。
     */
    private fun preloadShortBookExactly(centerIndex: Int) {
        // Only one exact-pagination job runs at a time; the order is computed again only after the
        // previous job ends or is cancelled.
        if (shortBookExactPaginationJob?.isActive == true) return
        val book = currentBook ?: return
        val chapters = allChapters ?: return
        val rv = readView ?: return

        val exactChapterIndices = mutableSetOf<Int>()
        chapters.indices.forEach { index ->
            if (stablePageCountController.isChapterPageExact(index)) {
                exactChapterIndices.add(index)
            }
        }

        val steadyNextCachedChapterIndices = mutableSetOf<Int>()
        // Neighbours count as cached only when the holder has no pending layout on that side and a
        // positive page count is already recorded; the policy then decides where they go in the
        // order.
        previousVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            ?.takeIf { ReadBookHolder.pendingPrevLayout() == null && stablePageCountController.chapterPageCount(it) > 0 }
            ?.let { steadyNextCachedChapterIndices.add(it) }
        nextVisibleChapterIndex(centerIndex, chapters.size, hiddenEmptyChapterIndices)
            ?.takeIf { ReadBookHolder.pendingNextLayout() == null && stablePageCountController.chapterPageCount(it) > 0 }
            ?.let { steadyNextCachedChapterIndices.add(it) }

        val chapterOrder = ShortBookExactPaginationPolicy.chapterLayoutOrder(
            chapters.size,
            centerIndex,
            exactChapterIndices,
            steadyNextCachedChapterIndices
        )
        // Recorded before launching so that preloadForPaginationMode can tell whether the running
        // job belongs to a different center.
        shortBookExactPaginationCenterIndex = centerIndex
        shortBookExactPaginationJob = lifecycleScope.launch(Dispatchers.Default) {
            preloadShortBookExactlyTask(
                chapterOrder = chapterOrder,
                fragment = this@NativeNavigatorFragment,
                book = book,
                chapters = chapters,
                centerIndex = centerIndex,
                readView = rv
            )
        }
    }

}
