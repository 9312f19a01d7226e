package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A small spinning indicator shown while something loads (for example a voice sample downloading);
 * it is indeterminate, so it only shows that work is going on.
 */
class LoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleSmall,
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
