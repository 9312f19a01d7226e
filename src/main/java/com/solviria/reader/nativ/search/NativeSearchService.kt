/*
 * Implements Readium's SearchService over chapter text supplied by a TextExtractor, scanning
 * chapters in index order. Each next() call on the iterator skips chapters with no match and
 * returns the matches of the first chapter that has any, or null once extraction yields null or
 * the iterator is closed. Matches are case-insensitive, non-overlapping occurrences of the query,
 * and each becomes a Locator with the chapter href, an optional title, a progression, a
 * chapter-offset range written by NativeChapterLocations, and a before/highlight/after text
 * window. The chapter position and result count persist between calls, so next() must be called
 * sequentially.
 */
package com.solviria.reader.nativ.search

import java.text.CharacterIterator
import java.text.StringCharacterIterator
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.reader.nativ.codec.NativeChapterRange
import org.readium.r2.shared.publication.services.search.SearchError
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try

class NativeSearchService(
    private val textExtractor: TextExtractor,
    private val chapterTitleProvider: ChapterTitleProvider? = null,
    private val hrefProvider: (Int) -> Url?,
    private val mediaType: MediaType = MediaType.TEXT
) : SearchService {

    /**
     * Optional source of a chapter's display title; a null result leaves the Locator's title null.
     */
    fun interface ChapterTitleProvider {
        fun titleFor(chapterIndex: Int): String?
    }

    companion object {
        private const val SNIPPET_LENGTH = 100

        /**
         * Builds a service whose locators all share one href, whatever the chapter index.
         */
        fun createService(
            extractor: TextExtractor,
            titleProvider: ChapterTitleProvider?,
            singleHref: Url
        ): NativeSearchService {
            return NativeSearchService(
                textExtractor = extractor,
                chapterTitleProvider = titleProvider,
                hrefProvider = { singleHref },
                mediaType = MediaType.TEXT
            )
        }
    }

    override val options: SearchService.Options = SearchService.Options(false, false, false)

    override suspend fun search(query: String, options: SearchService.Options): SearchIterator {
        return NativeSearchIterator(query)
    }

    private inner class NativeSearchIterator(private val query: String) : SearchIterator {
        /**
         * Starts at -1 so the first increment in next() reads chapter 0.
         */
        private var chapterIndex = -1
        /**
         * Running total over every chapter scanned so far, not just the batch last returned.
         */
        override var resultCount: Int = 0
            private set
        private var closed = false

        override fun close() {
            closed = true
        }

        override suspend fun next(): Try<LocatorCollection?, SearchError> {
            if (closed) return Try.success(null)

            return try {
                var locators: List<Locator>
                do {
                    // Checked before each chapter, so close() and cancellation stop the scan
                    // between chapters.
                    if (closed) return Try.success(null)
                    coroutineContext.ensureActive()

                    chapterIndex++
                    val text = textExtractor.extractText(chapterIndex) ?: return Try.success(null)
                    locators = findLocators(chapterIndex, text)
                    resultCount += locators.size
                    // No match in this chapter; continue with the next one.
                } while (locators.isEmpty())

                Try.success(LocatorCollection(locators = locators))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Try.failure(SearchError.Engine(ThrowableError(e)))
            }
        }

        private fun findLocators(chapterIndex: Int, text: String): List<Locator> {
            if (text.isEmpty() || query.isEmpty()) return emptyList()

            val locators = mutableListOf<Locator>()
            val chapterTitle = chapterTitleProvider?.titleFor(chapterIndex)
            // Falls back to a fixed relative URL when the provider has no href for this chapter.
            val href = hrefProvider(chapterIndex) ?: Url("content.xhtml")!!

            var searchFrom = 0
            while (searchFrom < text.length) {
                val index = text.indexOf(string = query, startIndex = searchFrom, ignoreCase = true)
                if (index < 0) break

                val startOffset = index
                val textWindow = buildTextLocator(text, index, index + query.length)
                // Progression is the match start over chapter length: a match at 250 in a
                // 1000-character chapter gives 0.25. If NativeChapterLocations.write returns null,
                // scanning of this chapter stops and the matches already found are kept.
                val locations = Locator.Locations(
                    progression = index.toDouble() / text.length
                ).let { NativeChapterLocations.write(it, NativeChapterRange(
                    chapterIndex,
                    startOffset,
                    startOffset + query.length
                )) } ?: break

                locators.add(
                    Locator(
                        href = href,
                        mediaType = mediaType,
                        title = chapterTitle,
                        locations = locations,
                        text = textWindow
                    )
                )

                // Resumes after the match, so matches never overlap: the query "aa" in "aaaa"
                // matches at 0 and 2 only.
                searchFrom = index + query.length
            }

            return locators
        }

        /**
         * Walks backward from start, prepending characters, then forward from end; either side
         * stops early at the edge of the text.
         */
        private fun buildTextLocator(text: String, start: Int, end: Int): Locator.Text {
            val iterator = StringCharacterIterator(text)
            iterator.setIndex(start)

            var before = ""
            var c = iterator.previous()
            var remaining = SNIPPET_LENGTH
            while (c != CharacterIterator.DONE && remaining >= 0) {
                before = "$c$before"
                c = iterator.previous()
                remaining--
            }

            // Positioning at end - 1 makes next() return the character at end, the first one after
            // the highlight.
            iterator.setIndex(end - 1)
            var after = ""
            c = iterator.next()
            remaining = SNIPPET_LENGTH
            while (c != CharacterIterator.DONE && remaining >= 0) {
                after += c
                c = iterator.next()
                remaining--
            }

            // Taken from the chapter text, so the highlight keeps the text's casing rather than
            // the query's.
            val highlight = text.substring(start, end)
            return Locator.Text(before = before, highlight = highlight, after = after)
        }
    }
}
