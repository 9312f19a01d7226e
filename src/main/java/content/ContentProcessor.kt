package content

import app.book.Chapter
import java.util.concurrent.ConcurrentHashMap
import model.Book
import text.TitleTools

/**
 * Tidies a chapter's raw text for display, one processor per book source: every line is trimmed
 * (spaces, ideographic spaces, BOM), blank lines are dropped, a first paragraph that repeats the
 * chapter title is left out and each paragraph is indented by two ideographic spaces; with
 * includeTitle the title opens the text as a line of its own. Paragraphs come back joined by '\n',
 * the text the native reader lays out (ChapterTextSplitter), so its positions are this text's.
 */
class ContentProcessor private constructor(val source: String?) {

    fun process(book: Book, chapter: Chapter, content: String, includeTitle: Boolean): String {
        val paragraphs = content.lineSequence()
            .map { TitleTools.trim(it) }
            .filter { it.isNotEmpty() }
            .toMutableList()
        if (paragraphs.isNotEmpty() && chapter.title.isNotBlank() &&
            paragraphs.first() == TitleTools.trim(chapter.title)
        ) {
            paragraphs.removeAt(0)
        }
        val indented = paragraphs.map { "\u3000\u3000$it" }
        return (if (includeTitle && chapter.title.isNotBlank()) listOf(chapter.title) + indented else indented).joinToString("\n")
    }

    companion object {
        private val processors = ConcurrentHashMap<String, ContentProcessor>()

        fun get(source: String?): ContentProcessor =
            processors.getOrPut(source.orEmpty()) { ContentProcessor(source) }
    }
}
