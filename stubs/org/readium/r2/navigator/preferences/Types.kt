// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; small preference value types (axis, column count, fit, font family, color).
package org.readium.r2.navigator.preferences

import androidx.annotation.ColorInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Scrolling/paging direction. */
@Serializable
public enum class Axis(public val value: String) {
    @SerialName("horizontal") HORIZONTAL("horizontal"),
    @SerialName("vertical") VERTICAL("vertical"),
}

/** Number of columns (pages side by side). */
@Serializable
public enum class ColumnCount(public val value: String) {
    @SerialName("auto") AUTO("auto"),
    @SerialName("1") ONE("1"),
    @SerialName("2") TWO("2"),
}

/** How a page fits the viewport. */
@Serializable
public enum class Fit(public val value: String) {
    @SerialName("cover") COVER("cover"),
    @SerialName("contain") CONTAIN("contain"),
    @SerialName("width") WIDTH("width"),
    @SerialName("height") HEIGHT("height"),
}

/** A font family, by its CSS name. */
@JvmInline
@Serializable
public value class FontFamily(public val name: String) {
    public companion object {
        public val SERIF: FontFamily = FontFamily("serif")
        public val SANS_SERIF: FontFamily = FontFamily("sans-serif")
        public val MONOSPACE: FontFamily = FontFamily("monospace")
        public val CURSIVE: FontFamily = FontFamily("cursive")
        public val FANTASY: FontFamily = FontFamily("fantasy")
        public val ACCESSIBLE_DFA: FontFamily = FontFamily("AccessibleDfA")
        public val OPEN_DYSLEXIC: FontFamily = FontFamily("OpenDyslexic")
    }
}

/** A color as an ARGB int. */
@JvmInline
@Serializable
public value class Color(@ColorInt public val int: Int)
