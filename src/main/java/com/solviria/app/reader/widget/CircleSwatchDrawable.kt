/*
 * Draws a round color swatch: a ring when selected, a filled inner circle, and an optional sample
 * drawable clipped and shrunk into that circle. Alpha and color filter changes are passed on to
 * the sample, so both layers fade and tint together.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

import kotlin.math.min

class CircleSwatchDrawable(
    private val fillColor: Int,
    private val borderColor: Int,
    private val borderWidth: Float,
    private val gapWidth: Float,
    private val selected: Boolean,
    private val sampleDrawable: Drawable?
) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clipPath = Path()
    /**
     * Kept apart from the paint because assigning paint.color also resets its alpha, so draw
     * reapplies this value after each color change.
     */
    private var alpha = 255

    override fun draw(canvas: Canvas) {
        val cx = bounds.exactCenterX()
        val cy = bounds.exactCenterY()
        val outerRadius = min(bounds.width(), bounds.height()) / 2f
        // The fill leaves room for the ring and gap even when not selected; e.g. 48px bounds, a
        // 2px border and a 3px gap give outer radius 24 and fill radius 19.
        val fillRadius = (outerRadius - borderWidth - gapWidth).coerceAtLeast(0f)

        if (selected) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            paint.color = borderColor
            paint.alpha = alpha
            // A stroke is centered on its circle, so the radius is pulled in by half the border
            // width to keep the ring inside the bounds.
            canvas.drawCircle(cx, cy, outerRadius - borderWidth / 2f, paint)
        }

        paint.style = Paint.Style.FILL
        paint.color = fillColor
        paint.alpha = alpha
        canvas.drawCircle(cx, cy, fillRadius, paint)

        // The sample is drawn at full bounds size, scaled down into the inner circle.
        val sample = sampleDrawable
        if (sample != null && fillRadius > 0f) {
            clipPath.reset()
            clipPath.addCircle(cx, cy, fillRadius, Path.Direction.CW)
            val save = canvas.save()
            canvas.clipPath(clipPath)
            // Moving to the inner circle's top-left corner and scaling by diameter over bounds
            // size maps the full-size sample onto the circle's square.
            canvas.translate(cx - fillRadius, cy - fillRadius)
            canvas.scale(fillRadius * 2f / bounds.width(), fillRadius * 2f / bounds.height())
            sample.setBounds(0, 0, bounds.width(), bounds.height())
            sample.draw(canvas)
            canvas.restoreToCount(save)
        }
    }

    override fun setAlpha(alpha: Int) {
        this.alpha = alpha
        sampleDrawable?.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        sampleDrawable?.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
