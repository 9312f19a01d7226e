/*
 * Searches a TXT book one chapter at a time and returns one page of results per chapter. search
 * returns an inner Iterator that holds a chapter cursor. Each next call reads chapters from the
 * cursor onward, finds the non-overlapping matches in each and turns them into range locators with
 * surrounding context, returning the first chapter that has any. A read failure ends that call
 * with a reading error, and null means there are no more results.
 */
package org.readium.r2.shared.publication.services.search.text

import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.SearchError
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator
import org.readium.r2.shared.publication.txt.toLocator
import org.readium.r2.shared.util.Try
import txt.TxtDocument

/**
 * Full-text search of a TXT book, chapter by chapter: each page of results holds the matches of
 * one chapter (chapters without a match are skipped), each with up to [snippetLength] characters
 * of context split before and after it.
 */
class TextBookSearchService(
    private val manifest: Manifest,
    private val document: TxtDocument,
    private val snippetLength: Int,
) : SearchService {

    override val options: SearchService.Options =
        SearchService.Options(caseSensitive = false, diacriticSensitive = false, wholeWord = false)

    override suspend fun search(query: String, options: SearchService.Options): SearchIterator =
        Iterator(query, options.caseSensitive == true)

    private inner class Iterator(private val query: String, private val caseSensitive: Boolean) : SearchIterator {
        private var chapterIndex = 0

        override suspend fun next(): Try<LocatorCollection?, SearchError> {
            if (query.isEmpty()) return Try.success(null)
            while (chapterIndex < document.chapterCount) {
                // The cursor advances before the chapter is read, so if reading fails, the next
                // call resumes at the following chapter instead of retrying it.
                val index = chapterIndex++
                val text = when (val result = document.extractChapterText(index)) {
                    is Try.Success -> result.value
                    is Try.Failure -> return Try.failure(SearchError.Reading(result.value))
                }
                val locators = matchesIn(text).mapNotNull { start ->
                    val end = start + query.length
                    TxtDocumentRangeLocator(
                        chapterIndex = index,
                        charStartOffsetInChapter = start,
                        charEndOffsetInChapter = end,
                        highlight = text.substring(start, end),
                        before = text.substring((start - snippetLength / 2).coerceAtLeast(0), start),
                        after = text.substring(end, (end + snippetLength / 2).coerceAtMost(text.length)),
                    ).toLocator(manifest)
                }
                if (locators.isNotEmpty()) return Try.success(LocatorCollection(locators = locators))
            }
            return Try.success(null)
        }

        private fun matchesIn(text: String): List<Int> {
            val starts = mutableListOf<Int>()
            var from = 0
            while (true) {
                val found = text.indexOf(query, from, ignoreCase = !caseSensitive)
                if (found < 0) return starts
                starts.add(found)
                // Resuming after the match keeps matches from overlapping: "aa" in "aaaa" gives 0
                // and 2. The query is non-empty here, so from always advances.
                from = found + query.length
            }
        }
    }

    companion object {
        fun createDefaultFactory(
            document: TxtDocument,
            snippetLength: Int,
        ): (Publication.Service.Context) -> TextBookSearchService =
            { context -> TextBookSearchService(context.manifest, document, snippetLength) }
    }
}
