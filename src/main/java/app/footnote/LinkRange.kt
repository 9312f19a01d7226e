/*
 * One link's chapter-position span, raw href, link type and optional inline footnote HTML.
 */
package app.footnote

import com.solviria.reader.nativ.link.LinkType

data class LinkRange(
    val chapterPosStart: Int,
    val chapterPosEnd: Int,
    val rawHref: String,
    val linkType: LinkType,
    val inlineFootnoteHtml: String? = null,
)
