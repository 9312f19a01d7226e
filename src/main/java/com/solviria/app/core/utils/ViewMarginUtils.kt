/*
 * Overwrites only the non-null margins of a view. Views whose layout params carry no margins are
 * left unchanged.
 */
package com.solviria.app.core.utils

import android.view.View
import android.view.ViewGroup

object ViewMarginUtils {
    fun setMargins(view: View, left: Int?, top: Int?, right: Int?, bottom: Int?) {
        val lp = view.layoutParams
        if (lp is ViewGroup.MarginLayoutParams) {
            left?.let { lp.leftMargin = it }
            top?.let { lp.topMargin = it }
            right?.let { lp.rightMargin = it }
            bottom?.let { lp.bottomMargin = it }
            // Reassigning the params requests a new layout, so the new margins take effect.
            view.layoutParams = lp
        }
    }
}
