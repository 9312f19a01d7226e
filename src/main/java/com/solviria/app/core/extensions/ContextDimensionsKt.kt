/*
 * Converts dp to pixels; the Int form rounds: 3dp at density 1.5 gives 5.
 */
package com.solviria.app.core.extensions

import android.content.Context

fun Context.dpToPxFloat(dp: Float): Float {
    val scale = resources.displayMetrics.density
    return dp * scale // 不加0.5f
}

fun Context.dpToPxInt(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
