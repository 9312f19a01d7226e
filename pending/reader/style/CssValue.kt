package reader.style

/**
 * 解析后的 CSS 属性值的 sealed 类型。
 */
sealed class CssValue {
    /**
     * Color holds one packed ARGB Int rather than separate channels.
     */
    data class Color(val argb: Int) : CssValue()
    data class Em(val value: Float) : CssValue()
    data class Rem(val value: Float) : CssValue()
    data class Pt(val value: Float) : CssValue()
    data class Px(val value: Float) : CssValue()
    data class Number(val value: Float) : CssValue()
    data class Percentage(val value: Float) : CssValue()
    data class Keyword(val keyword: String) : CssValue()
    data class Vh(val value: Float) : CssValue()
    data class Vw(val value: Float) : CssValue()
    data class Token(val name: String) : CssValue()
    /**
     * PreserveAuthor is a singleton marker for keeping the author's value, with a fixed toString.
     */
    object PreserveAuthor : CssValue() {
        override fun toString(): String = "PreserveAuthor"
    }
}
