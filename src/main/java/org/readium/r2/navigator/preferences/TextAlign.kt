/*
 * Lists the text alignment choices, which kotlinx.serialization reads and writes by each
 * constant's lowercase SerialName rather than its Kotlin name.
 */
package org.readium.r2.navigator.preferences

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class TextAlign {
    @SerialName("center")
    CENTER,
    @SerialName("justify")
    JUSTIFY,
    @SerialName("start")
    START,
    @SerialName("end")
    END,
    @SerialName("left")
    LEFT,
    @SerialName("right")
    RIGHT,
}
