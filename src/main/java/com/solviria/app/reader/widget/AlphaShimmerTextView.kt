package com.solviria.app.reader.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view that pulses its alpha while a long task runs (the AI deep-read progress label):
 * startShimmer() fades it between full and [MIN_ALPHA] until stopShimmer() restores full alpha.
 */
class AlphaShimmerTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var animator: ValueAnimator? = null

    fun startShimmer() {
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofFloat(1f, MIN_ALPHA).apply {
            duration = DURATION_MS
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { alpha = it.animatedValue as Float }
            start()
        }
    }

    fun stopShimmer() {
        animator?.cancel()
        animator = null
        alpha = 1f
    }

    override fun onDetachedFromWindow() {
        stopShimmer()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val MIN_ALPHA = 0.4f
        const val DURATION_MS = 800L
    }
}
