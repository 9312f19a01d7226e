package reader.style

import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.NegativeBehavior

/**
 * Clamp specs that bound property values to a min and max, each under one NegativeBehavior.
 */
object NegativeRules {

    /**
     * A null tagScope puts no tag limit on the spec. Each min is at or below its max, e.g.
     * TEXT_INDENT allows -2em to 4em.
     */
    val rules: List<ParagraphStyleClampSpec> = listOf(
        ParagraphStyleClampSpec(
            property = CssProperty.TEXT_INDENT,
            minValue = CssValue.EmValue(-2f),
            maxValue = CssValue.EmValue(4f),
            tagScope = setOf("p", "li", "dd", "dt"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.LETTER_SPACING,
            minValue = CssValue.EmValue(-0.02f),
            maxValue = CssValue.EmValue(0.1f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote", "h1", "h2", "h3", "h4", "h5", "h6"),
            epubTypeExclusionPrefixes = setOf("poem", "verse", "lyrics", "screenplay", "epigraph"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_TOP,
            minValue = CssValue.EmValue(0f),
            maxValue = CssValue.EmValue(4f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_BOTTOM,
            minValue = CssValue.EmValue(0f),
            maxValue = CssValue.EmValue(4f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_LEFT,
            minValue = CssValue.EmValue(-2f),
            maxValue = CssValue.EmValue(4f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MARGIN_RIGHT,
            minValue = CssValue.EmValue(-2f),
            maxValue = CssValue.EmValue(4f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.LINE_HEIGHT,
            minValue = CssValue.NumberValue(1.0f),
            maxValue = CssValue.NumberValue(3.0f),
            tagScope = null,
            negativeBehavior = NegativeBehavior.PRESERVE
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.BORDER_WIDTH,
            minValue = CssValue.PixelValue(0f),
            maxValue = CssValue.PixelValue(8f),
            tagScope = null,
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.FONT_WEIGHT,
            minValue = CssValue.NumberValue(400f),
            maxValue = CssValue.NumberValue(900f),
            tagScope = setOf("p", "li", "dd", "dt", "blockquote"),
            negativeBehavior = NegativeBehavior.CLAMP_TO_MIN
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.MAX_HEIGHT,
            minValue = CssValue.ViewportHeightValue(0f),
            maxValue = CssValue.ViewportHeightValue(90f),
            tagScope = setOf("img"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        ),
        ParagraphStyleClampSpec(
            property = CssProperty.BORDER_SPACING,
            minValue = CssValue.PixelValue(0f),
            maxValue = CssValue.PixelValue(4f),
            tagScope = setOf("table"),
            negativeBehavior = NegativeBehavior.ZERO_FLOOR
        )
    )
}
