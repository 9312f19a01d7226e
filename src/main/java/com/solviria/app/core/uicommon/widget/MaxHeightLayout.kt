package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * FrameLayout that grows with its content up to [maxHeightPx] and no further; 0 means no limit.
 */
class MaxHeightLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    var maxHeightPx: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightSpec = heightMeasureSpec
        if (maxHeightPx > 0) {
            val mode = View.MeasureSpec.getMode(heightMeasureSpec)
            val size = View.MeasureSpec.getSize(heightMeasureSpec)
            heightSpec = when (mode) {
                View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(maxHeightPx, View.MeasureSpec.AT_MOST)
                else -> View.MeasureSpec.makeMeasureSpec(minOf(size, maxHeightPx), mode)
            }
        }
        super.onMeasure(widthMeasureSpec, heightSpec)
    }
}
