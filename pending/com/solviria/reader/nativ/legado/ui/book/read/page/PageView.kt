package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage

/** One page slot of the [ReadView] (previous, current or next), holding its [contentTextView]. */
class PageView(context: Context) : FrameLayout(context) {

    val contentTextView = ContentTextView(context)

    init {
        addView(contentTextView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setContent(page: TextPage) {
        contentTextView.setContent(page)
    }
}
