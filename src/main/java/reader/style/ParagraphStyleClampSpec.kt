package reader.style

import com.solviria.reader.nativ.css.override.CssProperty
import com.solviria.reader.nativ.css.override.NegativeBehavior

/**
 * Describes how an author-supplied paragraph-style value is clamped.
 */
data class ParagraphStyleClampSpec(
    /** CSS property this spec applies to. */
    val property: CssProperty,
    /** Minimum allowed value. */
    val min: CssValue,
    /** Maximum allowed value. */
    val max: CssValue,
    /** Element names this spec is limited to, or null. */
    val elementWhitelist: Set<String>? = null,
    /** Class names whose elements are skipped, or null. */
    val classBlacklist: Set<String>? = null,
    /** Behaviour when a negative value is encountered. */
    val negativeBehavior: NegativeBehavior = NegativeBehavior.CLAMP_TO_MIN
)
