package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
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

    /** Marks the chars [range] (chapter offsets) of this page, e.g. a search hit. */
    fun highlight(range: IntRange) {
        highlightRange = range
        invalidate()
    }

    fun clearHighlight() {
        highlightRange = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = selectionStart
        val end = selectionEnd
        textPage.lines.forEachIndexed { lineIndex, line ->
            line.columns.forEachIndexed { columnIndex, column ->
                val pos = lineIndex to columnIndex
                val selected = start != null && end != null &&
                    compare(pos, start) >= 0 && compare(pos, end) <= 0
                val highlighted = highlightRange?.contains(line.chapterPosition + columnIndex) == true
                if (selected || highlighted) {
                    canvas.drawRect(column.start, line.lineTop, column.end, line.lineBottom, selectedPaint)
                }
                column.draw(this, canvas)
            }
        }
    }

    private fun compare(a: Pair<Int, Int>, b: Pair<Int, Int>): Int =
        if (a.first != b.first) a.first.compareTo(b.first) else a.second.compareTo(b.second)
}
