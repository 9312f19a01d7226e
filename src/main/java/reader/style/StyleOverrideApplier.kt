/*
 * Clamps selected numeric fields of an already-resolved ParagraphStyle to per-property ranges and
 * records each change in an audit log. applyOverrides filters each spec against the element's tag
 * and classes, then applySpec dispatches on the spec's property to a float, int or border-width
 * path. Each path converts the spec's min and max CssValues to pixels or a line-height ratio and
 * clamps through clampValue under the spec's NegativeBehavior. Only when the value changed does it
 * log and return a copy. Specs are applied in list order, each to the previous result, and the
 * object keeps no state between calls.
 */
package reader.style

import android.content.res.Resources
import android.util.TypedValue
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.NegativeBehavior
import com.solviria.reader.nativ.css.override.OverrideDecision
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

/**
 * 样式覆写应用器
 * 对已解析的 ParagraphStyle 应用覆写规则
 */
object StyleOverrideApplier {

    /**
     * Returns the same instance when nothing changes. A null whitelist or blacklist disables that
     * filter. A non-null whitelist that lacks the tag, or a blacklist matching any of the
     * element's classes, skips the spec. Two specs for one property chain, so the second clamps
     * the first's output.
     */
    fun applyOverrides(
        style: ParagraphStyle,
        context: ElementContext,
        specs: List<ParagraphStyleClampSpec>,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        if (specs.isEmpty()) return style

        var result = style
        for (spec in specs) {
            // 白名单过滤
            if (spec.elementWhitelist?.contains(context.tagName) == false) continue
            // 黑名单过滤
            if (spec.classBlacklist?.let { blacklist -> context.classes.any { it in blacklist } } == true) continue

            result = applySpec(result, context, spec, auditLogger)
        }
        return result
    }

    private fun applySpec(
        style: ParagraphStyle,
        ctx: ElementContext,
        spec: ParagraphStyleClampSpec,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        // Properties without a branch fall to else and leave the style unchanged.
        return when (spec.property) {
            CssProperty.TEXT_INDENT -> applyFloatOverride(
                style, spec, auditLogger, ctx,
                style.textIndent,
                spec.min.toPixels(), spec.max.toPixels()
            ) { withTextIndent(style, it) }

            // When isRtl returns true, letter spacing is left as authored and nothing is logged.
            CssProperty.LETTER_SPACING -> {
                // RTL 字间距保护
                if (isRtl(style, ctx)) style
                else applyFloatOverride(
                    style, spec, auditLogger, ctx,
                    style.letterSpacingPx,
                    spec.min.toPixels(), spec.max.toPixels()
                ) { withLetterSpacing(style, it) }
            }

            CssProperty.LINE_HEIGHT -> applyFloatOverride(
                style, spec, auditLogger, ctx,
                style.lineHeightRatio,
                spec.min.toLineHeightValue(), spec.max.toLineHeightValue()
            ) { withLineHeight(style, it) }

            // Margin bounds are truncated to Int before clamping, so a max of 10.7px becomes 10.
            CssProperty.MARGIN_TOP -> applyIntOverride(
                style, spec, auditLogger, ctx,
                style.marginTopPx,
                spec.min.toPixels().toInt(), spec.max.toPixels().toInt()
            ) { withMarginTop(style, it) }

            CssProperty.MARGIN_BOTTOM -> applyIntOverride(
                style, spec, auditLogger, ctx,
                style.marginBottomPx,
                spec.min.toPixels().toInt(), spec.max.toPixels().toInt()
            ) { withMarginBottom(style, it) }

            CssProperty.MARGIN_LEFT -> applyIntOverride(
                style, spec, auditLogger, ctx,
                style.marginLeftPx,
                spec.min.toPixels().toInt(), spec.max.toPixels().toInt()
            ) { withMarginLeft(style, it) }

            CssProperty.MARGIN_RIGHT -> applyIntOverride(
                style, spec, auditLogger, ctx,
                style.marginRightPx,
                spec.min.toPixels().toInt(), spec.max.toPixels().toInt()
            ) { withMarginRight(style, it) }

            CssProperty.BORDER_WIDTH -> applyBorderWidth(style, spec, ctx, auditLogger)

            else -> style
        }
    }

    // --- 通用数值覆写 ---

    private inline fun applyFloatOverride(
        style: ParagraphStyle,
        spec: ParagraphStyleClampSpec,
        auditLogger: CssAuditLogger,
        ctx: ElementContext,
        getter: Float?,
        min: Float,
        max: Float,
        setter: (Float) -> ParagraphStyle
    ): ParagraphStyle {
        // An unset (null) property is never given a value. If clamping leaves the value equal, no
        // entry is logged and the original instance is returned.
        val value = getter ?: return style
        val clamped = clampValue(value, min, max, spec.negativeBehavior)
        if (clamped == value) return style
        logClamp(spec, ctx, value.toString(), clamped.toString(), auditLogger)
        return setter(clamped)
    }

    private inline fun applyIntOverride(
        style: ParagraphStyle,
        spec: ParagraphStyleClampSpec,
        auditLogger: CssAuditLogger,
        ctx: ElementContext,
        getter: Int?,
        min: Int,
        max: Int,
        setter: (Int) -> ParagraphStyle
    ): ParagraphStyle {
        val value = getter ?: return style
        // Clamping happens in Float, but every possible result is the value itself, a whole-number
        // bound or 0, so converting back to Int loses nothing.
        val clamped = clampValue(value.toFloat(), min.toFloat(), max.toFloat(), spec.negativeBehavior).toInt()
        if (clamped == value) return style
        logClamp(spec, ctx, value.toString(), clamped.toString(), auditLogger)
        return setter(clamped)
    }

