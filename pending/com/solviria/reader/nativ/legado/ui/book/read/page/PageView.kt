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

    /** The page shown in this slot. */
    val textPage: TextPage get() = contentTextView.textPage

    /** Removes the search-hit mark; with [redraw] false the next draw shows it gone. */
    fun clearHighlight(redraw: Boolean) {
        contentTextView.clearHighlight()
        if (redraw) invalidate()
    }
}
