package app.image.source

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

/** An image to show: a resource id, a colour, or a path/URL (see GlideImageLoader). */
sealed class ImageResource {
    /** A drawable (or colour) resource id. */
    data class ColorSource(@DrawableRes val resId: Int) : ImageResource()

    /** A colour value, drawn as a ColorDrawable. */
    data class ColorResource(@ColorInt val color: Int) : ImageResource()

    /** A file path or URL. */
    data class DrawablePath(val path: String) : ImageResource()
}
