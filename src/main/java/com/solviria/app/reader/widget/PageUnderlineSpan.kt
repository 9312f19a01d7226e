/*
 * Draws a solid or dashed underline beneath the part of each laid-out line that falls inside a
 * character range. Android calls drawBackground once per line. Each call clips the range to that
 * line and trims trailing line breaks. It then asks the lazily supplied Layout for the selection
 * path of the clipped span and strokes a horizontal line across that path's bounds. Every call
 * shares the same paint, paths and bounds rect, resetting them before use.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.style.LineBackgroundSpan

internal class PageUnderlineSpan(
    private val range: IntRange,
    color: Int,
    width: Float,
    private val offset: Float,
    dashLength: Float,
    dashed: Boolean,
    private val layoutProvider: () -> Layout?
) : LineBackgroundSpan {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = width
        style = Paint.Style.STROKE
        if (dashed) {
            // Dash and gap both use dashLength, so a length of 6 gives 6 on and 6 off.
            pathEffect = DashPathEffect(floatArrayOf(dashLength, dashLength), 0F)
        }
    }
    private val selectionPath = Path()
    private val bounds = RectF()
    private val linePath = Path()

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
        val clippedStart = maxOf(start, range.first)
        // range is inclusive, so a range of 10..19 clips to an exclusive end of at most 20.
        val preparedEnd = minOf(end, range.last + 1)
        // LineBackgroundSpan may include the line's trailing newline.
        // Keep the underline on visible glyphs only.
        val clippedEnd = run {
            var value = preparedEnd
            while (value > clippedStart && (text[value - 1] == '\n' || text[value - 1] == '\r')) {
                value -= 1
            }
            value
        }
        if (clippedStart >= clippedEnd) return

        val layout = layoutProvider() ?: return
        selectionPath.reset()
        layout.getSelectionPath(clippedStart, clippedEnd, selectionPath)
        selectionPath.computeBounds(bounds, true)
        // Clamp the horizontal extent of the selection to this line's bounds.
        bounds.left = maxOf(bounds.left, layout.getLineLeft(lineNumber))
        bounds.right = minOf(bounds.right, layout.getLineRight(lineNumber))
        if (bounds.isEmpty) return

        // The stroke sits halfway into the descent of the text paint passed in, shifted by offset;
        // the span's own paint is used only for stroking.
        val lineY = baseline + paint.fontMetrics.descent / 2F + offset
        linePath.reset()
        linePath.moveTo(bounds.left, lineY)
        linePath.lineTo(bounds.right, lineY)
        canvas.drawPath(linePath, this.paint)
    }
}
