/*
 * Defines three reading themes, each pairing a content color with a background color taken from
 * ThemeColors. Serialization writes only the lowercase SerialName, so the color Ints are never
 * stored and always come from ThemeColors.
 */
package org.readium.r2.navigator.preferences

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import settings.ThemeColors

@Serializable
public enum class Theme(
    public val contentColor: Int,
    public val backgroundColor: Int,
) {
    @SerialName("light")
    LIGHT(contentColor = ThemeColors.lightContent, backgroundColor = ThemeColors.lightBackground),
    @SerialName("dark")
    DARK(contentColor = ThemeColors.darkContent, backgroundColor = ThemeColors.darkBackground),
    @SerialName("sepia")
    SEPIA(contentColor = ThemeColors.sepiaContent, backgroundColor = ThemeColors.sepiaBackground),
}
