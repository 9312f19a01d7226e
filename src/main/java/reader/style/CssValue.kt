/*
 * Each parsed CSS value is one variant of a sealed hierarchy, so a when over CssValue can cover
 * every case without an else branch.
 */
package reader.style

/**
 * 解析后的 CSS 属性值的 sealed 类型。
 */
sealed class CssValue {
    data class ColorValue(val argb: Int) : CssValue()
    data class EmValue(val value: Float) : CssValue()
    data class RemValue(val value: Float) : CssValue()
    data class PointValue(val value: Float) : CssValue()
    data class PixelValue(val value: Float) : CssValue()
    data class NumberValue(val value: Float) : CssValue()
    data class PercentageValue(val value: Float) : CssValue()
    data class KeywordValue(val keyword: String) : CssValue()
    data class ViewportHeightValue(val value: Float) : CssValue()
    data class ViewportWidthValue(val value: Float) : CssValue()
    data class TokenValue(val name: String) : CssValue()
    /**
     * Declared as an object, not a data class, so toString is overridden to print a readable name
     * instead of the default identity string.
     */
    object PreserveAuthorValue : CssValue() {
        override fun toString(): String = "PreserveAuthor"
    }
}
