package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The spinner next to a search-result header or the AI search progress text: indeterminate, the
 * bindings only show or hide it while the search runs.
 */
class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyleSmall,
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
