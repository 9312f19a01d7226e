/*
 * Draws a gauge as two arcs over one rectangle: a full half-ring track, then a progress arc whose
 * sweep is 180 degrees times progress. onMeasure makes the height half the width plus the stroke.
 * onDraw fits the largest circle whose upper half fits inside the padded area and centres it
 * horizontally. Setting progress or either colour invalidates the view, so the next draw uses the
 * new value.
 */
package com.solviria.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * The reading-goal gauge of the home page: an upper half ring whose filled part (left to right)
 * is progress, 0..1 (values outside are clamped).
 */
class SemiCircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * 8 dp converted to pixels; for example, 24 px at density 3.
     */
    private val strokeWidthPx = 8f * resources.displayMetrics.density

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
        color = ContextCompat.getColor(context, com.solviria.app.core.R.color.core_color_primary_1A)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = strokeWidthPx
        color = ContextCompat.getColor(context, com.solviria.app.core.R.color.core_color_primary)
    }

    private val arcRect = RectF()

    var progress: Float = 0f
        set(value) {
            // The value is clamped before the equality check, so setting 1.5 while progress is
            // already 1 causes no redraw.
            val clamped = value.coerceIn(0f, 1f)
            if (field == clamped) return
            field = clamped
            invalidate()
        }

    fun setTrackColor(color: Int) {
        trackPaint.color = color
        invalidate()
    }

    fun setProgressColor(color: Int) {
        progressPaint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // wrap_content: 120dp wide; the height is half the width plus the stroke.
        val defaultWidth = (120 * resources.displayMetrics.density).toInt()
        val width = resolveSize(defaultWidth, widthMeasureSpec)
        // Example: at density 2 the 120 dp default is 240 px wide, and the height is 240 / 2 + 16
        // = 136 px.
        val height = resolveSize((width / 2f + strokeWidthPx).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val half = strokeWidthPx / 2f
        val availableWidth = width - paddingLeft - paddingRight - strokeWidthPx
        // Only the upper half of the circle is drawn, so the usable height allows a diameter twice
        // as large; that is why it is doubled.
        val availableHeight = (height - paddingTop - paddingBottom - strokeWidthPx) * 2f
        val diameter = min(availableWidth, availableHeight)
        // Nothing is drawn when the padding leaves no room.
        if (diameter <= 0f) return
        val left = paddingLeft + half + (availableWidth - diameter) / 2f
        val top = paddingTop + half
        arcRect.set(left, top, left + diameter, top + diameter)
        // 180 degrees is the left end; the sweep runs clockwise over the top to the right end at
        // 0.
        canvas.drawArc(arcRect, 180f, 180f, false, trackPaint)
        // At zero only the track is drawn; for example, progress 0.25 sweeps 45 degrees from the
        // left end.
        if (progress > 0f) {
            canvas.drawArc(arcRect, 180f, 180f * progress, false, progressPaint)
        }
    }
}
