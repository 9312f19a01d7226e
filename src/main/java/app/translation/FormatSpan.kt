package app.translation

import app.color.InlineStyleRange
import app.footnote.LinkRange

/**
 * A contiguous range of paragraph text that shares the same inline formatting.
 *
 * [start] and [endExclusive] are offsets within the paragraph. A span may carry
 * an [inlineStyle], a [link], or both.
 */
data class FormatSpan(
    val start: Int,
    val endExclusive: Int,
    val inlineStyle: InlineStyleRange? = null,
    val link: LinkRange? = null,
)
