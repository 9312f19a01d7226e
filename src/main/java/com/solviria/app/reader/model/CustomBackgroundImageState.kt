/*
 * Holds serializable settings for a custom background image, with defaults for each field, and
 * produces a copy whose numeric settings are forced into range.
 */
package com.solviria.app.reader.model

import kotlinx.serialization.Serializable
import androidx.core.math.MathUtils

@Serializable
data class CustomBackgroundImageState(
    val href: String = "",
    val renderedHref: String = "",
    val blurPx: Int = 0,
    val opacityPercent: Int = 100,
    val positionX: Float = 0.5f,
    val positionY: Float = 0.5f,
    val baseColor: Int = 0xFFE6DDEE.toInt(),
    val baseColorSource: CustomBackgroundBaseColorSource = CustomBackgroundBaseColorSource.CUSTOM,
    val averageRgb: RgbColor = RgbColor()
) {
    val hasHref: Boolean
        get() = href.isNotBlank()

    /**
     * Returns a copy with blur limited to 0..32, opacity to 0..100 and both positions to 0..1, so
     * opacityPercent 150 becomes 100 and positionX -0.2 becomes 0; href, colours and averageRgb
     * are carried over unchanged.
     */
    fun clamped(): CustomBackgroundImageState {
        return copy(
            blurPx = MathUtils.clamp(blurPx, 0, 32),
            opacityPercent = MathUtils.clamp(opacityPercent, 0, 100),
            positionX = MathUtils.clamp(positionX, 0.0f, 1.0f),
            positionY = MathUtils.clamp(positionY, 0.0f, 1.0f)
        )
    }
}
