/*
 * Holds an image source with its placeholder and error images; the default source is an empty
 * drawable path.
 */
package app.ui.binding

import app.image.source.ImageResource
import com.solviria.app.core.R

/**
 * 封装 ImageResource 与占位图、错误图的数据类。
 */
data class ImageResData(
    val imageRes: ImageResource = ImageResource.DrawablePath(""),
    val placeholder: ImageResource = ImageResource.ColorSource(R.drawable.core_ic_default_placeholder),
    val error: ImageResource = ImageResource.ColorSource(R.drawable.core_ic_default_error)
) {
    /**
     * Only a DrawablePath can be missing, when its path is empty; both color variants always count
     * as present.
     */
    fun hasImage(): Boolean = when (imageRes) {
        is ImageResource.DrawablePath -> imageRes.path.isNotEmpty()
        is ImageResource.ColorSource -> true
        is ImageResource.ColorResource -> true
    }
}
