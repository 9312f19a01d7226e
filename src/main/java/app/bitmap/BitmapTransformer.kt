/*
 * Applies a transformation in place to the bitmap held by a closeable reference, returning false
 * if either argument is null; the reference is not closed here.
 */
package app.bitmap

import android.graphics.Bitmap
import com.facebook.common.references.CloseableReference

/**
 * Bitmap transformer
 */
object BitmapTransformer {

    // Apply a Bitmap transformation
    @JvmStatic
    fun applyTo(
        transform: BitmapTransformation?,
        src: CloseableReference<Bitmap>?,
    ): Boolean {
        if (transform == null || src == null) return false

        val bitmap: Bitmap = src.get()

        // Alpha is switched on before transforming so that transparent pixels the transform writes
        // are kept.
        if (transform.requiresAlpha()) {
            bitmap.setHasAlpha(true)
        }

        transform.transform(bitmap)
        return true
    }
}
