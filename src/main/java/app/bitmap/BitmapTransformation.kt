/*
 * Contract for in-place bitmap edits that declare whether they need alpha.
 */
package app.bitmap

import android.graphics.Bitmap

/**
 * Bitmap transformation interface
 */
interface BitmapTransformation {
    fun transform(bitmap: Bitmap)
    fun requiresAlpha(): Boolean
}
