/*
 * Draws a row of equal rounded segments, one per step, and fills the first currentStep of them
 * with the active color. The XML attributes give the initial colors, corner radius, gap and
 * counts. setProgress changes the counts later and redraws. Segment width is computed from the
 * current width on each draw, so the bar follows resizes.
 */
package com.solviria.feature.valnetro.impl.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.solviria.feature.valnetro.impl.R

/**
 * The clone flow's step bar: stepCount segments separated by stepGap; segments up to currentStep
 * (1-based) are drawn in activeColor, the rest in inactiveColor.
 */
class StepProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private var activeColor = ContextCompat.getColor(context, R.color.voice_clone_step_active_color)
    private var inactiveColor = ContextCompat.getColor(context, R.color.voice_clone_step_inactive_color)
    private var cornerRadius = 0f
    private var stepGap = 0f

    var currentStep = 0
        private set
    var stepCount = 0
        private set

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.StepProgressBar, defStyleAttr, 0)
        activeColor = a.getColor(R.styleable.StepProgressBar_activeColor, activeColor)
        inactiveColor = a.getColor(R.styleable.StepProgressBar_inactiveColor, inactiveColor)
        cornerRadius = a.getDimension(R.styleable.StepProgressBar_cornerRadius, 0f)
        stepGap = a.getDimension(R.styleable.StepProgressBar_stepGap, 0f)
        currentStep = a.getInt(R.styleable.StepProgressBar_currentStep, 0)
        stepCount = a.getInt(R.styleable.StepProgressBar_stepCount, 0)
        a.recycle()
    }

    /** Shows [current] of [total] steps; a current step below 1 (an unnumbered step) keeps the bar as it is. */
    fun setProgress(current: Int, total: Int) {
        // The current step is capped at the total, so setProgress(5, 3) shows 3 of 3. A current
        // step of 0 or less updates only the total.
        if (current >= 1) currentStep = current.coerceAtMost(total)
        stepCount = total
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With a count of zero or less there is nothing to draw, and returning here also keeps the
        // division below from dividing by zero.
        if (stepCount <= 0) return
        // Splits the width left after padding and gaps evenly: 300 px with 2 px gaps and 4 steps
        // gives (300 - 6) / 4 = 73.5 px per segment.
        val segment = (width - paddingLeft - paddingRight - stepGap * (stepCount - 1)) / stepCount
        for (i in 0 until stepCount) {
            val left = paddingLeft + i * (segment + stepGap)
            rect.set(left, paddingTop.toFloat(), left + segment, (height - paddingBottom).toFloat())
            // Segment indices start at 0, so currentStep 2 fills indices 0 and 1.
            paint.color = if (i < currentStep) activeColor else inactiveColor
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }
    }
}
