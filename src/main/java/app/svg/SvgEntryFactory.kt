/*
 * Builds an SvgEntry from raw attribute strings. Width and height become whole pixels through
 * parseDimension, with 0 meaning unknown, and aria-hidden becomes a boolean.
 * SvgColorRouter.detectKind then picks the kind from the classes, the aria-hidden attribute and
 * those sizes.
 */
package app.svg

import com.solviria.reader.nativ.css.image.SvgColorRouter

internal object SvgEntryFactory {

    fun createEntry(
        svgIdx: Int,
        outerHtml: String,
        widthAttr: String?,
        heightAttr: String?,
        viewBoxAttr: String?,
        classes: List<String>,
        ariaHiddenAttr: String?,
    ): SvgEntry {
        val w = parseDimension(widthAttr)
        val h = parseDimension(heightAttr)
        // Only a case-insensitive "true" counts; null or any other value gives false.
        val ariaHidden = ariaHiddenAttr?.equals("true", ignoreCase = true) ?: false
        // detectKind gets the raw aria-hidden string, and only when the attribute is present.
        val attrMap = buildMap<String, String> {
            ariaHiddenAttr?.let { put("aria-hidden", it) }
        }
        val kind = SvgColorRouter.detectKind(
            classes = classes,
            attributes = attrMap,
            widthPx = w,
            heightPx = h,
        )
        return SvgEntry(
            svgIdx = svgIdx,
            outerHtml = outerHtml,
            intrinsicWidthPx = w,
            intrinsicHeightPx = h,
            viewBox = viewBoxAttr?.takeIf { it.isNotBlank() },
            classes = classes,
            ariaHidden = ariaHidden,
            kind = kind,
        )
    }

    /**
     * 解析 SVG 的尺寸属性字符串，支持可选的 `px` 单位：
     * - "100" -> 100
     * - "100px" -> 100
     * - "100.5" -> 100（向下取整）
     * - "50%" / "auto" / "" / 解析失败 -> 0（未知）
     */
    internal fun parseDimension(attr: String?): Int {
        if (attr == null || attr.isBlank()) return 0
        val trimmed = attr.trim()
        // The px suffix matches case-insensitively, so "24PX" gives 24, while units like "em"
        // leave letters and return 0.
        val digitsPart = if (trimmed.endsWith("px", ignoreCase = true)) {
            trimmed.substring(0, trimmed.length - 2).trim()
        } else trimmed
        // 含字母/百分号时视为未知
        if (digitsPart.any { it.isLetter() } || digitsPart.contains("%")) return 0
        // Example: " 12.9px " gives 12.9 and truncates to 12; "1e3" has a letter and returns 0.
        val value = digitsPart.toFloatOrNull() ?: return 0
        if (value <= 0f) return 0
        return value.toInt()
    }
}
