/*
 * Draws one inline SVG into the column between start and end, sized from the owning line. At draw
 * time it reads the SVG table, SVG store and theme from the shared ReaderEngineState. It picks a
 * destination rectangle in line-relative coordinates, where 0 is the line top, and rasterizes the
 * table entry at that rectangle's integer size with the current palette. The bitmap is drawn with
 * the view's image paint. A missing table or entry, or a non-positive width or line height, draws
 * nothing.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import android.graphics.RectF
import android.util.Log

import androidx.annotation.Keep

import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine

import reader.style.ThemePalettes

import app.reader.engine.ReaderEngineState

/** A page column that draws an inline SVG, looked up by its index in the engine's SVG table
 *  at draw time. */
@Keep
data class InlineSvgColumn(
    override var start: Float,
    override var end: Float,
    var svgIdx: Int,
) : BaseColumn {

    /**
     * Supplies lineTop, lineBottom and isImage for the geometry; it is the empty line until the
     * owning line is assigned.
     */
    override var textLine: TextLine = TextLine.emptyTextLine

    override fun draw(view: ContentTextView, canvas: Canvas) {
        val engine = ReaderEngineState
        val table = engine.inlineSvgTable ?: return
        val entry = table.getEntry(svgIdx) ?: return
        val lineHeight = textLine.lineBottom - textLine.lineTop
        val width = end - start
        if (width <= 0f || lineHeight <= 0f) return
        // Image lines fill the whole line; otherwise the SVG keeps its aspect ratio, centered vertically.
        val destRect = when {
            textLine.isImage -> RectF(start, 0f, end, lineHeight)
            else -> {
                // Example: width 100, aspect ratio 2 and line height 80 give a target height of 50
                // and padding of 15, so the rect spans 15..65. A target taller than the line makes
                // the padding negative, and the rect then reaches past the line top and bottom.
                val aspectRatio = entry.intrinsicAspectRatio
                if (aspectRatio != null && aspectRatio > 0f) {
                    val targetHeight = width / aspectRatio
                    val verticalPadding = (lineHeight - targetHeight) / 2f
                    RectF(start, verticalPadding, end, lineHeight - verticalPadding)
                } else {
                    RectF(start, 0f, end, lineHeight)
                }
            }
        }
        // Truncation gives 0 for sub-pixel sizes such as 0.4, so the bitmap is kept at least 1 by
        // 1; it is still scaled into the exact float rect.
        val renderWidth = (destRect.right - destRect.left).toInt().coerceAtLeast(1)
        val renderHeight = (destRect.bottom - destRect.top).toInt().coerceAtLeast(1)
        val theme = engine.theme
        val palette = ThemePalettes.paletteFor(theme)
        // Any exception from rasterizing or drawing is logged and skips only this column, so the
        // rest of the page still draws.
        runCatching {
            canvas.drawBitmap(
                engine.inlineSvgStore
                    .rasterize(entry, renderWidth, renderHeight, theme, palette),
                null, destRect, view.imagePaint,
            )
        }.onFailure { throwable ->
            Log.w("InlineSvgColumn",
                "draw svgIdx=$svgIdx failed: ${throwable.javaClass.simpleName}: ${throwable.message}")
        }
    }
}
