package com.solviria.reader.nativ.navigator

import book.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.color.FootnoteRouteEntry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.n_2
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Locator
import app.translation.NativeTranslationSnapshot

class NativeNavigatorFragment : NavigatorFragment, h_2, org.readium.r2.navigator.a_2 {

    /**
     * 导航/渲染事件回调。
     */
    interface PaginationListener {
        fun onPageChanged(locator: Locator) {}
        fun onTableOfContentsChanged() {}
        fun onOnlineChapterNavigationState(state: OnlineChapterNavigationState) {}
        fun onPageLoaded() {}
    }

    internal val _currentLocator: n_2<Locator>
    internal val viewportState: NativeViewportState
    internal val stablePageCountController: StablePageCountController
    internal val currentChapterRelayoutGeneration: AtomicLong

    internal var readView: ReadView? = null
    internal var pendingTtsUtterance: List<Decoration> = emptyList()
    internal var pendingTtsToken: List<Decoration> = emptyList()
    internal var ttsUtteranceFresh = false
    internal var ttsTokenFresh = false

    internal var pendingTranslationSnapshot: NativeTranslationSnapshot? = null
    @Volatile
    internal var translationSnapshot: NativeTranslationSnapshot = NativeTranslationSnapshot()
    private val translationChapterSources = ConcurrentHashMap<Int, TranslationChapterSource>()
    private val translationSourceRevision = AtomicLong(0)

    internal var initialTextChapter: TextChapter? = null

    /** 精确分页 coroutine 引用。 */
    internal var shortBookExactPaginationJob: Job? = null
    internal var shortBookExactPaginationCenterIndex: Int = -1
    private var currentChapterRelayoutJob: Job? = null
    @Volatile
    internal var currentChapterRelayout: TextChapter? = null
    private var translationRelayoutDebounceJob: Job? = null

    /** txt 书籍时为 true，影响 TTS decoration 应用后的刷新策略。 */
    internal var isTxtBook: Boolean = false

    private var paginationListener: PaginationListener? = null
    @Volatile
    internal var initialRestoreCompleted = false
    @Volatile
    internal var initialContentChapter: TextChapter? = null
    internal var pendingSearchHighlight: PendingSearchHighlight? = null
    internal var pendingInitialStyleRefresh = false
    internal var pendingTranslationPageAnchor: TranslationPageAnchor? = null

    /**
     * 应用搜索高亮 decoration：空列表清除高亮；否则按首个 Locator 定位章节并高亮，
     * 目标章节尚未就绪时先记录为 [pendingSearchHighlight]。
     */
    private suspend fun applySearchDecorations(decorations: List<Decoration>) {
        if (decorations.isEmpty()) {
            // 空列表：清除当前页的搜索高亮与待应用的搜索高亮。
            cancelSearchHighlight()
            return
        }
        val first = decorations.firstOrNull() ?: return
        val locator = first.f()
        // A decoration without a non-empty query string is ignored, and the current highlight
        // stays.
        val query = locator.h().e()?.takeIf { it.isNotEmpty() } ?: return
        val textBefore = locator.h().d().orEmpty()
        // ordinalInHref 取自 decoration extras，charOffsetInChapter 取自 locator 的 locations。
        val ordinalInHref = (first.d()["nativeOrdinalInHref"] as? Int)?.coerceAtLeast(0) ?: 0
        val charOffsetInChapter = (locator.f().e()["charOffsetInChapter"] as? Number)?.toInt() ?: -1

        val ck = resolveChapterIndexFromLocator(locator)
        // When the locator names no chapter, the current chapter is the target.
        val targetChapterIndex = ck ?: ReadBook.currentChapterIndex()
        val isCurrent = targetChapterIndex == ReadBook.currentChapterIndex()
        if (isCurrent) {
            val currentChapter = ReadBook.currentChapter()
            // The current chapter has no pages yet, so the highlight is kept pending instead of
            // applied now.
            if (currentChapter == null || currentChapter.pageSize <= 0) {
                pendingSearchHighlight = PendingSearchHighlight(
                    targetChapterIndex,
                    query,
                    textBefore,
                    ordinalInHref,
                    charOffsetInChapter,
                )
            } else {
                applySearchHighlightToCurrentChapter(query, textBefore, ordinalInHref, charOffsetInChapter)
            }
        } else {
            pendingSearchHighlight = PendingSearchHighlight(
                targetChapterIndex,
                query,
                textBefore,
                ordinalInHref,
                charOffsetInChapter,
            )
            // The highlight is stored before the jump so that it is already pending when the
            // target chapter is ready.
            ReadBook.jumpToChapter(targetChapterIndex, 0)
        }
    }

