/*
 * Merges default CSS rule values into a ParagraphStyle and records an audit entry for each rule
 * that changes the style. applyRule sends each CssProperty to one apply function; most of these
 * follow the same pattern. An existing non-null field is kept unless the rule has READER_OVERRIDE
 * priority. The value is then converted through shared helpers (toPixels, toEmScale,
 * resolveColor). The field is written only when conversion succeeds. Each apply function returns
 * the input style unchanged to mean "no-op", and applyRule uses that reference identity to decide
 * whether to log.
 */
package reader.style

import android.content.res.Resources
import android.util.TypedValue
import com.solviria.reader.nativ.css.FloatMode
import com.solviria.reader.nativ.css.FontStyle
import com.solviria.reader.nativ.css.OverflowWrapMode
import com.solviria.reader.nativ.css.ParagraphBackgroundColorRole
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.TextAlign
import com.solviria.reader.nativ.css.TextTransformMode
import com.solviria.reader.nativ.css.WhiteSpaceMode
import com.solviria.reader.nativ.css.WordBreakMode
import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.OverrideDecision
import com.solviria.reader.nativ.css.override.RulePriority
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig

/**
 * Applies CssDefaultRule values to a ParagraphStyle object.
 *
 * For each CssProperty variant, reads field refs directly and compares against ParagraphStyle's
 * property-specific nullability before writing.
 */
object CssDefaultRuleApplier {

    /**
     * Applies a CssDefaultRule value to the target ParagraphStyle, returning updated copy.
     *
     * @param style The target ParagraphStyle to modify
     * @param rule The CssDefaultRule containing the value to apply
     * @param context The ElementContext (for theme-aware color resolution)
     * @param auditLogger For logging the apply decision
     * @return Updated ParagraphStyle copy if value was applied; unchanged original if no-op
     */
    fun applyRule(
        style: ParagraphStyle,
        rule: CssDefaultRule,
        context: ElementContext,
        auditLogger: CssAuditLogger
    ): ParagraphStyle {
        val property = rule.property
        val value = rule.value
        // Only READER_OVERRIDE rules may overwrite fields that are already set; every other
        // priority only fills fields that are still null.
        val forceApply = rule.priority == RulePriority.READER_OVERRIDE

        // Each branch returns either the same style instance or a copy. Properties without a
        // branch fall to else and return the input untouched, so they are never logged.
        when (property) {
            CssProperty.FONT_SIZE -> applyFontSize(style, value, forceApply)
            CssProperty.FONT_WEIGHT -> applyFontWeight(style, value, forceApply)
            CssProperty.LINE_HEIGHT -> applyLineHeight(style, value, context, forceApply)
            CssProperty.TEXT_INDENT -> applyTextIndent(style, value, forceApply)
            CssProperty.LETTER_SPACING -> applyLetterSpacing(style, value, context, forceApply)
            CssProperty.MARGIN_TOP -> applyMarginTop(style, value, forceApply)
            CssProperty.MARGIN_BOTTOM -> applyMarginBottom(style, value, forceApply)
            CssProperty.MARGIN_LEFT -> applyMarginLeft(style, value, forceApply)
            CssProperty.MARGIN_RIGHT -> applyMarginRight(style, value, forceApply)
            CssProperty.PADDING_TOP -> applyPaddingTop(style, value, forceApply)
            CssProperty.PADDING_BOTTOM -> applyPaddingBottom(style, value, forceApply)
            CssProperty.PADDING_LEFT -> applyPaddingLeft(style, value, forceApply)
            CssProperty.PADDING_RIGHT -> applyPaddingRight(style, value, forceApply)
            CssProperty.COLOR -> applyColor(style, value, context, forceApply)
            CssProperty.BACKGROUND_COLOR -> applyBackgroundColor(style, value, context, forceApply)
            CssProperty.BORDER_COLOR -> applyBorderColor(style, value, context, forceApply)
            CssProperty.BORDER_WIDTH -> applyBorderWidth(style, value, forceApply)
            CssProperty.BORDER_RADIUS -> applyBorderRadius(style, value, forceApply)
            CssProperty.TEXT_ALIGN -> applyTextAlign(style, value, forceApply)
            CssProperty.FONT_FAMILY -> applyFontFamily(style, value, forceApply)
            CssProperty.FONT_STYLE -> applyFontStyle(style, value, forceApply)
            CssProperty.WHITE_SPACE -> applyWhiteSpace(style, value, forceApply)
            CssProperty.WORD_BREAK -> applyWordBreak(style, value, forceApply)
            CssProperty.OVERFLOW_WRAP -> applyOverflowWrap(style, value, forceApply)
            CssProperty.TEXT_TRANSFORM -> applyTextTransform(style, value, forceApply)
            CssProperty.WORD_SPACING -> applyWordSpacing(style, value, forceApply)
            CssProperty.FLOAT -> applyFloat(style, value, forceApply)
            else -> style
        }.let { result ->
            if (result !== style) {
                // Logged only when the returned object is not the input instance. chapterIndex is
                // fixed at -1 here. The decision is REPLACED for any forced rule, even when the
                // field it wrote had been null before.
                val entry = AuditEntry(
                    chapterIndex = -1,
                    selector = rule.selector.toString(),
                    property = property.toCssName(),
                    authorValue = "(merged from CssDefaultRule)",
                    decision = if (forceApply) OverrideDecision.REPLACED else OverrideDecision.DEFAULT_MERGED,
                    finalValue = value.toString(),
                    batchId = rule.batchId
                )
                // Recording happens before the return, so the logger sees every applied rule in
                // call order.
                auditLogger.record(entry)
            }
            // This return is inside the let lambda but exits applyRule itself, handing back the
            // possibly updated style.
            return result
        }
    }

