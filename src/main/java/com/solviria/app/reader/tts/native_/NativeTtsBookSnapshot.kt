package com.solviria.app.reader.tts.native_

import com.solviria.reader.nativ.legado.data.entities.Book

import org.readium.r2.shared.publication.Publication

import com.solviria.reader.nativ.legado.model.ReadBook

/** Book and chapter count captured for native TTS. */
internal data class NativeTtsBookSnapshot(
    val book: Book?,
    val chapterCount: Int,
) {
    /**
     * Indices are zero-based: with 5 chapters, index 3 has a next chapter and index 4 does not.
     */
    fun hasNextChapter(currentChapterIndex: Int): Boolean = currentChapterIndex + 1 < chapterCount

    companion object {
        /**
         * Uses [onlineChapterCount] when positive, then the reader's chapter count when positive,
         * and otherwise the publication's count, at least 1.
         */
        fun create(
            publication: Publication,
            onlineChapterCount: Int? = null,
        ): NativeTtsBookSnapshot {
            val readBook =
                ReadBook
            val book = readBook.book
            // Zero or negative counts fall through, for example online 0 and reader 12 give 12; an
            // empty reading order still gives 1.
            val chapterCount =
                onlineChapterCount?.takeIf { it > 0 }
                    ?: readBook.chapterSize.takeIf { it > 0 }
                    ?: publication.readingOrder.size.coerceAtLeast(1)
            return NativeTtsBookSnapshot(
                book = book,
                chapterCount = chapterCount,
            )
        }
    }
}
