/*
 * Turns stored bookmark positions back into reading locations for EPUB and plain-text
 * publications, and builds the chapter keys used to group bookmarks. For text books, a book-wide
 * character offset is first mapped to a chapter through the reading order's start and end offset
 * properties. That guess is then refined by searching for the saved surrounding text in the
 * guessed chapter and its neighbours. For EPUB, the chapter CFI path picks a spine item, and the
 * saved text is found through the publication's search service, which prefers hits in that
 * chapter. The object holds no state; buildTxtTextContext and the EPUB search run on
 * Dispatchers.IO, while findTxtLocationByFallback runs on the caller's dispatcher.
 */
package com.solviria.app.reader.model.bookmark

import txt.TxtDocumentService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.LocatorCollection
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.search.search
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.chapterCharEndOffsetInBook
import org.readium.r2.shared.publication.txt.chapterCharStartOffsetInBook
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil

internal object BookmarkLocationResolver {
    /**
     * Holds the selected text plus up to contextLength characters on each side; an empty piece is
     * stored as null rather than "", and length is null when nothing is selected.
     */
    data class BookmarkTextContext(
        val content: String?,
        val contentBefore: String?,
        val contentAfter: String?,
        val length: Int?,
    )

    /**
     * order is the sort position (a spine or chapter index, or Int.MAX_VALUE when unknown) and key
     * identifies the group.
     */
    data class ChapterGroupMeta(val order: Int, val key: String)

    /**
     * chapterIndex indexes readingOrder, and charOffsetInChapter counts characters from the start
     * of that chapter's extracted text.
     */
    data class TxtResolvedLocation(val chapterIndex: Int, val charOffsetInChapter: Int)

    /**
     * Returns the estimated chapter with its direct neighbours after clamping. With lastIndex 4,
     * an estimate of 9 clamps to 4 and gives [3, 4], while 2 gives [1, 2, 3].
     */
    fun candidateChapterIndices(publication: Publication, estimatedChapterIndex: Int): List<Int> {
        val lastIndex = publication.readingOrder.lastIndex
        if (lastIndex < 0) return emptyList()
        if (lastIndex == 0) return listOf(0)
        val clamped = estimatedChapterIndex.coerceIn(0, lastIndex)
        return when (clamped) {
            0 -> listOf(0, 1)
            lastIndex -> listOf(lastIndex - 1, lastIndex)
            else -> listOf(clamped - 1, clamped, clamped + 1)
        }
    }

    /**
     * Returns null when the text service, its document or the chapter text is missing. Offsets are
     * clamped, start into [0, length] and end into [start, length], so a reversed range becomes an
     * empty selection. For 100 chars with start 10 and end 5, content and length are null,
     * contentBefore is chars 0..10 and contentAfter is chars 10..34.
     */
    suspend fun buildTxtTextContext(
        publication: Publication,
        chapterIndex: Int,
        charStartOffsetInChapter: Int,
        charEndOffsetInChapter: Int,
        contextLength: Int = 24,
    ): BookmarkTextContext? = withContext(Dispatchers.IO) {
        val chapterContentMapService = publication.findService(TxtDocumentService::class) ?: return@withContext null
        val chapterCache = chapterContentMapService.document ?: return@withContext null
        val fullContent = chapterCache.extractChapterText(chapterIndex).getOrNull() ?: return@withContext null
        val start = charStartOffsetInChapter.coerceIn(0, fullContent.length)
        val end = charEndOffsetInChapter.coerceIn(start, fullContent.length)
        BookmarkTextContext(
            content = (if (end > start) fullContent.substring(start, end) else "").takeIf { it.isNotEmpty() },
            contentBefore = fullContent.substring((start - contextLength).coerceAtLeast(0), start).takeIf { it.isNotEmpty() },
            contentAfter = fullContent.substring(end, (end + contextLength).coerceAtMost(fullContent.length)).takeIf { it.isNotEmpty() },
            length = (end - start).takeIf { it > 0 },
        )
    }

    /**
     * With no "!" in the path, substringAfter keeps the whole string. A spine index outside the
     * reading order yields null.
     */
    fun findLocatorByCfi(publication: Publication, chapterCfiPath: String?): Locator? {
        val rawCfi = chapterCfiPath?.substringAfter("!")?.takeIf { it.isNotBlank() } ?: return null
        val parsed = CFIUtil.parsePackagePath(rawCfi) ?: return null
        val link = publication.readingOrder.getOrNull(parsed.spineRealIndex) ?: return null
        return publication.locatorFromLink(link)
    }