    private fun applyBorderWidth(
        style: ParagraphStyle,
        spec: ParagraphStyleClampSpec,
        ctx: ElementContext,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        val min = spec.min.toPixels().toInt()
        val max = spec.max.toPixels().toInt()
        // Each side is clamped on its own with the same bounds, and a null side stays null.
        val top = style.borderTopWidthPx?.let { clampValue(it.toFloat(), min.toFloat(), max.toFloat(), spec.negativeBehavior).toInt() }
        val right = style.borderRightWidthPx?.let { clampValue(it.toFloat(), min.toFloat(), max.toFloat(), spec.negativeBehavior).toInt() }
        val bottom = style.borderBottomWidthPx?.let { clampValue(it.toFloat(), min.toFloat(), max.toFloat(), spec.negativeBehavior).toInt() }
        val left = style.borderLeftWidthPx?.let { clampValue(it.toFloat(), min.toFloat(), max.toFloat(), spec.negativeBehavior).toInt() }
        // Int? equality compares values, so untouched borders produce no log entry and no copy.
        if (top == style.borderTopWidthPx && right == style.borderRightWidthPx &&
            bottom == style.borderBottomWidthPx && left == style.borderLeftWidthPx) return style
        // All four sides go into a single audit entry as tuples. For example, with max 2 the entry
        // reads "(3,null,3,null)" before and "(2,null,2,null)" after.
        logClamp(spec, ctx, "(${style.borderTopWidthPx},${style.borderRightWidthPx},${style.borderBottomWidthPx},${style.borderLeftWidthPx})",
            "($top,$right,$bottom,$left)", auditLogger)
        return style.copy(
            borderTopWidthPx = top, borderRightWidthPx = right,
            borderBottomWidthPx = bottom, borderLeftWidthPx = left
        )
    }

    // --- 辅助 ---

    private fun clampValue(value: Float, min: Float, max: Float, mode: NegativeBehavior): Float {
        // The upper bound wins in every mode. Below it, ZERO_FLOOR turns any negative into 0 even
        // when min is higher, PRESERVE keeps negatives as authored and raises only values from 0
        // up to min, and CLAMP_TO_MIN raises everything under min. With min 2 and max 40, -5 gives
        // 0, -5 and 2 in those three modes, while 50 gives 40 in all three.
        if (value > max) return max
        return when (mode) {
            NegativeBehavior.ZERO_FLOOR -> if (value < 0f) 0f else if (value < min) min else value
            NegativeBehavior.PRESERVE -> if (value < 0f) value else if (value < min) min else value
            NegativeBehavior.CLAMP_TO_MIN -> if (value < min) min else value
        }
    }

    private fun logClamp(spec: ParagraphStyleClampSpec, ctx: ElementContext, before: String, after: String, auditLogger: CssAuditLogger) {
        // The entry has no chapter (-1) and uses only the tag name as its selector. It always
        // carries the CLAMPED decision and BATCH_1.
        auditLogger.record(
            AuditEntry(
                chapterIndex = -1,
                selector = ctx.tagName,
                property = spec.property.toCssName(),
                authorValue = before,
                decision = OverrideDecision.CLAMPED,
                finalValue = after,
                batchId = BatchId.BATCH_1
            )
        )
    }

    // --- CssValue 转换 ---
    // em/rem 以基础字体大小（sp）换算为像素，失败时取 16
    private fun spToPixels(): Float {
        // Converts ReaderStyleConfig.baseFontSize from sp using the system display metrics, so 1em
        // equals the base font size in pixels. Any Throwable falls back to 16.
        return try {
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                ReaderStyleConfig.baseFontSize,
                Resources.getSystem().displayMetrics
            )
        } catch (e: Throwable) { 16f }
    }

    /**
     * Points count as 1.333px each, so 12pt becomes about 16px. Em and rem both scale by the base
     * font size, not by a parent size. Viewport units and bare numbers pass their number through
     * as pixels, and any other kind becomes 0.
     */
    private fun CssValue.toPixels(): Float = when (this) {
        is CssValue.PixelValue -> value
        is CssValue.PointValue -> value * 1.333f
        is CssValue.EmValue -> value * spToPixels()
        is CssValue.RemValue -> value * spToPixels()
        is CssValue.ViewportHeightValue -> value
        is CssValue.ViewportWidthValue -> value
        is CssValue.NumberValue -> value
        else -> 0f
    }

    /**
     * Number and em are both read as a multiple of the font size, and percentages are divided by
     * 100, so 150% becomes 1.5. Any other kind yields 0, which as a max would cap every positive
     * line height at 0.
     */
    private fun CssValue.toLineHeightValue(): Float = when (this) {
        is CssValue.NumberValue -> value
        is CssValue.EmValue -> value
        is CssValue.PercentageValue -> value / 100f
        else -> 0f
    }

    // --- ParagraphStyle copy 辅助 ---

    private fun withTextIndent(s: ParagraphStyle, v: Float) = s.copy(textIndent = v)
    /**
     * Each helper replaces one field through the data-class copy and leaves the rest of the style
     * as it was.
     */
    private fun withLetterSpacing(s: ParagraphStyle, v: Float) = s.copy(letterSpacingPx = v)
    private fun withLineHeight(s: ParagraphStyle, v: Float) = s.copy(lineHeightRatio = v)
    private fun withMarginTop(s: ParagraphStyle, v: Int) = s.copy(marginTopPx = v)
    private fun withMarginBottom(s: ParagraphStyle, v: Int) = s.copy(marginBottomPx = v)
    private fun withMarginLeft(s: ParagraphStyle, v: Int) = s.copy(marginLeftPx = v)
    private fun withMarginRight(s: ParagraphStyle, v: Int) = s.copy(marginRightPx = v)
}
