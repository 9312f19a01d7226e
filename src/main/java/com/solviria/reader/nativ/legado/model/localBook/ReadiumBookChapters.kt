/*
 * Turns the chapters of a Readium TXT publication into BookChapter rows for the given book,
 * setting the book's charset, chapter count and word count from the parsed document on the way.
 * readChapters finds the document and picks the base href, then hands off to buildChapters.
 * clearLegacyCache deletes an old cache database.
 */
package com.solviria.reader.nativ.legado.model.localBook

import android.content.Context
import app.text.WordCountFormatter
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import app.book.Chapter
import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import txt.TxtDocumentService
import org.readium.r2.shared.publication.Publication
import java.util.concurrent.atomic.AtomicBoolean

object ReadiumBookChapters {
    private val cacheCleared = AtomicBoolean(false)

    fun clearLegacyCache(context: Context) {
        // Delete the old TXT cache database only once per process.
        if (cacheCleared.compareAndSet(false, true)) {
            context.applicationContext.deleteDatabase("native_txt_cache.db")
        }
    }

    fun readChapters(publication: Publication, book: Book): List<BookChapter> {
        // Returns an empty list, leaving book untouched, when the publication has no TXT document
        // service or its document is of another type.
        val document = publication.findService(TxtDocumentService::class)?.document as? LegadoTxtDocument
            ?: return emptyList()
        book.charset = document.bookData.book.charsetName
        book.totalChapterNum = document.chapterCount
        book.wordCount = formatWordCount(document.wordCount)
        // Uses the first reading-order href with its fragment removed, and falls back to bookUrl
        // when there is none or it is blank.
        val documentHref = publication.readingOrder.firstOrNull()?.href
            ?.toString()
            ?.substringBefore('#')
            ?.takeIf { it.isNotBlank() }
            ?: book.bookUrl
        return buildChapters(documentHref, book.bookUrl, document.chapters)
    }

    fun buildChapters(
        documentHref: String,
        bookUrl: String,
        chapters: List<Chapter>
    ): List<BookChapter> {
        return chapters.map { chapter ->
            BookChapter(
                url = "$documentHref#readium-txt-chapter-${chapter.chapterIndex}",
                title = chapter.title,
                bookUrl = bookUrl,
                index = chapter.chapterIndex,
                wordCount = formatWordCount(chapter.wordCount?.toLong() ?: 0L),
                start = chapter.chapterByteStartOffsetInBook,
                end = chapter.chapterByteEndOffsetInBook,
                beforeTitleContent = chapter.beforeTitleContent,
                isGeneratedWithoutPattern = chapter.isGeneratedWithoutPattern,
            )
        }
    }

    private fun formatWordCount(wordCount: Long): String {
        // Clamps the count to Int.MAX_VALUE because the formatter takes an Int.
        val safeWordCount = wordCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return WordCountFormatter.formatWordCount(safeWordCount)
    }
}
