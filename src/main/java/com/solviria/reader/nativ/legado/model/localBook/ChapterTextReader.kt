/*
 * Returns the decoded text of one TXT chapter by reading its byte range from the book file. The
 * companion keeps a single reader for the most recent book. Each reader holds one aligned 8 MiB
 * window of file bytes. A chapter that lies wholly inside that window is copied from memory.
 * Otherwise it is streamed from the file, and the window is then reloaded around the chapter
 * start.
 */
package com.solviria.reader.nativ.legado.model.localBook

import app.reader.engine.ReaderEngineState
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.math.min

class ChapterTextReader private constructor(private var book: Book) {
    private val lock = Any()
    /**
     * The byte window [cacheStart, cacheEnd) of the file is held in cachedBytes, and -1 with null
     * means nothing is cached yet; all three are read and written only under lock.
     */
    private var cacheStart = -1L
    private var cacheEnd = -1L
    private var cachedBytes: ByteArray? = null

    private fun readText(chapter: BookChapter): String {
        val start = requireNotNull(chapter.start) {
            "Readium TXT chapter start is missing"
        }
        val end = requireNotNull(chapter.end) {
            "Readium TXT chapter end is missing"
        }
        require(end >= start) {
            "Readium TXT chapter range is invalid: $start..$end"
        }
        val totalLength = end - start
        require(totalLength <= Int.MAX_VALUE.toLong()) {
            "TXT chapter is too large: $totalLength bytes"
        }
        val bytes = ByteArray(totalLength.toInt())
        // A hit needs the whole chapter range inside the window: with window 0..8388608, chapter
        // 100..5000 copies indices 100..5000 of cachedBytes.
        val cacheHit = synchronized(lock) {
            val current = cachedBytes
            if (current != null && start >= cacheStart && end <= cacheEnd) {
                current.copyInto(
                    destination = bytes,
                    destinationOffset = 0,
                    startIndex = (start - cacheStart).toInt(),
                    endIndex = (end - cacheStart).toInt()
                )
                true
            } else {
                false
            }
        }
        if (!cacheHit) {
            ReaderEngineState.localBookStreamProvider.openStream(book).use { stream ->
                stream.skipFully(start)
                stream.readFully(bytes)
            }
            loadCacheWindow(start)
        }
        // Everything up to and including the first occurrence of the title is cut off, and if the
        // title is absent the text is kept whole. The leading run of blanks then becomes two
        // ideographic spaces.
        return book.fileCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
            .substringAfter(chapter.title)
            .replace(LEADING_BLANKS_REGEX, "　　")
    }

    private fun loadCacheWindow(chapterStart: Long) {
        val totalSize = File(book.bookUrl).length()
        // Aligns the window down to an 8 MiB boundary, so chapter start 10,000,000 gives window
        // start 8,388,608. Near the end of the file the size shrinks, but never below zero.
        val start = CHAPTER_CACHE_SIZE * (chapterStart / CHAPTER_CACHE_SIZE)
        val size = min(CHAPTER_CACHE_SIZE, totalSize - start)
            .coerceAtLeast(0L)
            .toInt()
        val bytes = ByteArray(size)
        ReaderEngineState.localBookStreamProvider.openStream(book).use { stream ->
            stream.skipFully(start)
            stream.readFully(bytes)
        }
        synchronized(lock) {
            cacheStart = start
            cacheEnd = start + size
            cachedBytes = bytes
        }
    }

    companion object {
        private const val CHAPTER_CACHE_SIZE = 8L * 1024L * 1024L
        private val LEADING_BLANKS_REGEX = Regex("^[\\n\\s]+")

        @Volatile
        private var instance: ChapterTextReader? = null

        @Synchronized
        fun getChapterText(book: Book, bookChapter: BookChapter): String {
            // Reuses the reader only for the same bookUrl, yet swaps in the new Book object so its
            // charset is used; any other book starts with an empty cache.
            val current = instance?.takeIf { it.book.bookUrl == book.bookUrl }
            return (current ?: ChapterTextReader(book).also { instance = it })
                .apply { this.book = book }
                .readText(bookChapter)
        }

        @Synchronized
        fun clearInstance() {
            instance = null
        }
    }
}