    /**
     * 在当前章节中定位搜索命中，跳到命中所在页，并在页面刷新后标记命中的 column。
     */
    internal fun applySearchHighlightToCurrentChapter(
        query: String,
        textBefore: String,
        ordinalInHref: Int,
        charOffsetInChapter: Int = -1,
    ) {
        val chapter = ReadBook.currentChapter() ?: return
        val rv = readView ?: return
        if (chapter.pageSize <= 0) return
        if (query.isEmpty()) return
        val chapterContent = chapter.content
        if (chapterContent.isEmpty()) return

        // 定位命中位置：先按 textBefore + ordinalInHref 查找；失败时以 charOffsetInChapter 为提示，
        // 先精确校验，再在 ±200 字符窗口内查找；仍失败则交给 [tryRecoverByScanningAdjacent]。
        val length = query.length
        val localKmpPos = locateSearchHit(chapterContent, textBefore, query, ordinalInHref)

        val chapterPos: Int
        if (localKmpPos >= 0) {
            chapterPos = localKmpPos
        } else if (charOffsetInChapter >= 0) {
            // 精确验证：offset 处 substring 是否就是 query（即使 offset=0 也接受）
            val exactAt = if (charOffsetInChapter + length <= chapterContent.length) {
                chapterContent.substring(charOffsetInChapter, charOffsetInChapter + length)
            } else null
            if (exactAt == query) {
                chapterPos = charOffsetInChapter
            } else {
                // hint 偏差：小窗口搜索（±200）
                val winStart = java.lang.Math.max(charOffsetInChapter - 200, 0)
                val winEnd = java.lang.Math.min(charOffsetInChapter + 200, chapterContent.length)
                // indexOf may find a match after winEnd, so the result is checked to lie inside
                // the window.
                val winPos = chapterContent.indexOf(query, winStart).let {
                    if (it in winStart until winEnd) it else -1
                }
                if (winPos >= 0) {
                    chapterPos = winPos
                } else {
                    tryRecoverByScanningAdjacent(query, textBefore)
                    return
                }
            }
        } else {
            tryRecoverByScanningAdjacent(query, textBefore)
            return
        }

        // Old highlights are cleared only after a hit is found; on the recovery paths above they
        // stay as they are.
        cancelSearchHighlight()

        val pages = chapter.pages
        val charLen = length

        var targetPageIndex = 0
        // Picks the first page whose last non-title line ends past chapterPos. Pages with only
        // title lines are skipped, and a hit beyond every page stays on the last page reached.
        // Example: a page whose last line starts at 900 with size 100 ends at 1000, so it holds
        // chapterPos 950.
        run {
            pages.forEachIndexed { index, textPage ->
                val last = textPage.lines.lastOrNull { !it.isTitle } ?: return@forEachIndexed
                // When the source position is set (>= 0) it is used instead of the display
                // position, so pages with inserted translation lines still map to offsets in
                // chapter.content.
                val absStart = last.sourceChapterPosition.takeIf { it >= 0 } ?: last.chapterPosition
                val absEnd = absStart + (last.sourceCharSize.takeIf { it > 0 } ?: last.charSize)
                if (chapterPos < absEnd) {
                    targetPageIndex = index
                    return@run
                }
                targetPageIndex = index
            }
        }

        ReadBook.setPageIndex(targetPageIndex)
        // The post runs after setPageIndex has updated the page, so the columns are marked on the
        // newly shown curPage; the values are copied so the block uses this call's results.
        val rvRef = rv
        val capturedChapterPos = chapterPos
        val capturedCharLen = charLen
        val capturedPages = pages
        val capturedPageIndex = targetPageIndex
        rvRef.post {
            val textPage = rvRef.curPage.textPage ?: return@post
            markSearchResultColumns(textPage, capturedChapterPos, capturedCharLen, capturedPages, capturedPageIndex)
            rvRef.curPage.invalidate()
            emitCurrentLocator()
            paginationListener?.onPageChanged(_currentLocator.value)
        }
    }


