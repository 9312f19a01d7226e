/*
 * Holds one SVG element's markup and parsed attributes, and derives its aspect ratio, preferring
 * the intrinsic pixel size and falling back to the viewBox.
 */
package app.svg

import com.solviria.reader.nativ.css.image.SvgColorRouter

data class SvgEntry(
    val svgIdx: Int,
    val outerHtml: String,
    val intrinsicWidthPx: Int,
    val intrinsicHeightPx: Int,
    val viewBox: String?,
    val classes: List<String>,
    val ariaHidden: Boolean,
    val kind: SvgColorRouter.SvgKind,
) {
    /**
     * Example: a 300×150 size gives 2.0 without reading the viewBox, while width 0 with viewBox "0
     * 0 200 100" also gives 2.0.
     */
    val intrinsicAspectRatio: Float?
        get() = when {
            intrinsicWidthPx > 0 && intrinsicHeightPx > 0 ->
                intrinsicWidthPx.toFloat() / intrinsicHeightPx.toFloat()
            viewBox != null -> parseAspectRatio(viewBox)
            else -> null
        }

    companion object {
        /** 由 viewBox 的宽高解析宽高比；格式不合法或宽高非正时返回 null。 */
        internal fun parseAspectRatio(viewBox: String): Float? {
            // Splitting on runs of whitespace or commas lets "0,0,24,12" and "0 0 24 12" both
            // yield 2.0.
            val parts = viewBox.trim().split(Regex("[\\s,]+"))
            if (parts.size != 4) return null
            val w = parts[2].toFloatOrNull() ?: return null
            val h = parts[3].toFloatOrNull() ?: return null
            if (w <= 0 || h <= 0) return null
            return w / h
        }
    }
}
