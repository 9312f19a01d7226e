package util

import android.content.res.Resources
import android.util.TypedValue

/** This many dp in pixels on the device's screen, truncated. */
fun Int.dpToPx(): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics).toInt()

/** Pixels per sp (the user's font size setting included) times [factor]: multiply by a size in sp. */
fun fontScale(factor: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, factor, Resources.getSystem().displayMetrics)
