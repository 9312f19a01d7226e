package reader.style

/**
 * 渲染层主题色值 token：某一主题下各类文本、背景、边框等的颜色取值。
 */
data class ThemeColorTokens(
    val theme: com.solviria.reader.nativ.css.override.Theme,
    val textColor: Int,
    val bgColor: Int,
    val linkColor: Int,
    val visitedColor: Int,
    val secondaryColor: Int,
    val codeColor: Int,
    val tertiaryColor: Int,
    val borderColor: Int,
    val focusColor: Int,
    val quoteBg: Int,
    val codeBg: Int,
    val tableStripe: Int,
    val tableHeaderBg: Int,
    val highlightBg: Int,
)
