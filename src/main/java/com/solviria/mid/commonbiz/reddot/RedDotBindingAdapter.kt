package com.solviria.mid.commonbiz.reddot

import android.view.View
import androidx.core.view.doOnAttach
import androidx.lifecycle.findViewTreeLifecycleOwner

/**
 * Binding adapter of the layouts' red dots: shows [view] while the red dot [redDotId] is visible,
 * through [RedDotViewBinder] on the lifecycle owner of the window the view is attached to.
 */
object RedDotBindingAdapter {
    @JvmStatic
    fun bindRedDot(view: View, redDotId: String?) {
        if (redDotId == null) return
        view.doOnAttach { attached ->
            attached.findViewTreeLifecycleOwner()?.let { RedDotViewBinder.bind(it, attached, redDotId) }
        }
    }
}
