package drawable

import android.graphics.drawable.Drawable
import app.image.source.ImageResource

/**
 * Maps an image to a drawable; check isSupported before calling getDrawable.
 */
interface DrawableResolver {
    /**
     * Returns a drawable for the given [image].
     */
    fun getDrawable(image: ImageResource): Drawable

    /**
     * Checks whether the given [image] is supported.
     */
    fun isSupported(image: ImageResource): Boolean
}
