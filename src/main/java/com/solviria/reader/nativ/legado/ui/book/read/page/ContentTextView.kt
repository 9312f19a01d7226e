package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.graphics.withTranslation
import app.tts2.drawTtsHighlights
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.PageProvider
import delegate.PageDelegate
import app.color.FootnoteRouteEntry
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPos
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutProgressListener

/** Draws one [TextPage]: every column of every line, over the selection marks. */
class ContentTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Hears the layout of the chapter whose page is shown. */
    interface ProgressListener : LayoutProgressListener

    var textPage: TextPage = TextPage()
        private set

    /** Height kept free above the text for the header. */
    var headerHeight: Int = 0

    val selectedPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x5533B5E5 }
    val imagePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Selected range as (line, column) bounds on this page; null when nothing is selected. */
    private var selectionStart: Pair<Int, Int>? = null
    private var selectionEnd: Pair<Int, Int>? = null
    private var highlightRange: IntRange? = null

    fun setContent(page: TextPage) {
        textPage = page
        invalidate()
    }

    /** Selects from ([startLine], [startColumn]) to ([endLine], [endColumn]) on this page. */
    fun selectRange(startLine: Int, startColumn: Int, endLine: Int, endColumn: Int) {
        selectionStart = startLine to startColumn
        selectionEnd = endLine to endColumn
        invalidate()
    }

    fun clearSelection() {
        selectionStart = null
        selectionEnd = null
        invalidate()
    }

    val hasSelection: Boolean get() = selectionStart != null && selectionEnd != null

    /** (line, column) of the character under ([x], [y]); null when no text is there. */
    fun positionAt(x: Float, y: Float): Pair<Int, Int>? {
        val lineIndex = textPage.lines.indexOfFirst { y >= it.lineTop && y <= it.lineBottom }
        if (lineIndex < 0) return null
        val columns = textPage.lines[lineIndex].columns
        if (columns.isEmpty()) return null
        val columnIndex = columns.indexOfFirst { x >= it.start && x <= it.end }
            .takeIf { it >= 0 } ?: if (x < columns.first().start) 0 else columns.lastIndex
        return lineIndex to columnIndex
    }

    /** The selected text, line by line. */
    fun selectedText(): String {
        val start = selectionStart ?: return ""
        val end = selectionEnd ?: return ""
        val text = StringBuilder()
        for (lineIndex in start.first..end.first) {
            val line = textPage.lines.getOrNull(lineIndex) ?: continue
            val from = if (lineIndex == start.first) start.second else 0
            val to = if (lineIndex == end.first) end.second else line.text.length - 1
            if (from <= to && from < line.text.length) text.append(line.text, from, (to + 1).coerceAtMost(line.text.length))
            if (lineIndex != end.first && line.isParagraphEnd) text.append('\n')
        }
        return text.toString()
    }

    /** The selection as chapter char offsets (inclusive); null when nothing is selected. */
    fun selectedChapterRange(): IntRange? {
        val start = selectionStart ?: return null
        val end = selectionEnd ?: return null
        val first = textPage.lines.getOrNull(start.first) ?: return null
        val last = textPage.lines.getOrNull(end.first) ?: return null
        return (first.chapterPosition + start.second)..(last.chapterPosition + end.second)
    }

    /** Bounds of the selection's first and last line (view pixels); nulls when nothing is selected. */
    fun selectionLineRects(): Pair<RectF?, RectF?> {
        val start = selectionStart ?: return null to null
        val end = selectionEnd ?: return null to null
        fun rect(lineIndex: Int, from: Int, to: Int): RectF? {
            val line = textPage.lines.getOrNull(lineIndex) ?: return null
            val a = line.columns.getOrNull(from) ?: return null
            val b = line.columns.getOrNull(to.coerceAtMost(line.columns.lastIndex)) ?: return null
            return RectF(a.start, line.lineTop, b.end, line.lineBottom)
        }
        val firstLine = textPage.lines.getOrNull(start.first)
        val lastEnd = if (start.first == end.first) end.second else (firstLine?.columns?.lastIndex ?: 0)
        return rect(start.first, start.second, lastEnd) to
            rect(end.first, if (start.first == end.first) start.second else 0, end.second)
    }

    /** Marks the chars [range] (chapter offsets) of this page, e.g. a search hit. */
    fun highlight(range: IntRange) {
        highlightRange = range
        invalidate()
    }

    private var linkClickListener: ((LinkType, String, Int, String) -> Unit)? = null
    private var decorationTapListener: ((String, Rect) -> Unit)? = null
    private var translationRetryListener: ((String) -> Unit)? = null
    private var translationStateProvider: ((Int, Int) -> Any?)? = null
    private var routedFootnoteTapListener: ((Int, Int, FootnoteRouteEntry, Rect) -> Unit)? = null

    /** Hears taps on links: type, raw href, touch radius (px) and the link colour ("#AARRGGBB"). */
    fun setLinkClickListener(listener: ((LinkType, String, Int, String) -> Unit)?) {
        linkClickListener = listener
    }

    /** Hears taps on highlight decorations: the decoration id and the tapped characters' bounds. */
    fun setDecorationTapListener(listener: ((String, Rect) -> Unit)?) {
        decorationTapListener = listener
    }

    /** Hears taps on a failed translation's retry mark: the translation batch id. */
    fun setTranslationRetryListener(listener: ((String) -> Unit)?) {
        translationRetryListener = listener
    }

    /** Gives the translation state of (chapter, paragraph) for drawing translated paragraphs. */
    fun setTranslationStateProvider(provider: ((Int, Int) -> Any?)?) {
        translationStateProvider = provider
    }

    /** Hears taps on footnote references routed to an in-book note: tap point, route, bounds. */
    fun setRoutedFootnoteTapListener(listener: ((Int, Int, FootnoteRouteEntry, Rect) -> Unit)?) {
        routedFootnoteTapListener = listener
    }

    /**
     * Routes a tap at ([x], [y]) on this page: a highlight decoration goes to the decoration
     * listener, a link to the link listener. True when one of them took it.
     */
    fun dispatchTap(x: Float, y: Float): Boolean {
        val pos = positionAt(x, y) ?: return false
        val line = textPage.lines[pos.first]
        val column = line.columns.getOrNull(pos.second) as? TextColumn ?: return false
        val bounds = Rect(column.start.toInt(), line.lineTop.toInt(), column.end.toInt(), line.lineBottom.toInt())
        column.highlightDecorationId?.let { id ->
            decorationTapListener?.let { it(id, bounds); return true }
        }
        val href = column.linkRawHref
        val type = column.linkType
        if (column.isLink && href != null && type != null) {
            linkClickListener?.let {
                val radius = ((line.lineBottom - line.lineTop) / 2f).toInt()
                it(type, href, radius, String.format("#%08X", ReaderStyleConfig.linkColor))
                return true
            }
        }
        return false
    }

    /** Removes the search-hit mark: a marked range and the chars the navigator marked on its chapter's pages. */
    fun clearHighlight() {
        highlightRange = null
        (textPage.textChapter?.pages ?: listOf(textPage)).forEach { page -> page.searchResult.onEach { (it as? TextColumn)?.isSearchResult = false }.clear() }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = selectionStart
        val end = selectionEnd
        textPage.lines.forEachIndexed { lineIndex, line ->
            // The read-aloud marks of the line (drawTtsHighlights): backgrounds under its text, underlines over it.
            val ttsColumns = if (line.ttsColumnCount > 0) line.columns.filterIsInstance<TextColumn>() else emptyList()
            val descent = (if (line.isTitle) ChapterProvider.titlePaint else ChapterProvider.contentPaint).descent()
            fun ttsMarks(backgrounds: Boolean) = canvas.withTranslation(0f, line.lineTop) {
                drawTtsHighlights(this, ttsColumns, line.lineBottom - line.lineTop, line.lineBase - line.lineTop, descent, backgrounds)
            }
            ttsMarks(backgrounds = true)
            line.columns.forEachIndexed { columnIndex, column ->
                val pos = lineIndex to columnIndex
                val selected = start != null && end != null &&
                    compare(pos, start) >= 0 && compare(pos, end) <= 0
                val highlighted = highlightRange?.contains(line.chapterPosition + columnIndex) == true
                if (selected || highlighted) {
                    canvas.drawRect(column.start, line.lineTop, column.end, line.lineBottom, selectedPaint)
                }
                // A column draws from its line's top (its y is 0 there).
                val saved = canvas.save()
                canvas.translate(0f, line.lineTop)
                column.draw(this, canvas)
                canvas.restoreToCount(saved)
            }
            ttsMarks(backgrounds = false)
        }
    }

    /** The chapter a selection on this page belongs to. */
    data class SelectionChapterContext(val chapterIndex: Int, val chapter: TextChapter)

    /** The selection's chapter; null with no selection or no laid-out chapter behind the page. */
    val selectionChapterContext: SelectionChapterContext?
        get() {
            if (!hasSelection) return null
            val chapter = textPage.textChapter ?: return null
            return SelectionChapterContext(textPage.chapterIndex, chapter)
        }

    /** Where the selection starts (this page is relative page 0; start of the page when none). */
    val selectStart: TextPos
        get() = (selectionStart ?: (0 to 0)).let { TextPos(0, it.first, it.second) }

    /** Where the selection ends (this page is relative page 0). */
    val selectEnd: TextPos
        get() = (selectionEnd ?: (0 to 0)).let { TextPos(0, it.first, it.second) }

    /** Each selected line with the columns selected on it. */
    fun selectedLines(): List<Pair<TextLine, IntRange>> {
        val start = selectionStart ?: return emptyList()
        val end = selectionEnd ?: return emptyList()
        return (start.first..end.first).mapNotNull { lineIndex ->
            val line = textPage.lines.getOrNull(lineIndex) ?: return@mapNotNull null
            val from = if (lineIndex == start.first) start.second else 0
            val to = if (lineIndex == end.first) end.second else line.columns.lastIndex
            if (from > to) null else line to (from..to)
        }
    }

    /** Source paragraphs with a line on this page, when it shows chapter [chapterIndex]. */
    fun getVisibleParagraphIndices(chapterIndex: Int): Set<Int> {
        if (textPage.chapterIndex != chapterIndex) return emptySet()
        return textPage.lines.mapNotNullTo(LinkedHashSet()) { line -> line.sourceParagraphIdx.takeIf { it >= 0 } }
    }

    /**
     * The line holding char [chapterPos] on the page [pageOffset] pages after this one, placed as
     * if the pages were stacked (scroll mode), against this view's visible height.
     */
    internal fun lineViewport(pageOffset: Int, chapterPos: Int): TtsLineViewport? {
        val page = if (pageOffset == 0) textPage else textPage.textChapter?.getPage(textPage.index + pageOffset) ?: return null
        val line = page.lines.firstOrNull { chapterPos >= it.chapterPosition && chapterPos < it.chapterPosition + it.charSize.coerceAtLeast(1) }
            ?: return null
        val offsetY = pageOffset * height.toFloat()
        return TtsLineViewport(line.lineTop + offsetY, line.lineBottom + offsetY, 0f, height.toFloat())
    }

    /**
     * What the host of the page (the reader screen) hears from it; every member has a default, so
     * a host overrides only what it handles.
     */
    interface ContentTextCallback {
        val pageProvider: PageProvider? get() = null
        val pageIndex2: Int get() = 0
        val textSelectionInfo: PageDelegate? get() = null
        val isSelectionActive: Boolean get() = false
        val isTextSelectable: Boolean get() = true
        fun onPageChanged() {}
        fun onInterceptTouch(event: MotionEvent): Boolean = false
        fun onTextSelectionStart(x: Float, y: Float, top: Float) {}
        fun onTouchMove(x: Float, y: Float) {}
        fun onImageClick(x: Float, y: Float, src: String) {}
        fun getPageDelegate(): PageDelegate? = textSelectionInfo
        fun getPageFactory(): PageProvider = pageProvider ?: NoOpContentTextCallback.pageProvider
        fun onCancelSelect() {}
        fun upSelectedStart(x: Float, top: Float, charIndex: Float) {}
        fun upSelectedEnd(x: Float, top: Float) {}
        fun isScroll(): Boolean = false
        fun showTextActionMenu() {}
        fun getHeaderHeight(): Int = 0
        fun handleContentTouch(event: MotionEvent): Boolean = onInterceptTouch(event)
    }

    /** The host; taps on images are passed to it. */
    internal var callBack: ContentTextCallback = NoOpContentTextCallback

    private fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        if (a.first != b.first) a.first.compareTo(b.first) else a.second.compareTo(b.second)
}
