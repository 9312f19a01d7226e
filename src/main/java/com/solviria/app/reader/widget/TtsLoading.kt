/*
 * A small spinner view that draws a white quarter-circle arc and turns the whole view with an
 * endless rotation animator. The animator is created once at construction. It runs only while the
 * view is attached and visible: attaching or becoming visible starts or resumes it, and detaching
 * or hiding cancels it and resets the rotation to zero.
 */
package com.solviria.app.reader.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.solviria.app.core.R

class TtsLoading @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint()
    /**
     * Used both as the paint stroke and as the inset that keeps the arc inside the view bounds.
     */
    private val strokeWidth = context.resources.getDimension(R.dimen.dp_3)
    private var rotationAnimator: ObjectAnimator? = null

    init {
        paint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = this@TtsLoading.strokeWidth
        }
        // Animates the view's own rotation property from 0 to 360 degrees in 2 seconds at constant
        // speed, repeating forever.
        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
            duration = 2000L
            interpolator = LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
        }
    }
    fun startAnimation() {
        rotationAnimator?.let { animator ->
            if (isAttachedToWindow && visibility == View.VISIBLE) {
                // A fresh animator is started. A started but paused one is resumed. One already
                // running is left alone.
                if (!animator.isStarted) {
                    animator.start()
                } else if (animator.isPaused) {
                    animator.resume()
                }
            }
        }
    }

    fun stopAnimation() {
        rotationAnimator?.let { animator ->
            if (animator.isStarted) {
                animator.cancel()
            }
            // Puts the view back upright so a later start begins from zero degrees.
            rotation = 0f
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val centerX = width / 2
        val centerY = height / 2
        // The radius comes from the width only. For example, a 40 px width with a 3 px stroke
        // gives centerX 20 and radius 17, so the arc spans 3 to 37.
        val radius = centerX - strokeWidth

        val rect = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )

        // Sweeps 90 degrees clockwise from the top (270) to the right (0), drawn as a stroke only
        // without lines to the center.
        canvas.drawArc(rect, 270f, 90f, false, paint)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only the view's own visibility is handled, not changes passed down from ancestors.
        if (changedView == this) {
            if (visibility == View.VISIBLE) {
                startAnimation()
            } else {
                stopAnimation()
            }
        }
    }
}
