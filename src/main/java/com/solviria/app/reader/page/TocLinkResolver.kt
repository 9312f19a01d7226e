/*
 * Stateless helpers for chapter titles, indices and table-of-contents links. findTocLink maps each
 * link through the caller's resolve function to a chapter index and character position, keeps
 * those in the current chapter and picks one in a fixed order; findTocLinkAtPosition runs the same
 * search over a one-character page.
 */
package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.cfi.CFIUtil

/** Chapter, title and table-of-contents lookups for the reader's position. */
object TocLinkResolver {
fun isBookmarkAtChapterStart(bookmarkStart: CFIUtil.CfiPosition, pageStartCharOffset: Int?): Boolean {
    // Holds only for steps exactly 4 then 2, a zero offset and a page starting at character 0; a
    // null page offset fails.
    return bookmarkStart.steps == listOf(4, 2) && bookmarkStart.offset == 0 && pageStartCharOffset == 0
}

fun resolveChapterTitle(
    catalogueTitle: String?,
    locatorTitle: String?,
    isOnlineBook: Boolean,
    isCatalogueLoading: Boolean
): String {
    // While an online book's catalogue loads, a non-blank locator title comes first; after that
    // the catalogue title wins, and a local book without one gets an empty string.
    if (isOnlineBook && isCatalogueLoading && !locatorTitle.isNullOrBlank()) {
        return locatorTitle
    }
    return catalogueTitle?.takeIf { it.isNotBlank() }
        ?: locatorTitle?.takeIf { isOnlineBook && it.isNotBlank() }.orEmpty()
}

fun resolveChapterIndex(locatorChapterIndex: Int?, engineChapterIndex: Int): Int {
    return locatorChapterIndex ?: engineChapterIndex.coerceAtLeast(0)
}

fun findTocLink(
    tocLinks: List<Link>,
    chapterIndex: Int,
    pageStart: Int,
    pageEndInclusive: Int,
    preferredHref: String?,
    resolve: (String) -> Pair<Int, Int>?
): Link? {
    val candidates = tocLinks.mapNotNull { link ->
        val pos = resolve(link.href.toString()) ?: return@mapNotNull null
        if (pos.first != chapterIndex) return@mapNotNull null
        link to pos.second
    }
    if (candidates.isEmpty()) return null

    val safeStart = pageStart.coerceAtLeast(0)
    val safeEnd = pageEndInclusive.coerceAtLeast(safeStart)

    // Order: the preferred href on this page, then the last entry on the page, then the last entry
    // before it, then the chapter's first entry; e.g. entries at 0, 500 and 900 with page 600..800
    // give the one at 500.
    if (preferredHref != null) {
        val preferred = candidates.firstOrNull { (link, charPos) ->
            link.href.toString() == preferredHref && charPos in safeStart..safeEnd
        }
        if (preferred != null) {
            return preferred.first
        }
    }

    val pageLocal = candidates
        .filter { (_, charPos) -> charPos in safeStart..safeEnd }
    if (pageLocal.isNotEmpty()) {
        return pageLocal.maxByOrNull { (_, charPos) -> charPos }?.first
    }

    val before = candidates
        .filter { (_, charPos) -> charPos <= safeStart }
    if (before.isNotEmpty()) {
        return before.maxByOrNull { (_, charPos) -> charPos }?.first
    }

    return candidates.minByOrNull { (_, charPos) -> charPos }?.first
}

fun findTocLinkAtPosition(
    tocLinks: List<Link>,
    chapterIndex: Int,
    chapterPos: Int,
    resolve: (String) -> Pair<Int, Int>?
): Link? {
    return findTocLink(
        tocLinks = tocLinks,
        chapterIndex = chapterIndex,
        pageStart = chapterPos,
        pageEndInclusive = chapterPos,
        preferredHref = null,
        resolve = resolve
    )
}
}
