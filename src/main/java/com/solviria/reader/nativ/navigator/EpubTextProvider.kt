/*
 * Supplies chapter text for TextExtractor by index. It prefers a chapter the fragment has already
 * laid out. Otherwise it reads EPUB content for the book and chapter list captured at
 * construction.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import com.solviria.reader.nativ.search.TextExtractor
import patterns.TextPatterns

internal class EpubTextProvider(
    private val fragment: NativeNavigatorFragment,
    private val capturedChapters: List<BookChapter>,
    private val capturedBook: Book,
) : TextExtractor.ChapterTextProvider {
    override suspend fun textFor(index: Int): String? {
        // A cached chapter counts only if it has at least one page. With zero pages, the text is
        // read from the file instead.
        fragment.getTextChapterByIndex(index)
            ?.takeIf { it.pageSize > 0 }
            ?.let { return it.content }
        // An index outside the captured list yields null.
        val chapter = capturedChapters.getOrNull(index) ?: return null
        // Each line is trimmed and blank lines are dropped, so the result is the non-empty lines
        // joined by newlines.
        return try {
            val content = EpubFile.getContent(capturedBook, chapter) ?: return null
            // Pattern matches are replaced by a placeholder glyph before the text is split into lines.
            Regex(TextPatterns.placeholderPattern).replace(content, "\u25a9")
                .split("\n")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
        } catch (e: Exception) {
            // Any exception thrown while reading or cleaning the content turns into a null result.
            null
        }
    }
}
