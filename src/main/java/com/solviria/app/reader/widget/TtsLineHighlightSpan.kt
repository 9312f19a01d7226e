/*
 * Paints a flat rectangle behind the part of each line that lies inside a character range. The
 * width comes from the layout's selection path clipped to the line, and the height from font
 * metrics around the baseline.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.style.LineBackgroundSpan

class TtsLineHighlightSpan(
    private val range: IntRange,
    color: Int,
    private val layoutProvider: () -> Layout?
) : LineBackgroundSpan {

    private val path = Path()
    private val bounds = RectF()
    private val paint = Paint().apply {
        this.color = color
        style = Paint.Style.FILL
    }

    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lineNumber: Int
    ) {
        val startOffset = maxOf(start, range.first)
        // range is inclusive, so last + 1 gives an exclusive end like the line's own end.
        var endOffset = minOf(end, range.last + 1)

        // Trailing line breaks are not highlighted.
        while (endOffset > startOffset && text[endOffset - 1].let { it == '\n' || it == '\r' }) {
            endOffset -= 1
        }
        if (startOffset >= endOffset) {
            return
        }

        // The layout is fetched on each draw; when it is null nothing is drawn.
        val layout = layoutProvider() ?: return
        path.reset()
        layout.getSelectionPath(startOffset, endOffset, path)
        path.computeBounds(bounds, true)
        bounds.left = maxOf(bounds.left, layout.getLineLeft(lineNumber))
        bounds.right = minOf(bounds.right, layout.getLineRight(lineNumber))
        if (bounds.isEmpty) {
            return
        }

        // These metrics come from the text paint passed in, since that parameter hides the field,
        // while the fill uses this span's own paint.
        val metrics = paint.fontMetrics
        canvas.drawRect(
            bounds.left,
            baseline + metrics.ascent - metrics.leading,
            bounds.right,
            baseline + metrics.descent,
            this.paint
        )
    }

}
