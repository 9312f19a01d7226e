/*
 * Converts a CSS font-size string to pixels. Size keywords scale defaultPx, while smaller, larger,
 * em and % scale currentFontSizePx, and an unreadable number or unknown unit falls back to
 * defaultPx.
 */
package app.color

object CssLengthParser {
    /** 解析字号 CSS 值（px/pt/em/%/绝对关键字/相对关键字/数字），返回像素 */
    fun parseFontSize(raw: String?, currentFontSizePx: Float, defaultPx: Float): Float {
        if (raw.isNullOrBlank()) return defaultPx
        val trimmed = raw.trim().lowercase()

        // 绝对/相对关键字
        when (trimmed) {
            "xx-small" -> return defaultPx * 0.6f
            "x-small" -> return defaultPx * 0.75f
            "small" -> return defaultPx * 0.875f
            "medium" -> return defaultPx * 1.0f
            "large" -> return defaultPx * 1.125f
            "x-large" -> return defaultPx * 1.5f
            "xx-large" -> return defaultPx * 2.0f
            "smaller" -> return currentFontSizePx / 1.2f
            "larger" -> return currentFontSizePx * 1.2f
        }

        // 提取数字部分和单位
        var numStr = ""
        var i = 0
        // Collects the leading run of digits, dots and signs; for example, "1.5em" gives numStr
        // "1.5" and stops at 'e'.
        while (i < trimmed.length &&
            (trimmed[i].isDigit() || trimmed[i] == '.' || trimmed[i] == '-' || trimmed[i] == '+')
        ) {
            numStr += trimmed[i]
            i++
        }
        // A prefix such as "-+" or "1.2.3" fails toFloatOrNull, so the result is defaultPx.
        val num = numStr.toFloatOrNull() ?: return defaultPx
        // The loop consumed exactly numStr.length characters, so the rest is the unit; "150 %"
        // trims to "%" and gives 1.5 × currentFontSizePx.
        val unit = trimmed.substring(numStr.length).trim()

        // For example, "12pt" gives 12 × 1.333 ≈ 16 px, and a bare number is taken as px.
        return when (unit) {
            "px" -> num
            "pt" -> num * 1.333f
            "em" -> num * currentFontSizePx
            "%" -> (num / 100f) * currentFontSizePx
            "" -> num
            else -> defaultPx
        }
    }
}