    // ============================================================================
    // Typography Properties
    // ============================================================================

    private fun applyFontSize(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        // Guard shared by the apply functions: a set field blocks the rule unless forced.
        if (style.fontSizeRatio != null && !force) {
            return style
        }
        // The font size is stored as a ratio, not pixels. 1.2em, 1.2 and 120% all become 1.2;
        // pixel or point values give null and leave the style unchanged.
        val em = toEmScale(value)
        return if (em != null) {
            style.copy(fontSizeRatio = em)
        } else {
            style
        }
    }

    /**
     * Font weight collapses to a boolean. This means a recognised value that is not bold is still
     * written, as an explicit false.
     */
    private fun applyFontWeight(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.fontWeightBold != null && !force) return style
        // Numbers at or above 600 count as bold, so 700 gives true and 400 gives false. Values of
        // any type other than number or keyword return the style unchanged.
        val bold = when (value) {
            is CssValue.NumberValue -> value.value >= 600f
            is CssValue.KeywordValue -> {
                // Only "bold" and "bolder" match, ignoring case. Any other keyword, such as
                // "normal" or "lighter", writes false rather than skipping.
                value.keyword.equals("bold", ignoreCase = true) ||
                    value.keyword.equals("bolder", ignoreCase = true)
            }
            else -> return style
        }
        return style.copy(fontWeightBold = bold)
    }

    /**
     * Builds a unitless line-height ratio. Number and em values are used directly, and a
     * percentage is divided by 100, so 150% gives 1.5.
     */
    private fun applyLineHeight(style: ParagraphStyle, value: CssValue, context: ElementContext, force: Boolean): ParagraphStyle {
        if (style.lineHeightRatio != null && !force) return style
        val ratio = when (value) {
            is CssValue.NumberValue -> value.value
            is CssValue.EmValue -> value.value
            is CssValue.PercentageValue -> value.value / 100f
            is CssValue.TokenValue -> {
                // The reader-line-height token and the normal keyword both take the scale from the
                // element context rather than from the rule value. Other token names or keywords
                // give null.
                if (value.name == "reader-line-height") context.lineHeightScale else null
            }
            is CssValue.KeywordValue -> {
                if (value.keyword.equals("normal", ignoreCase = true)) context.lineHeightScale else null
            }
            else -> null
        }
        // A null ratio leaves the style as it was; no field is cleared.
        return if (ratio != null) style.copy(lineHeightRatio = ratio) else style
    }

    private fun applyTextIndent(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.textIndent != null && !force) return style
        // The indent is converted with toPixels, so it stays a Float; with a 16 px base, 2em
        // becomes 32 px.
        val px = toPixels(value)
        return if (px != null) style.copy(textIndent = px) else style
    }

    private fun applyLetterSpacing(style: ParagraphStyle, value: CssValue, context: ElementContext, force: Boolean): ParagraphStyle {
        // This check comes before the force guard, so when isRtl reports true, letter spacing is
        // never written, not even by a READER_OVERRIDE rule.
        if (isRtl(style, context)) return style
        if (style.letterSpacingPx != null && !force) return style
        val px = toPixels(value)
        return if (px != null) style.copy(letterSpacingPx = px) else style
    }

    // ============================================================================
    // Box Model Properties
    // ============================================================================

    private fun applyMarginTop(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.marginTopPx != null && !force) return style
        // Margins and paddings are stored as whole pixels, with the fraction truncated by
        // toPixelsInt. For example, 1.3em at a 16 px base gives 20.8 and is stored as 20.
        val px = toPixelsInt(value)
        return if (px != null) style.copy(marginTopPx = px) else style
    }

    /**
     * Same null-guard and truncation as the top margin, for the bottom edge.
     */
    private fun applyMarginBottom(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.marginBottomPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(marginBottomPx = px) else style
    }

    /**
     * Same pattern for the left margin.
     */
    private fun applyMarginLeft(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.marginLeftPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(marginLeftPx = px) else style
    }

    /**
     * Same pattern for the right margin.
     */
    private fun applyMarginRight(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.marginRightPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(marginRightPx = px) else style
    }

    /**
     * Paddings use the same null-guard, pixel conversion and truncation as margins.
     */
    private fun applyPaddingTop(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.paddingTopPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(paddingTopPx = px) else style
    }

    /**
     * Same pattern for bottom padding.
     */
    private fun applyPaddingBottom(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.paddingBottomPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(paddingBottomPx = px) else style
    }

    /**
     * Same pattern for left padding.
     */
    private fun applyPaddingLeft(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.paddingLeftPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(paddingLeftPx = px) else style
    }

    /**
     * Same pattern for right padding.
     */
    private fun applyPaddingRight(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.paddingRightPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(paddingRightPx = px) else style
    }

    // ============================================================================
    // Color Properties
    // ============================================================================

    private fun applyColor(style: ParagraphStyle, value: CssValue, context: ElementContext, force: Boolean): ParagraphStyle {
        // The text color accepts either a literal ColorValue or a theme token name; anything else
        // is ignored.
        if (style.colorInt != null && !force) return style
        val argb = resolveColor(value, context)
        return if (argb != null) style.copy(colorInt = argb) else style
    }

    private fun applyBackgroundColor(style: ParagraphStyle, value: CssValue, context: ElementContext, force: Boolean): ParagraphStyle {
        // The code-bg and quote-bg tokens tag the paragraph with a background role as well as a
        // color. The role is applied even without force and even when a background color already
        // exists.
        val isCodeBg = value is CssValue.TokenValue && value.name == "code-bg"
        val isQuoteBg = value is CssValue.TokenValue && value.name == "quote-bg"
        val roleUpdated = when {
            isCodeBg -> {
                // The first authored background is kept. An already saved
                // authoredBackgroundColorInt wins over the current backgroundColorInt, so repeated
                // role rules do not overwrite it.
                style.copy(
                    backgroundColorRole = ParagraphBackgroundColorRole.CODE,
                    authoredBackgroundColorInt = style.authoredBackgroundColorInt
                        ?: style.backgroundColorInt
                )
            }
            // Same handling as code-bg, but tagging the paragraph with the QUOTE role.
            isQuoteBg -> {
                style.copy(
                    backgroundColorRole = ParagraphBackgroundColorRole.QUOTE,
                    authoredBackgroundColorInt = style.authoredBackgroundColorInt
                        ?: style.backgroundColorInt
                )
            }
            // A forced non-role value clears any previously assigned role
            force -> {
                // A forced value that is not a role token drops both the role and the saved
                // authored color before the new color is written below.
                style.copy(
                    backgroundColorRole = null,
                    authoredBackgroundColorInt = null
                )
            }
            else -> style
        }

        // The null-guard is checked on the role-updated copy. A role token can therefore return a
        // changed style (and be logged) even though its color is not written.
        if (roleUpdated.backgroundColorInt != null && !force) return roleUpdated
        // Role tokens resolve through the theme palette, so code-bg becomes the palette's code
        // background. An unknown token leaves backgroundColorInt as it was.
        val argb = resolveColor(value, context)
        return if (argb != null) roleUpdated.copy(backgroundColorInt = argb) else roleUpdated
    }

    /**
     * The border color uses the same literal-or-token resolution and null-guard as the text color.
     */
    private fun applyBorderColor(style: ParagraphStyle, value: CssValue, context: ElementContext, force: Boolean): ParagraphStyle {
        if (style.borderColorInt != null && !force) return style
        val argb = resolveColor(value, context)
        return if (argb != null) style.copy(borderColorInt = argb) else style
    }

    // ============================================================================
    // Border Properties
    // ============================================================================

    private fun applyBorderWidth(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        // The width is converted first, so a value that cannot be converted returns early without
        // checking the sides.
        val px = toPixelsInt(value) ?: return style
        // A width on any of the four sides means the border is already set.
        val anyPresent = style.borderTopWidthPx != null ||
            style.borderRightWidthPx != null ||
            style.borderBottomWidthPx != null ||
            style.borderLeftWidthPx != null
        // Unless forced, a width already on any one side blocks the rule. When it applies, the
        // single width overwrites all four sides.
        if (anyPresent && !force) return style
        return style.copy(
            borderTopWidthPx = px,
            borderRightWidthPx = px,
            borderBottomWidthPx = px,
            borderLeftWidthPx = px
        )
    }

    /**
     * The radius is truncated to whole pixels, like margins.
     */
    private fun applyBorderRadius(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.borderRadiusPx != null && !force) return style
        val px = toPixelsInt(value)
        return if (px != null) style.copy(borderRadiusPx = px) else style
    }

    // ============================================================================
    // Keyword Properties
    // ============================================================================

    private fun applyTextAlign(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        // Only center, justify, left and right are recognised, after lowercasing. Other keywords
        // and non-keyword values leave the alignment unchanged.
        if (style.textAlign != null && !force) return style
        val align = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "center" -> TextAlign.CENTER
                "justify" -> TextAlign.JUSTIFY
                "left" -> TextAlign.LEFT
                "right" -> TextAlign.RIGHT
                else -> return style
            }
            else -> return style
        }
        return style.copy(textAlign = align)
    }

    /**
     * The current family is normalised from its first comma-separated entry, with surrounding
     * quotes removed and case lowered. For example, "'Monospace', serif" becomes monospace.
     */
    private fun applyFontFamily(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        val currentFamily = style.fontFamilyKey
            ?.substringBefore(',')
            ?.trim()
            ?.trim('"', '\'')
            ?.lowercase()
        // Monospace, fantasy and cursive families are kept before the force check, so even
        // READER_OVERRIDE cannot replace them. A list such as "Courier New", monospace is not
        // protected, because only the first entry is examined.
        if (currentFamily == "monospace" || currentFamily == "fantasy" || currentFamily == "cursive") {
            return style
        }

        // For other families, the usual rule applies: a set key blocks the rule unless it is
        // forced.
        if (style.fontFamilyKey != null && !force) return style
        // The keyword or token name is stored as given. It is not lowercased or checked against
        // known families.
        val keyword = when (value) {
            is CssValue.KeywordValue -> value.keyword
            is CssValue.TokenValue -> value.name
            else -> return style
        }
        return style.copy(fontFamilyKey = keyword)
    }

    /**
     * Font style accepts italic, normal and oblique, without regard to case; anything else is
     * ignored.
     */
    private fun applyFontStyle(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.fontStyle != null && !force) return style
        val fontStyle = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "italic" -> FontStyle.ITALIC
                "normal" -> FontStyle.NORMAL
                "oblique" -> FontStyle.OBLIQUE
                else -> return style
            }
            else -> return style
        }
        return style.copy(fontStyle = fontStyle)
    }

    /**
     * Each white-space keyword maps one-to-one onto WhiteSpaceMode; unknown keywords leave the
     * field unset or unchanged.
     */
    private fun applyWhiteSpace(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.whiteSpace != null && !force) return style
        val mode = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "normal" -> WhiteSpaceMode.NORMAL
                "nowrap" -> WhiteSpaceMode.NOWRAP
                "pre" -> WhiteSpaceMode.PRE
                "pre-wrap" -> WhiteSpaceMode.PRE_WRAP
                "pre-line" -> WhiteSpaceMode.PRE_LINE
                else -> return style
            }
            else -> return style
        }
        return style.copy(whiteSpace = mode)
    }

    /**
     * Word break recognises normal, break-all and keep-all only.
     */
    private fun applyWordBreak(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.wordBreak != null && !force) return style
        val mode = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "normal" -> WordBreakMode.NORMAL
                "break-all" -> WordBreakMode.BREAK_ALL
                "keep-all" -> WordBreakMode.KEEP_ALL
                else -> return style
            }
            else -> return style
        }
        return style.copy(wordBreak = mode)
    }

    /**
     * Overflow wrap recognises normal, break-word and anywhere only.
     */
    private fun applyOverflowWrap(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.overflowWrap != null && !force) return style
        val mode = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "normal" -> OverflowWrapMode.NORMAL
                "break-word" -> OverflowWrapMode.BREAK_WORD
                "anywhere" -> OverflowWrapMode.ANYWHERE
                else -> return style
            }
            else -> return style
        }
        return style.copy(overflowWrap = mode)
    }

    /**
     * Text transform recognises none, uppercase, lowercase and capitalize. The none keyword is
     * written as an explicit mode, not as null.
     */
    private fun applyTextTransform(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.textTransform != null && !force) return style
        val mode = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "none" -> TextTransformMode.NONE
                "uppercase" -> TextTransformMode.UPPERCASE
                "lowercase" -> TextTransformMode.LOWERCASE
                "capitalize" -> TextTransformMode.CAPITALIZE
                else -> return style
            }
            else -> return style
        }
        return style.copy(textTransform = mode)
    }

    /**
     * Word spacing is kept as fractional pixels, like text indent, rather than truncated.
     */
    private fun applyWordSpacing(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.wordSpacingPx != null && !force) return style
        val px = toPixels(value)
        return if (px != null) style.copy(wordSpacingPx = px) else style
    }

    /**
     * Float recognises none, left and right. The none keyword stores FloatMode.NONE, which then
     * blocks later unforced float rules.
     */
    private fun applyFloat(style: ParagraphStyle, value: CssValue, force: Boolean): ParagraphStyle {
        if (style.float != null && !force) return style
        val mode = when (value) {
            is CssValue.KeywordValue -> when (value.keyword.lowercase()) {
                "none" -> FloatMode.NONE
                "left" -> FloatMode.LEFT
                "right" -> FloatMode.RIGHT
                else -> return style
            }
            else -> return style
        }
        return style.copy(float = mode)
    }

    // ============================================================================
    // Helpers
    // ============================================================================

    private val baseFontSizePx: Float
        get() = try {
            // This getter runs on every access, so a change to ReaderStyleConfig.baseFontSize
            // takes effect on the next conversion. The configured size is treated as sp and scaled
            // by the system display metrics.
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                ReaderStyleConfig.baseFontSize,
                Resources.getSystem().displayMetrics
            )
        } catch (e: Throwable) {
            // If the conversion throws for any reason, 16 px is used as the base instead.
            16f
        }

    /**
     * Em and rem are both multiplied by the same base, so they convert identically here; with a 16
     * px base, 1.5em and 1.5rem are both 24 px. Bare numbers are taken as pixels.
     */
    private fun toPixels(value: CssValue): Float? {
        val basePx = baseFontSizePx
        return when (value) {
            is CssValue.EmValue -> value.value * basePx
            is CssValue.RemValue -> value.value * basePx
            is CssValue.PixelValue -> value.value
            is CssValue.PointValue -> value.value * 1.333f
            is CssValue.NumberValue -> value.value
            else -> null
        }
    }

    /**
     * Float-to-Int conversion truncates toward zero, so 24.9 gives 24 and -0.5 gives 0.
     */
    private fun toPixelsInt(value: CssValue): Int? = toPixels(value)?.toInt()

    /**
     * Returns a ratio rather than pixels. Em, rem and bare numbers pass through, and 120% gives
     * 1.2. Absolute units return null.
     */
    private fun toEmScale(value: CssValue): Float? {
        return when (value) {
            is CssValue.EmValue -> value.value
            is CssValue.RemValue -> value.value
            is CssValue.NumberValue -> value.value
            is CssValue.PercentageValue -> value.value / 100f
            else -> null
        }
    }

    /**
     * A literal color is used as its ARGB int; a token is looked up in the current theme's
     * palette; other value types give null.
     */
    private fun resolveColor(value: CssValue, context: ElementContext): Int? {
        return when (value) {
            is CssValue.ColorValue -> value.argb
            is CssValue.TokenValue -> resolveNamedColor(value.name, context)
            else -> null
        }
    }

    /**
     * Token names must match exactly and are case-sensitive. An unknown name returns null, so the
     * calling apply function leaves its color field unchanged.
     */
    private fun resolveNamedColor(name: String, context: ElementContext): Int? {
        val palette = ThemePalettes.paletteFor(context.theme)
        return when (name) {
            "text" -> palette.textColor
            "bg" -> palette.bgColor
            "link" -> palette.linkColor
            "visited" -> palette.visitedColor
            "secondary" -> palette.secondaryColor
            "tertiary" -> palette.tertiaryColor
            "highlight-bg" -> palette.highlightBg
            "code" -> palette.codeColor
            "code-bg" -> palette.codeBg
            "table-stripe" -> palette.tableStripe
            "table-header-bg" -> palette.tableHeaderBg
            "quote-bg" -> palette.quoteBg
            "border" -> palette.borderColor
            "focus" -> palette.focusColor
            else -> null
        }
    }
}
