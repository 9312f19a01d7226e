/*
 * Measures a view with EXACTLY specs for both the given width and maxHeight, so the view cannot
 * choose a smaller height.
 */
package com.solviria.app.reader.widget

import android.view.View

internal fun View.measureExactly(width: Int, maxHeight: Int) {
    val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
    val heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
    measure(widthSpec, heightSpec)
}
