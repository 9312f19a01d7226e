/*
 * Turns raw chapter text into display paragraphs, optionally led by the chapter title. Splitters
 * are shared through a companion cache keyed by book name plus origin and held by weak references,
 * so one is reused while it is still referenced and is rebuilt after it has been collected.
 * splitIntoParagraphs splits on newlines, drops blank lines and indents each kept line with two
 * ideographic spaces.
 */
package reader2

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter

import java.lang.ref.WeakReference

class ChapterTextSplitter private constructor(
    private val bookName: String,
    private val bookOrigin: String
) {

    private val uniqueLines = HashSet<String>()

    companion object {
        private val newlinePattern = "[\\r\\n]".toRegex()

        private val instances = hashMapOf<String, WeakReference<ChapterTextSplitter>>()

        fun forBook(book: Book) = forNameAndOrigin(book.name, book.origin)

        // One shared instance per book name and origin, held weakly
        @Synchronized
        fun forNameAndOrigin(
            bookName: String,
            bookOrigin: String
        ): ChapterTextSplitter {
            // When the cached reference has been cleared, get() returns null and the new instance
            // overwrites that entry.
            val key = bookName + bookOrigin
            val instance = instances[key]?.get()
            if (instance != null) return instance
            val newInstance = ChapterTextSplitter(bookName, bookOrigin)
            instances[key] = WeakReference(newInstance)
            return newInstance
        }
    }

    fun splitIntoParagraphs(
        book: Book,
        chapter: BookChapter,
        content: String,
        includeTitle: Boolean = true,
        useReplace: Boolean = true,
        chineseConvert: Boolean = true,
        reSegment: Boolean = true
    ): List<String> {
        // Removing CR and LF keeps the title on one line, so it becomes exactly one paragraph.
        val title = chapter.title.replace(newlinePattern, "")
        val finalContent = if (!includeTitle || title.isBlank()) {
            content
        } else {
            "$title\n$content"
        }

        val paragraphs = mutableListOf<String>()
        finalContent.split("\n").forEachIndexed { index, line ->
            val paragraph = line.trim()
            if (paragraph.isNotEmpty()) {
                // The first line stays untrimmed and unindented whenever includeTitle is set, even
                // if the title was blank and that line is content. For example, title "Ch 1" with
                // content "a\n\n b" gives "Ch 1", then "a" and "b", each indented with two spaces.
                if (index == 0 && includeTitle) {
                    paragraphs.add(line)
                } else {
                    paragraphs.add("\u3000\u3000$paragraph")
                }
            }
        }

        return paragraphs
    }
}
