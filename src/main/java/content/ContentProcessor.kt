package content

import app.book.Chapter
import java.util.concurrent.ConcurrentHashMap
import model.Book
import text.TitleTools

/**
 * Tidies a chapter's raw text for display, one processor per book source: every line is trimmed
 * (spaces, ideographic spaces, BOM), blank lines are dropped, and with removeTitle a first
 * paragraph that repeats the chapter title is left out. Paragraphs come back joined by '\n'.
 */
class ContentProcessor private constructor(val source: String?) {

    fun process(book: Book, chapter: Chapter, content: String, removeTitle: Boolean): String {
        val paragraphs = content.lineSequence()
            .map { TitleTools.trim(it) }
            .filter { it.isNotEmpty() }
            .toMutableList()
        if (removeTitle && paragraphs.isNotEmpty() && chapter.title.isNotBlank() &&
            paragraphs.first() == TitleTools.trim(chapter.title)
        ) {
            paragraphs.removeAt(0)
        }
        return paragraphs.joinToString("\n")
    }

    companion object {
        private val processors = ConcurrentHashMap<String, ContentProcessor>()

        fun get(source: String?): ContentProcessor =
            processors.getOrPut(source.orEmpty()) { ContentProcessor(source) }
    }
}
