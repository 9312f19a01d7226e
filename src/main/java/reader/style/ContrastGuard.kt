/*
 * Raises the contrast of callout text. It acts only when the element carries a callout class and
 * the style has an explicit color. It measures that color against the style or theme background,
 * and below 4.5 it swaps in the lightness-adjusted color from ColorContrast and records the
 * change.
 */
package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision

/**
 * 对比度守护器。
 *
 * 仅处理 classes 命中 [SemanticTags.calloutTypes] 的元素；前景色与背景对比度低于 4.5 时
 * 二分调整前景亮度，审计记录 originalValue→finalValue→CONTRAST_ADJUSTED→batchId=BATCH_4。
 */
object ContrastGuard {

    /**
     * 元素自身 classes 精确命中名单时才进入对比度判定，否则原样返回样式。
     */
    fun applyContrastOverride(
        style: ParagraphStyle,
        context: ElementContext,
        paramsProvider: StyleOverrides,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle {
        if (!hasExemptClass(context.classes)) return style

        val textColor = style.colorInt ?: return style
        val theme = context.theme
        val palette = paramsProvider.resolve(theme)
        // Without its own background, the style is judged against the theme palette background.
        val bgColor = style.backgroundColorInt ?: palette.bgColor

        val ratio = ColorContrast.contrastRatio(textColor, bgColor)
        if (ratio >= 4.5f) return style

        val adjusted = ColorContrast.adjustForeground(textColor, bgColor, 4.5f)
            ?: return style

        // An unchanged result means the search found no passing lightness, so nothing is logged or
        // copied.
        if (adjusted == textColor) return style

        // Colors are logged as eight hex digits including alpha, so 0xFF336699 becomes #FF336699.
        auditLogger.record(
            AuditEntry(
                chapterIndex = -1,
                selector = context.tagName,
                property = "color",
                authorValue = String.format("#%08X", textColor),
                decision = OverrideDecision.CONTRAST_ADJUSTED,
                finalValue = String.format("#%08X", adjusted),
                batchId = BatchId.BATCH_4,
            ),
        )

        return style.copy(colorInt = adjusted)
    }

    private fun hasExemptClass(classes: List<String>): Boolean {
        if (classes.isEmpty()) return false
        val calloutTypes = SemanticTags.calloutTypes
        return classes.any { it in calloutTypes }
    }
}
