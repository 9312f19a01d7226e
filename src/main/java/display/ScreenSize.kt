package display

import android.content.Context

/** Size of the context's display in pixels (its current display metrics). */
object ScreenSize {
    fun width(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun height(context: Context): Int = context.resources.displayMetrics.heightPixels
}
