package com.solviria.reader.nativ.css

import app.color.ColumnBlock
import app.color.TextShadow

/**
 * Resolved per-paragraph style. Every field is nullable — `null` means "no override,
 * inherit baseline".
 */
data class ParagraphStyle(
    /** CSS `font-size` expressed as a ratio to baseline. 1.0 = no change. */
    val fontSizeRatio: Float? = null,
    /** Font family key, or null to inherit. */
    val fontFamilyKey: String? = null,
    val fontStyle: FontStyle? = null,
    val fontWeightBold: Boolean? = null,
    val fontVariant: FontVariant? = null,
    val textAlign: TextAlign? = null,
    /** CSS `text-indent`. */
    val textIndent: Float? = null,
    /** CSS `line-height` ratio. */
    val lineHeightRatio: Float? = null,
    val direction: Direction? = null,
    /** Foreground color override. */
    val colorInt: Int? = null,
    /** Background color override. */
    val backgroundColorInt: Int? = null,
    val backgroundColorRole: ParagraphBackgroundColorRole? = null,
    /** Authored `background-color`. */
    val authoredBackgroundColorInt: Int? = null,
    val textDecorationColorInt: Int? = null,
    val marginTopPx: Int? = null,
    val marginRightPx: Int? = null,
    val marginBottomPx: Int? = null,
    val marginLeftPx: Int? = null,
    val paddingTopPx: Int? = null,
    val paddingRightPx: Int? = null,
    val paddingBottomPx: Int? = null,
    val paddingLeftPx: Int? = null,
    val borderTopWidthPx: Int? = null,
    val borderRightWidthPx: Int? = null,
    val borderBottomWidthPx: Int? = null,
    val borderLeftWidthPx: Int? = null,
    val borderColorInt: Int? = null,
    val borderRadiusPx: Int? = null,
    val borderTopStyle: BorderStyle? = null,
    /** CSS `text-shadow`. */
    val textShadow: TextShadow? = null,
    /** CSS `letter-spacing` expressed in CSS px. */
    val letterSpacingPx: Float? = null,
    /** CSS `display`. */
    val display: Display? = null,
    /** CSS `float`. */
    val float: FloatMode? = null,
    /** CSS `white-space`. */
    val whiteSpace: WhiteSpaceMode? = null,
    /** CSS `word-break`. */
    val wordBreak: WordBreakMode? = null,
    /** CSS `overflow-wrap`. */
    val overflowWrap: OverflowWrapMode? = null,
    val textTransform: TextTransformMode? = null,
    val wordSpacingPx: Float? = null,
    val pageBreakBefore: Boolean? = null,
    val pageBreakAfter: Boolean? = null,
    val dropCapRatio: Float? = null,
    val containerSeq: Int? = null,
    /** Sequence numbers of the enclosing outer containers. */
    val outerContainerSeqs: List<Int>? = null,
    val nestedExtraPadLeftPx: Int? = null,
    val nestedExtraPadRightPx: Int? = null,
    /** When set, the paragraph spacing for this item is suppressed. */
    val suppressParagraphSpacing: Boolean? = null,
    /** Multi-column block marker. Does not survive [merge]. */
    val columnBlock: ColumnBlock? = null,
) {

    /**
     * Merge [override] on top of `this`. Override's non-null fields win; inherit from `this`
     * where `override` is null. Drop-cap, container and column-block fields are not carried over.
     */
    fun merge(override: ParagraphStyle): ParagraphStyle = ParagraphStyle(
        fontSizeRatio = override.fontSizeRatio ?: fontSizeRatio,
        fontFamilyKey = override.fontFamilyKey ?: fontFamilyKey,
        fontStyle = override.fontStyle ?: fontStyle,
        fontWeightBold = override.fontWeightBold ?: fontWeightBold,
        fontVariant = override.fontVariant ?: fontVariant,
        textAlign = override.textAlign ?: textAlign,
        textIndent = override.textIndent ?: textIndent,
        lineHeightRatio = override.lineHeightRatio ?: lineHeightRatio,
        direction = override.direction ?: direction,
        colorInt = override.colorInt ?: colorInt,
        backgroundColorInt = override.backgroundColorInt ?: backgroundColorInt,
        backgroundColorRole = override.backgroundColorRole ?: backgroundColorRole,
        authoredBackgroundColorInt = override.authoredBackgroundColorInt ?: authoredBackgroundColorInt,
        textDecorationColorInt = override.textDecorationColorInt ?: textDecorationColorInt,
        marginTopPx = override.marginTopPx ?: marginTopPx,
        marginRightPx = override.marginRightPx ?: marginRightPx,
        marginBottomPx = override.marginBottomPx ?: marginBottomPx,
        marginLeftPx = override.marginLeftPx ?: marginLeftPx,
        paddingTopPx = override.paddingTopPx ?: paddingTopPx,
        paddingRightPx = override.paddingRightPx ?: paddingRightPx,
        paddingBottomPx = override.paddingBottomPx ?: paddingBottomPx,
        paddingLeftPx = override.paddingLeftPx ?: paddingLeftPx,
        borderTopWidthPx = override.borderTopWidthPx ?: borderTopWidthPx,
        borderRightWidthPx = override.borderRightWidthPx ?: borderRightWidthPx,
        borderBottomWidthPx = override.borderBottomWidthPx ?: borderBottomWidthPx,
        borderLeftWidthPx = override.borderLeftWidthPx ?: borderLeftWidthPx,
        borderColorInt = override.borderColorInt ?: borderColorInt,
        borderRadiusPx = override.borderRadiusPx ?: borderRadiusPx,
        borderTopStyle = override.borderTopStyle ?: borderTopStyle,
        textShadow = override.textShadow ?: textShadow,
        letterSpacingPx = override.letterSpacingPx ?: letterSpacingPx,
        display = override.display ?: display,
        float = override.float ?: float,
        whiteSpace = override.whiteSpace ?: whiteSpace,
        wordBreak = override.wordBreak ?: wordBreak,
        overflowWrap = override.overflowWrap ?: overflowWrap,
        textTransform = override.textTransform ?: textTransform,
        wordSpacingPx = override.wordSpacingPx ?: wordSpacingPx,
        pageBreakBefore = override.pageBreakBefore ?: pageBreakBefore,
        pageBreakAfter = override.pageBreakAfter ?: pageBreakAfter,
        // Not carried over by merge.
        dropCapRatio = null,
        containerSeq = null,
        outerContainerSeqs = null,
        nestedExtraPadLeftPx = null,
        nestedExtraPadRightPx = null,
        suppressParagraphSpacing = override.suppressParagraphSpacing ?: suppressParagraphSpacing,
        // Not carried over by merge.
        columnBlock = null,
    )

    // Holds a single all-null style, the baseline that every paragraph inherits unchanged. Merging
    // any style onto it yields that style, except that drop-cap, container, nested padding and
    // column-block fields come back null, because merge never carries them over, whichever side
    // set them.
    companion object {
        // Being all-null, this value overrides nothing. Merging it on top of another style keeps
        // that style's inheritable fields and still clears the per-paragraph ones.
        val DEFAULT = ParagraphStyle()
    }
}
