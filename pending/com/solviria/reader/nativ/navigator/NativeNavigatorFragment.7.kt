package com.solviria.reader.nativ.navigator

import android.graphics.Rect
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import anchor.AnchorTable
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.BaseColumn
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.link.LinkType
import app.reader.engine.ReaderEngineState
import app.color.DetailsOpenState
import app.color.FootnoteRouteEntry
import input.InputListener
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.text.e_2
import kotlinx.coroutines.suspendCancellableCoroutine
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.h_2
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.k_2
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import readbook.ReadBook2
import app.translation.NativeTranslationSnapshot
import app.translation.TranslationParagraphState

class NativeNavigatorFragment : NavigatorFragment, h_2, a_2 {

    constructor() : super()

    private var allChapters: List<BookChapter>? = null
    private var currentBook: Book? = null
    private var listener: Listener? = null
    private var locatorCodec: NativeLocatorCodec? = null
    private var menuExpandedProvider: (() -> Boolean)? = null
    private var onMenuToggleRequested: (() -> Unit)? = null
    private var onTranslationRetryRequested: ((String) -> Unit)? = null
    private var onUserTouchStateChanged: ((Boolean) -> Unit)? = null
    private var onUserVerticalScroll: (() -> Unit)? = null
    private var selectionMenuVisibleProvider: (() -> Boolean)? = null
    private var footnoteForceMode: FootnoteForceMode = FootnoteForceMode.AUTO

    @Volatile
    private var translationSnapshot = NativeTranslationSnapshot()
    private val inputListeners: MutableList<InputListener> = mutableListOf()

