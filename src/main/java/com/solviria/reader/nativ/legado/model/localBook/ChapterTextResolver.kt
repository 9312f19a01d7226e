/*
 * Maps a Readium locator on the current local TXT book to that chapter's text. It returns null
 * when the chapter index, the current book, the .txt path or the matching chapter is missing, when
 * reading fails, or when the text is blank.
 */
package com.solviria.reader.nativ.legado.model.localBook

import com.solviria.reader.nativ.legado.model.ReadBook

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.txt.chapterIndex

object ChapterTextResolver {
    fun getChapterText(publication: Publication, locator: Locator): String? {
        val chapterIndex = parseChapterIndex(locator) ?: return null
        val book = ReadBook.book ?: return null
        if (!book.bookUrl.endsWith(".txt", true)) return null
        val bookChapter = ReadiumBookChapters.readChapters(publication, book)
            .firstOrNull { it.index == chapterIndex }
            ?: return null
        // Any read failure, such as an EOFException from a file shorter than the chapter offsets,
        // becomes null instead of reaching the caller.
        return runCatching {
            ChapterTextReader.getChapterText(book, bookChapter)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The fallback turns a fragment such as readium-txt-chapter-12 into 12, and it ignores
     * fragments without that prefix or with a non-numeric tail.
     */
    private fun parseChapterIndex(locator: Locator): Int? {
        locator.locations.chapterIndex?.let { return it }
        // Fall back to the first fragment that carries a parsable chapter index.
        return locator.locations.fragments.firstNotNullOfOrNull { fragment ->
            fragment.takeIf { it.startsWith("readium-txt-chapter-") }
                ?.removePrefix("readium-txt-chapter-")
                ?.toIntOrNull()
        }
    }
}
