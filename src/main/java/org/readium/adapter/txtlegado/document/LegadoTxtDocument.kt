/*
 * Presents a parsed TXT book as a TxtDocument. Metadata getters read from bookData.book, and the
 * chapter list comes from bookData.chapters. extractChapterText looks up a chapter by index,
 * fetches its raw text through the engine, and runs that text through the ContentProcessor picked
 * by the book's source. A missing book, chapter or content is logged and returned as a successful
 * empty string, not as a failure.
 */
package org.readium.adapter.txtlegado.document

import app.book.Chapter
import org.readium.adapter.txtlegado.document.legado.LegadoTxtEngine
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.data.ReadError
import data.TxtBookData
import content.ContentProcessor
import txt.TxtDocument
import app.text.AppLog

class LegadoTxtDocument(
    val bookData: TxtBookData,
    val engine: LegadoTxtEngine,
) : TxtDocument {

    companion object {
    }

    override val identifier: String get() = bookData.book.id.toString()

    override val title: String? get() = bookData.book.title

    override val author: String? get() = bookData.book.author

    override val description: String? get() = null
    /**
     * A book with no published date reports 0.
     */
    override val publishedDate: Long get() = bookData.book.publishedDate ?: 0
    override val language: String? get() = bookData.book.language
    override val chapterCount: Int get() = bookData.chapters.size
    override val chapters: List<Chapter> get() = bookData.chapters

    override suspend fun extractChapterText(readingOrderIndex: Int): Try<String, ReadError> {
        val book = bookData.book
        if (book == null) {
            AppLog.info("extractText: engine or book or data is null, fallback to empty result")
            return Try.success("")
        }
        // getOrNull turns an out-of-range index, including a negative one, into null instead of
        // throwing.
        val chapter = bookData.chapters.getOrNull(readingOrderIndex)
        if (chapter == null) {
            AppLog.info("extractText: not find chapter with index=$readingOrderIndex")
            return Try.success("")
        }
        // getOrNull discards the engine's ReadError, so a failed read and an empty chapter both
        // end up as an empty string.
        val contentRaw = engine.getChapterContent(bookData, chapter, true).getOrNull()
        if (contentRaw == null || contentRaw.isEmpty()) {
            AppLog.info("extractText: getChapterContent failed, readingOrderIndex=$readingOrderIndex, chapter=${chapter.title}")
            return Try.success("")
        }
        val contentHandled = ContentProcessor.get(book.source).process(
            book,
            chapter,
            contentRaw,
            true
        )
        return Try.success(contentHandled.toString())
    }
}
