package org.readium.r2.navigator.preferences

import kotlinx.serialization.Serializable

/**
 * A picture shown behind the text: [href] is a path in the app's assets ([Source.ASSET]) or under
 * the app's files folder ([Source.FILE]); [positionX]/[positionY] (0.0..1.0, centre by default)
 * give the point of the picture kept in view when it is cropped to the page.
 */
@Serializable
data class BackgroundImage(
    val source: Source,
    val href: String,
    val positionX: Double = 0.5,
    val positionY: Double = 0.5,
) {
    @Serializable
    enum class Source { ASSET, FILE }
}
