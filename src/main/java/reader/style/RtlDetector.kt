/*
 * Reports right-to-left when the style's direction is RTL, or when the lowercased language prefix
 * is ar, he, fa or ur.
 */
package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.Direction

private val RTL_LANGUAGES = setOf("ar", "he", "fa", "ur")

fun isRtl(style: ParagraphStyle, ctx: ElementContext): Boolean {
    if (style.direction == Direction.RTL) return true
    val lang = ctx.langPrefix?.lowercase() ?: return false
    return lang in RTL_LANGUAGES
}