    /**
     * 排版章节，并挂起直到排版进度回调返回；章节排版失败时返回 null。
     */
    private suspend fun layoutChapterAndAwait(
        book: Book,
        chapters: List<BookChapter>,
        chapterIndex: Int,
    ): TextChapter? {
        val textChapter = layoutChapter(book, chapters, chapterIndex) ?: return null
        return suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation { textChapter.setProgressListener(null) }
            textChapter.setProgressListener(object : ContentTextView.ProgressListener {
                override fun onLayoutPageCompleted(index: Int, page: TextPage) {
                    // Resumes as soon as the first page is laid out, so callers can render before
                    // the whole chapter finishes. onLayoutCompleted also resumes for chapters that
                    // report no page 0; the isActive checks stop a second resume.
                    if (index == 0 && cont.isActive) {
                        cont.resume(textChapter)
                    }
                }

                override fun onLayoutCompleted() {
                    if (cont.isActive) {
                        cont.resume(textChapter)
                    }
                }
            })
        }
    }

    /**
     * 高亮在章节内容中的位置：优先取 Locator 中记录的章节内位置，否则由 codec 解码。
     */
    private fun locateHighlightInChapter(
        content: String,
        locator: Locator,
        expectedChapterIndex: Int? = null,
        codec: NativeLocatorCodec? = locatorCodec,
    ): Int {
        val chapterPosition = org.readium.r2.shared.publication.j_2.a(locator.f())
        // Prefers the chapter-relative range stored in the locator's locations. The codec is
        // consulted only when no such range exists.
        val charRange = chapterPosition
            ?.let { it.a() to it.c() }
            ?: if (codec != null) codec.decode(locator) else null
        return resolveHighlightChapterPosition(content.length, expectedChapterIndex, charRange)
    }

    /**
     * 按章节内序号（文本出现次数）+ 前文消歧在页面文本中定位搜索结果。
     *
     * @param content 页面完整文本
     * @param textBefore 前文
     * @param query 搜索关键词
     * @param ordinalInHref 组内文本出现次数（0-indexed），用于定位同页重复结果
     */
    private fun locateSearchHit(
        content: String,
        textBefore: String,
        query: String,
        ordinalInHref: Int,
    ): Int {
        // 第一优先级：按 ordinalInHref 跳过前面的出现
        if (ordinalInHref >= 0) {
            // ordinalInHref counts earlier occurrences of query to skip, so 0 returns the first
            // hit and 2 the third. Each search resumes after the previous match, so overlapping
            // matches are not counted: "aaa" with query "aa" yields only one hit.
            var pos = content.indexOf(query)
            var count = 0
            while (pos >= 0 && count < ordinalInHref) {
                pos = content.indexOf(query, pos + query.length)
                count++
            }
            // If the ordinal runs past the last occurrence, pos ends at -1 and the lookup falls
            // through to the textBefore disambiguation.
            if (pos >= 0) {
                return pos
            }
        }

        // 第二优先级：前文消歧
        if (textBefore.isNotEmpty()) {
            // Searching for textBefore and query joined means the hit must be immediately preceded
            // by that context. The returned offset skips past textBefore, so it points at the
            // query itself.
            val compoundPos = content.indexOf(textBefore + query)
            if (compoundPos >= 0) {
                return compoundPos + textBefore.length
            }
        }
        // 第三优先级：首次出现（兜底）
        return content.indexOf(query)
    }

    /**
     * TTS 高亮定位：按优先级寻找高亮文本在当前内容中的位置。
     *
     * 定位优先级：
     *   1. 内容快照变化后的位置换算
     *   2. charOffsetInChapter 在当前内容中验证
     *   3. progression × content.length → 估算位置（允许前偏 1），再向后搜索
     *   4. locateHighlightInChapter 兜底
     */
    private fun locateTtsHighlightInChapter(
        content: String,
        locator: Locator,
    ): Int {
        val text = locator.h().e()
        if (text == null || text.isEmpty()) return -1

        // Text length of the chapter when the locator was recorded. It lets a position be remapped
        // when the current content differs in length.
        val snapshotTotal =
            (locator.f().e()["raldeVanTextLength"] as? Number)?.toInt()
        val snapshotMatched = resolveChangedSnapshotTtsPosition(
            content,
            snapshotTotal,
            locator.h().d(),
            text,
            locator.h().c(),
            locator.f().g(),
        )
        // A snapshot-based match wins over every later heuristic.
        snapshotMatched?.let { return it.toInt() }

        val charOffset = (locator.f().e()["charOffsetInChapter"] as? Number)?.toInt()
        if (charOffset != null && charOffset >= 0) {
            val end = charOffset + text.length
            // The stored offset is trusted only if the highlighted text still sits exactly there.
            // startsWith also guards against an offset past the end.
            if (end <= content.length && content.startsWith(text, charOffset)) {
                return charOffset
            }
        }

        val totalProg = locator.f().g()
        if (totalProg != null && content.isNotEmpty()) {
            // Estimates a position from progression, e.g. 0.25 × 4000 chars = 1000. It is clamped
            // to the last index so a progression of 1.0 stays in range.
            val estimated = (totalProg * content.length).toInt()
                .let { it.coerceIn(0, content.length - 1) }
            val endEst = estimated + text.length
            if (endEst <= content.length && content.startsWith(text, estimated)) {
                return estimated
            }
            // 允许前后偏差 1
            val before = (estimated - 1).coerceAtLeast(0)
            if (before + text.length <= content.length && content.startsWith(text, before)) {
                return before
            }
            // 在估算位置之后找 text
            val offset = content.indexOf(text, estimated)
            if (offset >= 0) return offset
        }

        return locateHighlightInChapter(content, locator)
    }

    private fun locatorFromChapterPos(chapterIndex: Int, chapterPos: Int): Locator {
        val book = ReadBook2.currentBook()
        // A blank or missing book URL is replaced by a fixed placeholder so a Url can always be
        // built. The trailing !! assumes the placeholder always parses.
        val safeBookUrl = book?.bookUrl?.takeIf { it.isNotBlank() } ?: "placeholder"
        val base = Url.a.b(safeBookUrl) ?: Url.a.b("placeholder")!!
        val baseLocs = Locator.Locations()
        val locations = org.readium.r2.shared.publication.j_2.b(
            baseLocs,
            k_2(chapterIndex, chapterPos, null),
        ) ?: baseLocs
        return Locator(
            href = base,
            mediaType = MediaType.d.X(),
            locations = locations
        )
    }

    private fun markSearchResultColumns(
        newPage: TextPage,
        pos: Int,
        queryLen: Int,
        allPages: List<TextPage>,
        pageIndex: Int,
    ) {
        val posEnd = pos + queryLen
        // 遍历 newPage 的 TextLine，将搜索命中的 TextColumn 标记
        for (line in newPage.lines) {
            if (line.isTitle || line.isTranslation) continue
            // Uses the source chapter position when it is set (>= 0), so highlight offsets are
            // compared in the original chapter coordinates rather than the laid-out ones.
            val lineStart = line.sourceChapterPosition.takeIf { it >= 0 } ?: line.chapterPosition
            val lineText = line.text
            val lineEnd = lineStart + lineText.length
            // 跳过不与高亮范围重叠的行
            if (lineEnd <= pos || lineStart >= posEnd) continue
            // 遍历该行的 TextColumn，在行文本中依次查找其字符
            var findStart = 0
            for (column in line.columns) {
                if (column !is TextColumn) continue
                val charData = column.charData
                // Columns are matched to line text in order. findStart advances past each match so
                // repeated characters map to successive positions. A column whose text is not
                // found is skipped without moving findStart.
                val colPos = lineText.indexOf(charData, findStart)
                if (colPos < 0) continue
                val absPos = lineStart + colPos
                if (absPos >= pos && absPos < posEnd) {
                    column.searchResult = true
                    (newPage.searchResult as HashSet<BaseColumn>).add(column)
                }
                findStart = colPos + charData.length
            }
        }
    }

    /** URL 解码（失败时保留原值），统一为正斜杠，去掉首尾空白与末尾斜杠。 */
    private fun normalizeArchiveEntryPath(rawPath: String): String {
        fun decode(path: String): String =
            runCatching { URLDecoder.decode(path, e_2.b.name()) }.getOrDefault(path)

        // Decoding failure, e.g. a malformed percent escape, keeps the raw path.
        val decoded = decode(rawPath)
        val normalizedSlashes = decoded.replace('\\', '/')
        val collapsed = normalizedSlashes.trim()
        // Strips trailing slashes so "a/b/" and "a/b" compare equal.
        return collapsed.trimEnd('/')
    }

    /** 通知所有输入监听器（遍历副本） */
    private fun notifyInputListeners(fragment: NativeNavigatorFragment) {
        // Iterates a copy so a listener may add or remove listeners during onInput without a
        // ConcurrentModificationException.
        fragment.inputListeners.toList().forEach { it.onInput() }
    }

    private fun handleScrollTouch(
        startX: Ref.FloatRef,
        startY: Ref.FloatRef,
        isScrolling: Ref.BooleanRef,
        view: ReadView,
        touchSlop: Int,
        fragment: NativeNavigatorFragment,
        v: View,
        event: MotionEvent,
    ): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.x
                startY.element = event.y
                isScrolling.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Vertical scrolling is detected once per gesture, only in scroll mode and not
                // during a page animation.
                if (!isScrolling.element && view.isScrollMode() && !view.isAnimating()) {
                    val dx = abs(event.x - startX.element)
                    val dy = abs(event.y - startY.element)
                    // Requires vertical travel beyond touch slop and dominant over horizontal, so
                    // horizontal swipes and taps do not count as scrolling.
                    if (dy > touchSlop && dy > dx) {
                        isScrolling.element = true
                        fragment.updateTranslationScrollState(true)
                        fragment.onUserVerticalScroll?.invoke()
                    }
                }
            }
        }
        // Always returns false so the event still reaches the view for normal handling.
        return false
    }

    private fun isMenuOrSelectionVisible(fragment: NativeNavigatorFragment): Boolean {
        return fragment.menuExpandedProvider?.invoke() == true ||
            fragment.selectionMenuVisibleProvider?.invoke() == true
    }

    private fun isPointOnCurPage(view: ReadView, x: Float, y: Float): Boolean =
        view.curPage.isHit(x, y)

    private fun notifyTouchStateChanged(fragment: NativeNavigatorFragment, isDown: Boolean) {
        fragment.onUserTouchStateChanged?.invoke(isDown)
    }

    private fun requestMenuToggle(fragment: NativeNavigatorFragment) {
        Log.d("NativeBoot", "TouchInterceptingFrameLayout onIntercepted → onMenuToggleRequested")
        fragment.onMenuToggleRequested?.invoke()
    }

    private fun onLinkClicked(
        fragment: NativeNavigatorFragment,
        linkType: LinkType,
        href: String?,
        chapterIndex: Int,
        altText: String?,
    ) {
        if (href == null) return
        val decision = ReaderEngineState
        val table = decision.anchorTable
        // A table hit counts only for footnote popups. Other link types never consult the anchor
        // table.
        val hasResolution = linkType == LinkType.FootnotePopup &&
            table?.resolveLink(ReadBook2.currentChapterIndex(), href, linkType) is AnchorTable.Resolution.Hit
        val isDuplicate = linkType == LinkType.FootnotePopup &&
            decision.isRepeatedFootnoteLink(ReadBook2.currentChapterIndex(), href)
        val dispatch = resolveFootnotePopupDispatch(
            linkType,
            fragment.footnoteForceMode,
            hasResolution,
            altText,
            isDuplicate,
        )
        when (dispatch) {
            FootnotePopupDispatch.ALT_FALLBACK -> {
                // 以 altText 作为脚注内容弹出
                fragment.listener?.onFootnoteActivated(
                    FootnoteContent(altText!!, null, href),
                    Rect(),
                )
            }
            FootnotePopupDispatch.TABLE_HIT, FootnotePopupDispatch.DEFAULT -> {
                fragment.dispatchLinkClick(table, linkType, href, ReadBook2.currentChapterIndex(), Rect())
            }
        }
    }

    private fun onDecorationClicked(fragment: NativeNavigatorFragment, id: String, rect: Rect) {
        val locator = fragment.currentLocator.value
        fragment.listener?.onDecorationActivated(id, locator, rect)
    }

    private fun onTranslationRetry(fragment: NativeNavigatorFragment, batchId: String) {
        fragment.onTranslationRetryRequested?.invoke(batchId)
    }

    private fun getTranslationParagraph(fragment: NativeNavigatorFragment, chapterIndex: Int, paragraphIndex: Int): TranslationParagraphState? {
        return fragment.translationSnapshot.getParagraph(chapterIndex, paragraphIndex)
    }

    private fun onFootnoteRouted(
        fragment: NativeNavigatorFragment,
        chapterIdx: Int,
        paragraphIdx: Int,
        entry: FootnoteRouteEntry,
        anchorRect: Rect,
    ) {
        val html = fragment.buildRoutedFootnoteHtml(chapterIdx, paragraphIdx, entry)
        // An empty routed footnote shows no popup.
        if (html.isNotBlank()) {
            fragment.listener?.onFootnoteActivated(
                FootnoteContent(
                    html,
                    entry.sourceEpubTypes.toList(),
                    ""
                ),
                anchorRect
            )
        }
    }

    private fun postOnlineCatalogUpdate(view: View, fragment: NativeNavigatorFragment) {
        view.post { fragment.applyOnlineCatalogUpdate() }
    }

    private fun onDetailsToggled(
        fragment: NativeNavigatorFragment,
        view: View,
        chapterIdx: Int,
        detailsIdx: Int,
        defaultOpen: Boolean,
    ) {
        val nowOpen = DetailsOpenState.toggle(chapterIdx, detailsIdx, defaultOpen)
        val currentBook = fragment.currentBook
        if (currentBook != null) {
            // Refreshes the cached chapter so its content reflects the new open state before
            // re-layout.
            fragment.allChapters?.getOrNull(chapterIdx)?.let {
                EpubFile.syncChapterCache(currentBook, it)
            }
        }
        Log.d("NativeBoot", "details toggled chapterIdx=$chapterIdx "
            + "detailsIdx=$detailsIdx defaultOpen=$defaultOpen → nowOpen=$nowOpen")
        // 刷新须在主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            fragment.applyStyleAndRefresh()
        } else {
            view.post { fragment.applyStyleAndRefresh() }
        }
    }

    /** 将在线章节目录转换为目录 Link 列表；章节 URL 无效时使用占位 URL */
    private fun onlineCatalogToTableOfContents(chapters: List<BookChapter>): List<Link> =
        chapters.map { chapter ->
            val url = Url.a.b(chapter.url) ?: Url.a.b("placeholder")!!
            Link(url, title = chapter.title)
        }
}
