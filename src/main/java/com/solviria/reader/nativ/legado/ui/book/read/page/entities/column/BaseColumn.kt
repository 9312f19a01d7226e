package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine

/** One drawable piece of a [TextLine], spanning [start]..[end] horizontally. */
interface BaseColumn {
    var start: Float
    var end: Float
    var textLine: TextLine

    fun draw(view: ContentTextView, canvas: Canvas)
}
