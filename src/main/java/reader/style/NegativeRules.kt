/*
 * Lists per-property clamp specs, each naming a CSS property, a minimum and maximum in one unit,
 * an element whitelist and a NegativeBehavior. Units follow the property: em for indent, letter
 * spacing and margins, unitless numbers for line height and font weight, px for border width and
 * spacing, and vh for image height. Every spec whose minimum is zero uses ZERO_FLOOR, every
 * negative minimum uses CLAMP_TO_MIN, and line height alone uses PRESERVE.
 */
package reader.style

import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.NegativeBehavior

/**
 * Holds one immutable list, created when the object is first accessed.
 */
object NegativeRules {

    /**
     * Eleven specs in a fixed order. For example, font weight on paragraph-like tags ranges from
     * 400 to 900, and left and right margins range from -2em to 4em. LETTER_SPACING is the only
     * spec with a classBlacklist, which lists verse-like classes. LINE_HEIGHT and BORDER_WIDTH
     * pass null instead of a tag set. The img MAX_HEIGHT and table BORDER_SPACING maxima match the
     * values that Batch5Rules sets.
     */
    val rules: List<ParagraphStyleClampSpec> = listOf(
        ParagraphStyleClampSpec(
            property = CssProperty.TEXT_INDENT,
            min = CssValue.EmValue(-2f),
            max = CssValue.EmValue(4f),
            elementWhitelist = setOf("p", "li", "dd", "dt"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.LETTER_SPACING,
            min = CssValue.EmValue(-0.02f),
            max = CssValue.EmValue(0.1f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6"),
            classBlacklist = setOf("poem", "verse", "lyrics", "screenplay", "epigraph"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_TOP,
            min = CssValue.EmValue(0f),
            max = CssValue.EmValue(4f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_BOTTOM,
            min = CssValue.EmValue(0f),
            max = CssValue.EmValue(4f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_LEFT,
            min = CssValue.EmValue(-2f),
            max = CssValue.EmValue(4f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_RIGHT,
            min = CssValue.EmValue(-2f),
            max = CssValue.EmValue(4f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.LINE_HEIGHT,
            min = CssValue.NumberValue(1.0f),
            max = CssValue.NumberValue(3.0f),
            elementWhitelist = null,
            negativeBehavior = NegativeBehavior.PRESERVE
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.BORDER_WIDTH,
            min = CssValue.PixelValue(0f),
            max = CssValue.PixelValue(8f),
            elementWhitelist = null,
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.FONT_WEIGHT,
            min = CssValue.NumberValue(400f),
            max = CssValue.NumberValue(900f),
            elementWhitelist = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MAX_HEIGHT,
            min = CssValue.ViewportHeightValue(0f),
            max = CssValue.ViewportHeightValue(90f),
            elementWhitelist = setOf("img"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.BORDER_SPACING,
            min = CssValue.PixelValue(0f),
            max = CssValue.PixelValue(4f),
            elementWhitelist = setOf("table"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        )
    )
}
