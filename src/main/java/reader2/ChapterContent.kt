/*
 * Holds a chapter's paragraphs with optional metadata and HTML; its string form joins the
 * paragraphs with newlines.
 */
package reader2

import com.solviria.reader.nativ.online.HtmlChapter

data class ChapterContent(
        val sameTitleRemoved: Boolean,
        val textList: List<String>,
        val paragraphMetadata: List<BookParagraphMetadata> = emptyList(),
        val htmlChapter: HtmlChapter? = null,
) {
    override fun toString(): String {
        return textList.joinToString("\n")
    }
}
