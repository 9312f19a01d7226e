package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A horizontal row of label views added at run time, [itemSpacing] pixels apart (no space before
 * the first).
 */
class DynamicLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var spacing: Int = 0

    val itemSpacing: Int get() = spacing

    init {
        orientation = HORIZONTAL
    }

    fun setItemSpacing(px: Int) {
        spacing = px
        for (i in 0 until childCount) applySpacing(getChildAt(i), i)
        requestLayout()
    }

    fun clearItems() = removeAllViews()

    fun addItem(view: View) {
        (view.parent as? android.view.ViewGroup)?.removeView(view)
        addView(view)
        applySpacing(view, childCount - 1)
    }

    private fun applySpacing(view: View, index: Int) {
        val lp = (view.layoutParams as? LayoutParams)
            ?: LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.marginStart = if (index == 0) 0 else spacing
        view.layoutParams = lp
    }
}