    suspend fun findEpubLocationByFallback(
        publication: Publication,
        chapterCfiPath: String?,
        content: String?,
    ): Locator? = withContext(Dispatchers.IO) {
        // Blank saved text cannot be searched, so there is no fallback.
        val text = content.orEmpty()
        if (text.isBlank()) return@withContext null
        val chapterHref = findLocatorByCfi(publication, chapterCfiPath)?.href
        // The raw text is tried first, then its whitespace-collapsed form. Trimming and distinct
        // stop the same query from being searched twice: "a\n  b" gives ["a\n  b", "a b"].
        val queries = listOf(text, collapseWhitespace(text))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        for (query in queries) {
            val match = findEpubSearchLocator(publication, query, chapterHref)
            if (match != null) return@withContext match
        }
        null
    }

    /**
     * Joins before, content and after, and looks for that exact string in each candidate chapter
     * in list order; the first match wins. A null candidate list searches every chapter. With
     * before "xy" matched at 40, the returned offset is 42, where the content starts.
     */
    suspend fun findTxtLocationByFallback(
        publication: Publication,
        content: String?,
        contentBefore: String?,
        contentAfter: String?,
        candidateChapterIndices: List<Int>?,
    ): TxtResolvedLocation? {
        val currentContent = content.orEmpty()
        if (currentContent.isBlank()) return null

        val fullText = buildString {
            append(contentBefore.orEmpty())
            append(currentContent)
            append(contentAfter.orEmpty())
        }
        if (fullText.isBlank()) return null

        val chapterContentMapService = publication.findService(TxtDocumentService::class) ?: return null
        val chapterCache = chapterContentMapService.document ?: return null
        val searchIndices = candidateChapterIndices ?: publication.readingOrder.indices.toList()

        for (chapterIndex in searchIndices) {
            // A chapter whose text cannot be extracted is skipped, not treated as a failure.
            val chapterText = chapterCache.extractChapterText(chapterIndex).getOrNull() ?: continue
            val matchIndex = chapterText.indexOf(fullText)
            if (matchIndex >= 0) {
                return TxtResolvedLocation(
                    chapterIndex = chapterIndex,
                    charOffsetInChapter = matchIndex + contentBefore.orEmpty().length,
                )
            }
        }
        return null
    }

    /**
     * href and spineIndex are resolved independently, each preferring the full cfi and falling
     * back to chapterCfiPath, so they may come from different fields.
     */
    fun groupMetaForBookmark(bookmark: ReaderBookmark): ChapterGroupMeta? {
        val href = bookmark.cfi?.takeIf { it.isNotBlank() }?.let { CFIUtil.parse(it)?.normalizedPackagePath }
            ?: bookmark.chapterCfiPath?.takeIf { it.isNotBlank() }?.let { extractChapterHref(it) }
        val spineIndex = bookmark.cfi?.takeIf { it.isNotBlank() }?.let { CFIUtil.parse(it)?.packagePath?.spineRealIndex }
            ?: bookmark.chapterCfiPath?.takeIf { it.isNotBlank() }?.let { chapterIndexFromPath(it) }
        if (href == null && spineIndex == null) return null
        // Unknown spine positions sort last; without a href the key falls back to the spine index or bookmark id.
        return ChapterGroupMeta(spineIndex ?: Int.MAX_VALUE, href ?: "epub:${spineIndex ?: bookmark.id}")
    }

    /**
     * An explicit chapter index wins over the character offset; the "txt:" prefix keeps these keys
     * apart from EPUB keys.
     */
    fun groupMetaForTxt(publication: Publication, chapterIndex: Int?, charIndex: Int?): ChapterGroupMeta? {
        val resolved = chapterIndex?.let { TxtResolvedLocation(it, 0) } ?: resolveTxtLocation(publication, charIndex) ?: return null
        return ChapterGroupMeta(resolved.chapterIndex, "txt:${resolved.chapterIndex}")
    }

