/*
 * Helpers for the native navigator that map TOC hrefs to chapter indices, decide whether an online
 * book open fails or a TXT chapter title is shown, and jump to a persisted CFI position.
 * resolveAndGoToCfiHighlight loads or caches each candidate chapter's document and decodes the
 * locator against its paragraph source table. It then switches to the main dispatcher and hands
 * the result to navigateToPersistedCfi, which drops it if ReadBook now holds another book.
 * refreshViewportAfterLayout waits, then refreshes only if the same view is still the current
 * page.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.model.ReadBook

import android.util.Log
import android.view.View
import app.href.HrefIndex
import com.solviria.reader.nativ.codec.NativeLocatorCodec
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.localBook.EpubFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * Build a Readium TOC href -> chapter index map. Hrefs that resolve to different
 * chapters at different places in the TOC are left out.
 */
internal fun buildTocChapterOccurrenceMap(
    tocLinks: List<Link>,
    chapterHrefIndex: HrefIndex
): Map<String, Int> {
    // Filled depth-first with each parent before its children, so positions follow TOC reading
    // order.
    val orderedLinks = mutableListOf<Link>()

    fun visit(links: List<Link>) {
        links.forEach {
            orderedLinks += it
            visit(it.children)
        }
    }

    visit(tocLinks)

    // One batch lookup whose results line up with orderedLinks by position; a negative value means
    // no chapter matched.
    val indices = chapterHrefIndex.indicesOf(orderedLinks.map { it.href.toString() })
    val occurrences = LinkedHashMap<String, Int>()
    val ambiguous = HashSet<String>()
    orderedLinks.forEachIndexed { linkIndex, link ->
        val index = indices.getOrNull(linkIndex)?.takeIf { it >= 0 } ?: return@forEachIndexed
        val href = link.href.toString()
        val existing = occurrences[href]
        // Example: "a.xhtml" seen at chapters 3 then 3 stays 3; seen at 3 then 5 it is removed and
        // marked ambiguous.
        when {
            existing == null -> {
                // After removal existing is null again, so this check stops a later occurrence
                // from re-adding an ambiguous href.
                if (!ambiguous.contains(href)) {
                    occurrences[href] = index
                }
            }
            existing != index -> {
                occurrences.remove(href)
                ambiguous += href
            }
        }
    }

    return occurrences
}

/**
 * Only an online book with no initial content fails; a local book never fails here.
 */
internal fun shouldFailInitialOnlineBookOpen(
    isOnlineBook: Boolean,
    initialContentAvailable: Boolean
): Boolean = isOnlineBook && !initialContentAvailable

/**
 * The title is included only when all three flags are false.
 */
internal fun shouldIncludeTxtChapterTitle(
    hasOnlineChapterSource: Boolean,
    isGeneratedWithoutPattern: Boolean,
    isPlaceholder: Boolean
): Boolean = !hasOnlineChapterSource && !isGeneratedWithoutPattern && !isPlaceholder

private suspend fun resolveAndGoToCfiHighlight(
    fragment: NativeNavigatorFragment,
    candidateIndices: List<Int>,
    chapterSpineIndices: IntArray?,
    locator: Locator,
    chapters: List<BookChapter>,
    book: Book,
    animated: Boolean
) {
    // Decode the CFI against each candidate chapter; the first one whose decoded
    // chapter index matches the candidate wins.
    var resolvedPosition: Pair<Int, Int>? = null
    // Candidates are tried in order; a chapter whose document cannot be loaded or whose CFI does
    // not decode is skipped.
    for (index in candidateIndices) {
        val sourceTable = runCatching {
            val chapter = chapters[index]
            (EpubFile.cachedChapterDocument(book, chapter) ?: run {
                EpubFile.cacheChapterDocument(book, chapter)
                EpubFile.cachedChapterDocument(book, chapter)
            })?.paragraphSourceTable
        }.getOrNull() ?: continue
        // When a spine index is known for this candidate, the source table is bound to it before
        // decoding.
        val chapterSourceTable = chapterSpineIndices?.getOrNull(index)
            ?.let(sourceTable::withSpineItemIndex)
            ?: sourceTable
        val decoded = NativeLocatorCodec(fragment.publication, chapterSourceTable).decode(locator) ?: continue
        // The decoded chapter must equal the candidate itself; a match pointing elsewhere is
        // ignored.
        if (decoded.first == index) {
            resolvedPosition = decoded
            break
        }
    }
    // Runs even with no match, so a failed decode is still logged.
    withContext(Dispatchers.Main) {
        navigateToPersistedCfi(fragment, book, resolvedPosition, locator, animated)
    }
}

private fun navigateToPersistedCfi(
    fragment: NativeNavigatorFragment,
    book: Book,
    resolvedPosition: Pair<Int, Int>?,
    locator: Locator,
    animated: Boolean
) {
    // The decode is asynchronous, so a result for a book that is no longer open is dropped.
    if (ReadBook.book?.bookUrl != book.bookUrl) return
    val (decodedChapterIndex, decodedChapterPos) = resolvedPosition ?: run {
        Log.w(
            "TTS_AUTO_TURN",
            "Navigator.go persisted CFI decode failed href=${locator.href}"
        )
        return
    }
    Log.d(
        "TTS_AUTO_TURN",
        "Navigator.go PERSISTED_CFI chapterIndex=$decodedChapterIndex chapterPos=$decodedChapterPos " +
            "href=${locator.href} cur=${ReadBook.durChapterIndex}"
    )
    fragment.goToResolvedHighlightPosition(decodedChapterIndex, decodedChapterPos, animated)
}

private suspend fun refreshViewportAfterLayout(
    fragment: NativeNavigatorFragment,
    readingView: View
) {
    // Give the layout time to settle, then refresh only if this view is still the current page.
    delay(300L)
    val currentReadingView = fragment.readView?.curPage?.contentTextView
    // Reference comparison; if the page view changed during the delay, nothing is refreshed.
    if (currentReadingView !== readingView) return
    fragment.refreshViewportIfNeeded()
}