    private fun applyStyleAndRefresh() {
        val rv = readView ?: return
        // 初始化期间尚无当前章节时，推迟到初始布局完成后再刷新。
        if (viewportState.isInitializing() && ReadBook.currentChapter() == null) {
            pendingInitialStyleRefresh = true
            return
        }
        // Bumping the revision before clearing the cached chapter sources marks any source built
        // under the old style as stale, so work still in flight cannot pass for current.
        translationSourceRevision.incrementAndGet()
        translationChapterSources.clear()
        // A pending debounced translation relayout would lay out with the old style; it is
        // cancelled together with the queued snapshot.
        translationRelayoutDebounceJob?.cancel()
        translationRelayoutDebounceJob = null
        pendingTranslationSnapshot = null
        cancelCurrentChapterRelayout()
        rv.clearLayoutCache()
        // Before the content view is measured its width or height is 0, so the ReadView size is
        // used instead; if both are 0 the view size and viewport are left unchanged.
        val contentW = rv.curPage.contentTextView.run {
            if (width > 0) width else rv.width
        }
        val contentH = rv.curPage.contentTextView.run {
            if (height > 0) height else rv.height
        }
        if (contentW > 0 && contentH > 0) {
            ChapterProvider.setViewSize(contentW, contentH)
            viewportState.beginRelayout(NativeViewport(contentW, contentH))
        }
        initialTextChapter?.cancelLayout()
        initialTextChapter = null
        val holder = ReadBook
        holder.currentChapter()?.cancelLayout()
        holder.prevChapter()?.cancelLayout()
        holder.nextChapter()?.cancelLayout()
        shortBookExactPaginationJob?.cancel()
        shortBookExactPaginationJob = null
        shortBookExactPaginationCenterIndex = -1
        // The page-count model is invalidated before relayout so no count from the old layout is
        // reused.
        stablePageCountController.invalidateModelForLayoutChange()
        holder.relayoutCurrent()
        relayoutCurrentAndAdjacent()
    }

