package com.solviria.reader.nativ.legado.model.localBook

import android.content.Context
import app.text.ReadingIntervalDaoImpl
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import txtchapters.Chapter
import txtcontent.TxtContentService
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

    /**
     * Also updates charset, chapter count and word count on the book as a side effect.
     */
    fun readChapters(publication: Publication, book: Book): List<BookChapter> {
        val txtContentService = publication.findService(TxtContentService::class) ?: return emptyList()
        val info = txtContentService.info ?: return emptyList()
        book.charset = info.charset
        book.totalChapterNum = info.totalChapterNum
        book.wordCount = formatWordCount(info.wordCount)
        // Drops any fragment from the first href; uses bookUrl when none is usable.
        val documentHref = publication.r().firstOrNull()?.href
            ?.toString()
            ?.substringBefore('#')
            ?.takeIf { it.isNotBlank() }
            ?: book.bookUrl
        return buildChapters(documentHref, book.bookUrl, info.chapters)
    }

    fun buildChapters(
        documentHref: String,
        bookUrl: String,
        chapters: List<Chapter>
    ): List<BookChapter> {
        // Each chapter URL points at the shared document plus a per-index fragment.
        return chapters.map { chapter ->
            BookChapter(
                url = "$documentHref#readium-txt-chapter-${chapter.index}",
                title = chapter.title,
                bookUrl = bookUrl,
                index = chapter.index,
                wordCount = formatWordCount(chapter.wordCount?.toLong() ?: 0L),
                start = chapter.start,
                end = chapter.end,
                startFragmentId = chapter.startFragmentId,
                endFragmentId = chapter.endFragmentId,
                variable = chapter.variable,
            )
        }
    }

    private fun formatWordCount(wordCount: Long): String {
        // Clamps to Int.MAX_VALUE so oversized counts cannot wrap negative.
        val safeWordCount = wordCount.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return ReadingIntervalDaoImpl.formatWordCount(safeWordCount)
    }
}
