package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import org.readium.adapter.txtlegado.navigator.legado.page.widget.SelectionHandleView

/** One page slot of the [ReadView] (previous, current or next), holding its [contentTextView]. */
class PageView(context: Context) : FrameLayout(context) {

    val contentTextView = ContentTextView(context)

    /** Selection handles at the start and end of a text selection; hidden until one is made. */
    val cursorLeft = SelectionHandleView(context).apply {
        handleType = SelectionHandleView.HandleType.LEFT
        visibility = INVISIBLE
    }
    val cursorRight = SelectionHandleView(context).apply {
        handleType = SelectionHandleView.HandleType.RIGHT
        visibility = INVISIBLE
    }

    init {
        addView(contentTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cursorLeft, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(cursorRight, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContent(page: TextPage) {
        contentTextView.setContent(page)
    }

    /** Height kept free above the text for the header ([ContentTextView.headerHeight]). */
    val headerHeight: Int get() = contentTextView.headerHeight

    /** The page shown in this slot. */
    val textPage: TextPage get() = contentTextView.textPage

    /** Removes the search-hit mark; with [redraw] false the next draw shows it gone. */
    fun clearHighlight(redraw: Boolean) {
        contentTextView.clearHighlight()
        if (redraw) invalidate()
    }

    /** True when the start handle was dragged past the end: the left handle now moves the end. */
    var reverseStartCursor: Boolean = false
        private set

    /** True when the end handle was dragged before the start: the right handle now moves the start. */
    var reverseEndCursor: Boolean = false
        private set

    /** A handle drag ended: the start/end order is settled again (the selection stays). */
    fun clearSelection() {
        reverseStartCursor = false
        reverseEndCursor = false
    }

    /** Moves the selection start to the char under ([x], [y]); past the end the two swap. */
    fun moveStartCursor(x: Float, y: Float) {
        val pos = contentTextView.positionAt(x, y) ?: return
        val end = contentTextView.selectEnd
        if (compare(pos, end.lineIndex to end.columnIndex) > 0) {
            contentTextView.selectRange(end.lineIndex, end.columnIndex, pos.first, pos.second)
            if (reverseEndCursor) reverseEndCursor = false else reverseStartCursor = true
        } else {
            contentTextView.selectRange(pos.first, pos.second, end.lineIndex, end.columnIndex)
        }
        placeCursors()
    }

    /** Moves the selection end to the char under ([x], [y]); before the start the two swap. */
    fun moveEndCursor(x: Float, y: Float) {
        val pos = contentTextView.positionAt(x, y) ?: return
        val start = contentTextView.selectStart
        if (compare(pos, start.lineIndex to start.columnIndex) < 0) {
            contentTextView.selectRange(pos.first, pos.second, start.lineIndex, start.columnIndex)
            if (reverseStartCursor) reverseStartCursor = false else reverseEndCursor = true
        } else {
            contentTextView.selectRange(start.lineIndex, start.columnIndex, pos.first, pos.second)
        }
        placeCursors()
    }

    /** Moves the selection's start ([endpoint] -1) or end one line in [direction] (1 down, -1 up). */
    fun moveSelectionEdgeByLine(endpoint: Int, direction: Int) {
        val lines = textPage.lines
        val edge = if (endpoint < 0) contentTextView.selectStart else contentTextView.selectEnd
        val line = lines.getOrNull((edge.lineIndex + direction).coerceIn(0, (lines.size - 1).coerceAtLeast(0))) ?: return
        val x = line.columns.getOrNull(edge.columnIndex.coerceAtMost(line.columns.lastIndex))?.start ?: return
        val y = (line.lineTop + line.lineBottom) / 2f
        if (endpoint < 0) moveStartCursor(x, y) else moveEndCursor(x, y)
    }

    /** Puts the handles under the selection's first and last char and shows them. */
    fun placeCursors() {
        val lines = textPage.lines
        val start = contentTextView.selectStart
        val end = contentTextView.selectEnd
        val startLine = lines.getOrNull(start.lineIndex) ?: return
        val endLine = lines.getOrNull(end.lineIndex) ?: return
        val startColumn = startLine.columns.getOrNull(start.columnIndex) ?: return
        val endColumn = endLine.columns.getOrNull(end.columnIndex) ?: return
        cursorLeft.x = startColumn.start - cursorLeft.width / 2f
        cursorLeft.y = startLine.lineBottom
        cursorRight.x = endColumn.end - cursorRight.width / 2f
        cursorRight.y = endLine.lineBottom
        cursorLeft.visibility = VISIBLE
        cursorRight.visibility = VISIBLE
    }

    /** True when ([x], [y]) (parent coordinates) lies on this page where it is drawn now. */
    fun isHit(x: Float, y: Float): Boolean =
        x >= left + translationX && x < right + translationX && y >= top + translationY && y < bottom + translationY

    private fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        if (a.first != b.first) a.first.compareTo(b.first) else a.second.compareTo(b.second)
}