    /**
     * Chapters with no start offset are skipped. A missing or non-increasing end counts as start +
     * 1, so each chapter covers at least one character in its half-open range.
     */
    fun resolveTxtLocation(
        publication: Publication,
        charIndex: Int?,
    ): TxtResolvedLocation? {
        if (charIndex == null) return null
        publication.readingOrder.forEachIndexed { chapterIndex, link ->
            val start = link.properties.chapterCharStartOffsetInBook ?: return@forEachIndexed
            val end = link.properties.chapterCharEndOffsetInBook?.coerceAtLeast(start + 1) ?: (start + 1)
            if (charIndex >= start && charIndex < end) {
                return TxtResolvedLocation(chapterIndex, (charIndex - start).coerceAtLeast(0).toInt())
            }
        }

        // Offsets past the end of the book clamp to the end of the last chapter.
        val lastIndex = publication.readingOrder.lastIndex
        if (lastIndex < 0) return null
        val lastLink = publication.readingOrder[lastIndex]
        val lastStart = lastLink.properties.chapterCharStartOffsetInBook ?: return null
        val lastEnd = lastLink.properties.chapterCharEndOffsetInBook ?: lastStart
        // If the last chapter starts at 1000 and ends at 1500, charIndex 2000 gives (last, 500). A
        // missing end defaults to the start and gives offset 0. An offset before the first chapter
        // or in a gap returns null.
        if (charIndex >= lastEnd) {
            return TxtResolvedLocation(lastIndex, (lastEnd - lastStart).coerceAtLeast(0).toInt())
        }
        return null
    }

    suspend fun resolveTxtLocationForBookmark(
        publication: Publication,
        charIndex: Int?,
        content: String?,
        contentBefore: String?,
        contentAfter: String?,
    ): TxtResolvedLocation? {
        // The offset-based result is only an estimate. When it fails, candidates stay null and the
        // text search covers every chapter.
        val base = resolveTxtLocation(publication, charIndex)
        val candidates = base?.let { candidateChapterIndices(publication, it.chapterIndex) }
        // A text match takes precedence; base is used only when the saved text is not found.
        return findTxtLocationByFallback(
            publication = publication,
            content = content,
            contentBefore = contentBefore,
            contentAfter = contentAfter,
            candidateChapterIndices = candidates,
        ) ?: base
    }

    /**
     * Works as the inverse of resolveTxtLocation: the chapter's book start plus the in-chapter
     * offset, clamped at 0.
     */
    fun charIndexFromLocator(publication: Publication, locator: TxtDocumentLocator): Int? {
        val link = publication.readingOrder.getOrNull(locator.chapterIndex) ?: return null
        val start = link.properties.chapterCharStartOffsetInBook ?: return null
        return (start + locator.charOffsetInChapter).coerceAtLeast(0).toInt()
    }

    /**
     * Pages through the search results until a locator inside [chapterHref] is found;
     * when the results run out, the first hit seen is returned instead.
     */
    private suspend fun findEpubSearchLocator(
        publication: Publication,
        query: String,
        chapterHref: Url?,
    ): Locator? {
        val iterator = publication.search(query) ?: return null
        try {
            var first: Locator? = null
            var result = withContext(Dispatchers.IO) { iterator.next() }
            while (true) {
                // A failed page returns null and discards any first hit already collected.
                val collection = (result as? Try.Success<*, *>)?.value as? LocatorCollection
                if (!result.isSuccess) return null
                // A successful page that carries no LocatorCollection ends the paging.
                val locators = collection?.locators ?: return first
                // first keeps the first hit of the first non-empty page, used when no page yields
                // a locator in the chapter.
                if (first == null) first = locators.firstOrNull()
                val match = locators.firstOrNull { locator ->
                    chapterHref == null || locator.href.isEquivalent(chapterHref)
                }
                if (match != null) return match
                result = withContext(Dispatchers.IO) { iterator.next() }
            }
        } finally {
            // The iterator is closed on every exit path, including early returns and cancellation.
            iterator.close()
        }
    }

    /**
     * Drops everything up to "!" and uses whatever CFIUtil.stripPackagePath returns as the
     * grouping href.
     */
    private fun extractChapterHref(path: String): String {
        val rawCfi = path.substringAfter("!")
        return CFIUtil.stripPackagePath(rawCfi)
    }

    /**
     * Splits the path the same way as findLocatorByCfi, but returns only the spine index.
     */
    private fun chapterIndexFromPath(path: String): Int? {
        val rawCfi = path.substringAfter("!")
        val parsed = CFIUtil.parsePackagePath(rawCfi)
        return parsed?.spineRealIndex
    }

    /**
     * Runs of spaces, tabs and newlines become one space, so "a\n\tb" becomes "a b".
     */
    private fun collapseWhitespace(query: String): String = query.replace(Regex("\\s+"), " ")
}