    /**
     * 应用 TTS token / utterance decoration，并在需要时刷新 ReadView。
     */
    private fun applyTtsTokenDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsToken.isEmpty()
        pendingTtsToken = decorations
        val committed = reapplyTtsTokenOnCurrentChapter()
        // Refresh when the token was committed, always for non-txt books, and for txt books only
        // when a non-empty token list is being cleared; otherwise a txt book skips the redraw and
        // ttsTokenFresh keeps its previous value.
        if (committed || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsTokenFresh = committed
            readView?.refreshContent()
        }
    }

    private fun applyTtsUtteranceDecorations(decorations: List<Decoration>) {
        val wasEmpty = pendingTtsUtterance.isEmpty()
        pendingTtsUtterance = decorations
        val committed = reapplyTtsUtteranceOnCurrentChapter()
        // Same refresh rule as for tokens: a txt book redraws only on commit or when a non-empty
        // utterance list is cleared, so an uncommitted update leaves ttsUtteranceFresh unchanged.
        if (committed || !isTxtBook || (!wasEmpty && decorations.isEmpty())) {
            ttsUtteranceFresh = committed
            readView?.refreshContent()
        }
    }

    /**
     * 脚注使用路由 entry 的 chapterIdx/paragraphIdx，在已加载章节内抽取段落文本作为气泡 HTML。
     * 如果目标章未加载则返回空串。
     */
    private fun buildRoutedFootnoteHtml(chapterIdx: Int, paragraphIdx: Int, @Suppress("UNUSED_PARAMETER") entry: FootnoteRouteEntry): String {
        val candidates = listOfNotNull(
            ReadBook.currentChapter(),
            ReadBook.prevChapter(),
            ReadBook.nextChapter(),
        )
        // Only the current and its two neighbouring chapters are searched; a chapter outside them
        // gives an empty string.
        val chapter = candidates.firstOrNull { it.position == chapterIdx } ?: return ""
        val builder = StringBuilder()
        for (page in chapter.pages) {
            for (line in page.lines) {
                if (line.paragraphIdx != paragraphIdx) continue
                if (line.text.isBlank()) continue
                builder.append(line.text)
            }
        }
        val raw = builder.toString().trim()
        if (raw.isEmpty()) return ""
        // 简单 HTML escape，防 HTML 注入
        val escaped = raw.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
        return "<p>$escaped</p>"
    }

    private fun cancelCurrentChapterRelayout() {
        // Bumping the generation lets relayout results from before this call be recognised and
        // dropped.
        currentChapterRelayoutGeneration.incrementAndGet()
        currentChapterRelayoutJob?.cancel()
        currentChapterRelayoutJob = null
        // The relayout chapter's own layout is cancelled as well as the job that started it.
        currentChapterRelayout?.cancelLayout()
        currentChapterRelayout = null
    }


    /**
     * 取消 Search highlight。
     */
    private fun cancelSearchHighlight() {
        val rv = readView ?: return
        // 清除当前页高亮并取消文本选中
        rv.curPage.clearHighlight(true)
        rv.setTextSelected(false)
        pendingSearchHighlight = null
    }

    /** 记录当前页第一条原文段落行的位置，供重新排版后恢复页面。 */
    internal fun captureTranslationPageAnchor(): TranslationPageAnchor? {
        val chapter = ReadBook.currentChapter() ?: return null
        val page = chapter.getPage(ReadBook.currentPageIndex()) ?: return null
        // Translation indicator lines and lines without a source paragraph are skipped, so the
        // anchor always refers to a source paragraph.
        val line = page.lines.firstOrNull {
            it.sourceParagraphIdx >= 0 && !it.isTranslationIndicatorLine
        } ?: return null
        return TranslationPageAnchor(
            chapter.position,
            line.sourceParagraphIdx,
            line.isTranslation,
            line.displayParagraphOffset,
        )
    }

    /** 当前页第一条有内容的行在原文中的位置；无可用页时回退到阅读进度位置。 */
    internal fun captureVisibleSourcePosition(): Int {
        val chapter = ReadBook.currentChapter()
        if (chapter != null) {
            val page = chapter.getPage(ReadBook.currentPageIndex())
            if (page != null) {
                val line = page.lines.firstOrNull { !it.isTranslationIndicatorLine && it.charSize > 0 }
                if (line != null) {
                    val sourcePosition = line.sourceChapterPosition.takeIf { it >= 0 }
                    if (sourcePosition != null) return sourcePosition
                }
                // A page with no line that has content falls back to the page's chapter position.
                return line?.chapterPosition ?: page.chapterPosition
            }
        }
        // Without a current chapter or page, the reading progress position is used.
        return ReadBook.currentCharPos()
    }

    private fun clearAllHighlightDecorationsOnChapter(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isHighlightDecoration) {
                        column.isHighlightDecoration = false
                        column.highlightTint = 0
                        column.isHighlightNote = false
                        column.highlightDecorationId = null
                    }
                }
            }
        }
    }

    private fun clearTtsTokenHighlights(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            var changed = false
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isTtsToken) {
                        column.isTtsToken = false
                        column.ttsTokenTint = 0
                        changed = true
                    }
                }
            }
            // Only pages that actually changed are invalidated, so untouched pages are not
            // redrawn.
            if (changed) page.invalidateAll()
        }
    }

    private fun clearTtsUtteranceHighlights(tc: TextChapter) {
        for (page in tc.pagesSnapshot()) {
            var changed = false
            for (line in page.lines) {
                for (column in line.columns) {
                    if (column is TextColumn && column.isTtsUtterance) {
                        column.isTtsUtterance = false
                        column.ttsUtteranceTint = 0
                        changed = true
                    }
                }
            }
            if (changed) page.invalidateAll()
        }
    }

    internal fun completeInitialLayout(token: Long, chapter: TextChapter): Boolean {
        viewportState.finishInitialization(token)
        if (initialTextChapter === chapter) {
            initialTextChapter = null
        }
        if (pendingInitialStyleRefresh) {
            // 初始化期间被推迟的样式刷新在此补做
            pendingInitialStyleRefresh = false
            // The anchor is taken from the newly laid-out page when possible; otherwise the
            // earlier anchor is kept.
            pendingTranslationPageAnchor = captureTranslationPageAnchor() ?: pendingTranslationPageAnchor
            applyStyleAndRefresh()
            // True is returned because applyStyleAndRefresh starts a full relayout, so the
            // viewport refresh is not run.
            return true
        }
        return refreshViewportIfNeeded()
    }

    internal fun completeInitialRestore(appliedSnapshot: NativeTranslationSnapshot? = null) {
        initialContentChapter = null
        initialRestoreCompleted = true
        pendingTranslationSnapshot = null
        // Only when an applied snapshot differs from the current one in a way that needs relayout
        // is a translation relayout scheduled.
        if (appliedSnapshot != null && requiresTranslationRelayout(appliedSnapshot, translationSnapshot)) {
            scheduleTranslationRelayout(translationSnapshot)
        }
    }

    /**
     * 将 Legado 高亮坐标转换为本章绘制长度。
     * 单行高亮直接使用其长度；多行高亮按首行在章节内容中的位置估算。
     */
    private fun computeLegacyHighlightPaintLength(content: String, chapterPos: Int, highlight: String): Int {
        if (!highlight.contains('\n')) return highlight.length
        // Line breaks and the whitespace after them are collapsed, so the comparison works even if
        // indentation differs.
        val cleaned = highlight.replace(Regex("\r?\n\\s*"), "\n")
        val window =
                content.substring(
                        chapterPos,
                        java.lang.Math.min(cleaned.length + chapterPos + 10, content.length),
                )
        val firstLine = cleaned.substringBefore('\n')
        // When the first 10 characters of the first line are not near chapterPos, the cleaned
        // length is used, capped at the chapter end.
        if (window.indexOf(firstLine.take(10), 0) < 0) {
            return java.lang.Math.min(cleaned.length, content.length - chapterPos)
        }
        val para = highlight.substringBefore('\n').trim()
        if (para.isNotEmpty()) {
            val j = content.indexOf(para, chapterPos)
            // Example: chapterPos 100 and a first paragraph of length 30 found at 120 give 120 -
            // 100 + 30 = 50.
            if (j >= 0) return j - chapterPos + para.length
        }
        return java.lang.Math.min(cleaned.length, content.length - chapterPos)
    }
}
