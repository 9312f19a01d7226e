package app.image

import android.graphics.Bitmap
import coil.size.Size

/**
 * An interface for performing transformations on bitmaps.
 */
interface ImageTransformation {
    /** A key that identifies this image transformation. */
    val cacheKey: String

    /**
     * Transforms a [Bitmap] based on the size of the target view.
     *
     * @param input The input [Bitmap] to be transformed.
     * @param size The size of target view.
     * @return The [Bitmap] holding the output of this transformation.
     */
    suspend fun transform(input: Bitmap, size: Size): Bitmap
}
