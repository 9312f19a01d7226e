package org.readium.adapter.pdfium.navigator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.annotation.ColorInt

/**
 * Draws OCR highlights (decorations, TTS marks, the selected sentence) over a PDF page view. Each
 * highlight is a filled rectangle in this view's coordinates.
 */
internal class PdfOcrDecorationOverlayView(context: Context) : View(context) {

    /**
     * One rectangle to fill with [tint]. [alphaOverride] (0..255) replaces the tint's alpha; else
     * the tint's own alpha is kept when [preserveTintAlpha], or a translucent default is used.
     * [applyVerticalPadding] grows the rectangle by a tenth of its height above and below.
     * [pageIndex] and [hOcrPixelRect] (the box in OCR image fractions) tell where it came from;
     * [isReflowablePosition] marks a highlight whose rectangle follows the text position.
     */
    data class Highlight(
        val rect: RectF,
        @ColorInt val tint: Int,
        val isActive: Boolean,
        val alphaOverride: Int? = null,
        val isReflowablePosition: Boolean = false,
        val pageIndex: Int? = null,
        val hOcrPixelRect: RectF? = null,
        val applyVerticalPadding: Boolean = false,
        val preserveTintAlpha: Boolean = true,
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    var highlights: List<Highlight> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (highlight in highlights) {
            val alpha = highlight.alphaOverride
                ?: if (highlight.preserveTintAlpha) Color.alpha(highlight.tint) else DEFAULT_ALPHA
            paint.color = highlight.tint
            paint.alpha = alpha.coerceIn(0, 255)
            val rect = if (highlight.applyVerticalPadding) {
                val padding = highlight.rect.height() / 10
                RectF(highlight.rect.left, highlight.rect.top - padding, highlight.rect.right, highlight.rect.bottom + padding)
            } else {
                highlight.rect
            }
            canvas.drawRect(rect, paint)
        }
    }

    private companion object {
        const val DEFAULT_ALPHA = 0x50
    }
}
