/*
 * Enumerates the image filters, each serialized under its lowercase SerialName, such as "darken".
 */
package org.readium.r2.navigator.preferences

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Filters applied to images.
 */
@Serializable
public enum class ImageFilter {
    @SerialName("darken") DARKEN, @SerialName("invert") INVERT,
}
