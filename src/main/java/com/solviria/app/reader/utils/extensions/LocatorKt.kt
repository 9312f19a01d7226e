/*
 * Maps reader locators back to table-of-contents entries and to position strings. For PDF-profile
 * publications, findLinkByLocator and getChapterTitle both use findNearestLink, which compares
 * page indices. For other profiles they match the locator's href in the reading order and walk
 * backwards until a flattened table-of-contents entry shares the same fragment-free URL.
 * getCharacterOffset gives a character offset for TXT, a CFI for EPUB, and null otherwise.
 */
package com.solviria.app.reader.utils.extensions

import android.text.TextUtils
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.tokenizer.TextUnit
import paging.LocationsPages
import paging.LocatorPages
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer
import org.readium.r2.shared.publication.firstWithHref
import org.readium.r2.shared.publication.indexOfFirstWithHref
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import org.readium.r2.shared.publication.txt.chapterCharStartOffsetInBook
import org.readium.r2.shared.publication.txt.bookTotalWordCount
import org.readium.r2.shared.publication.html.packagePath
import org.readium.r2.shared.publication.html.partialCfi

/**
 * Search for a TOCLink matching a given Locator
 * First try to find a direct match, fallback to searching backwards.
 */
fun Locator.findLinkByLocator(publication: Publication): Link? {
    val tocLinks = publication.readingOrder
    // Being lazy, the table of contents is flattened only when the reading order is non-empty,
    // because the check below short-circuits.
    val flattenedLinks by lazy { publication.tableOfContents.flattenLinks() }
    // An empty reading order or empty table of contents yields null for every profile, including
    // PDF.
    if (tocLinks.isEmpty() || flattenedLinks.isEmpty()) return null
    
    // Page-based profile: use the nearest link by page
    if (publication.conformsTo(Publication.Profile.PDF)) {
        return findNearestLink(publication, flattenedLinks)
    }
    
    // Find by matching href
    val tocIndex = tocLinks.indexOfFirstWithHref(href)
    if (tocIndex != null) {
        // Check for a direct match first, then search backwards
        for (i in tocIndex downTo 0) {
            val link = tocLinks[i]
            val flattenedLinkMatch = flattenedLinks.firstOrNull {
                // Fragments are dropped on both sides, so an entry pointing at an anchor inside
                // the resource still matches. The first such entry in flattened order is taken.
                it.url().removeFragment().toString() == link.url().removeFragment().toString()
            }
            if (flattenedLinkMatch != null) {
                return flattenedLinkMatch
            }
        }
    }
    return null
}

/**
 * Keeps only the first sentence of the highlighted text.
 */
fun Locator.trimHighlightToFirstSentence(language: Language?): Locator {
    val highlight = text.highlight ?: return this
    // Only the first sentence range is used. If the tokenizer finds no sentence, the locator is
    // returned unchanged.
    val range = DefaultTextContentTokenizer(TextUnit.Sentence, language).tokenize(highlight).firstOrNull() ?: return this
    return copy(text = text.copy(highlight = highlight.substring(range)))
}

/**
 * Finds the link whose page is the closest one at or before this Locator's page.
 */
private fun Locator.findNearestLink(publication: Publication, tocLinks: List<Link>): Link? {
    // Without a page index for this locator, no link can be chosen.
    val myBookPageIndex = LocatorPages.pageIndex(this) ?: return null

    var bestLink: Link? = null
    var bestIndex = 0
    
    val myPageIndex = myBookPageIndex + 1 // 1-based page

    @Suppress("DEPRECATION")
    for (link in tocLinks) {
        // Links that cannot be resolved to a locator or a page index are skipped rather than
        // ending the search.
        val linkLocator = publication.locatorFromLink(link) ?: continue
        val linkLocations = linkLocator.locations ?: continue
        val linkPageIndex = LocationsPages.pageIndex(linkLocations) ?: continue
        // Because of >=, among links on the same page the later one in the list wins. For example,
        // with myPageIndex 7 and links on pages 3, 7 and 9, the page-7 link is kept.
        if (linkPageIndex <= myPageIndex && linkPageIndex >= bestIndex) {
            bestIndex = linkPageIndex
            bestLink = link
        }
    }

    return bestLink
}

/**
 * Flatten a list of Links recursively
 */
private fun List<Link>?.flattenLinks(): List<Link> {
    // A null or empty list gives an empty result, which also ends the recursion at leaf links.
    if(this.isNullOrEmpty()) return emptyList()
    val flatList = mutableListOf<Link>()
    for(link in this) {
        // Builds a pre-order, depth-first list in which each parent comes before its children. For
        // example, A{A1, A2}, B flattens to A, A1, A2, B.
        flatList.addAll(listOf(link) + link.children.flattenLinks())
    }
    return flatList
}

/**
 * Resolves a title for the locator. Its own non-empty title comes first, then a table-of-contents
 * entry found by page for PDF or by href otherwise. The result is an empty string when nothing
 * matches or the entry has no title.
 */
fun Locator.getChapterTitle(publication: Publication) : String {
    if(!TextUtils.isEmpty(title)) {
        // 标题部走这里
        return title!!
    }
    val flattenedLinks by lazy { publication.tableOfContents.flattenLinks() }
    var chapterTitle = ""
    // Page-based profile: use the nearest link by page
    if (publication.conformsTo(Publication.Profile.PDF)) {
        val nearestLink = this.findNearestLink(publication, flattenedLinks)
        if (nearestLink != null) {
            chapterTitle = nearestLink.title ?: chapterTitle
        }
    } else {
        // Use table of contents to determine the chapter title and position
        var tocLink = flattenedLinks.firstWithHref(href)
        // No entry has exactly this href, so the backward walk over the reading order is used, as
        // in findLinkByLocator.
        if (tocLink == null) {
            // Fallback: search backwards from the locator's position
            val tocLinks = publication.readingOrder
            val tocIndex = tocLinks.indexOfFirstWithHref(href)
            if (tocIndex != null) {
                // Check for a direct match first, then search backwards
                for (i in tocIndex downTo 0) {
                    val link = tocLinks[i]
                    val flattenedLinkMatch = flattenedLinks.firstOrNull {
                        it.url().removeFragment().toString() == link.url().removeFragment().toString()
                    }
                    // tocLink is overwritten on each iteration, so if no item matches it ends as
                    // null and the title stays empty.
                    tocLink = flattenedLinkMatch
                    if (tocLink != null) {
                        chapterTitle = (tocLink?.title ?: "")
                        break;
                    }
                }
            }

        } else {
            chapterTitle = (tocLink?.title ?: "")
        }
    }
    return chapterTitle
}

/**
 * Returns a position as a string, or null when the locator is null, the profile is neither TXT nor
 * EPUB, or the needed values are missing.
 */
suspend fun Publication.getCharacterOffset(locator: Locator?) : String? {
    if (locator == null) return null
    var offset:Long? = null

    if (this.conformsTo(Publication.Profile.TXT)) {
        // 使用章节起始偏移 + 章内偏移计算位置
        val chapterIndex = locator.locations.chapterIndex
        val charOffsetInChapter = locator.locations.charOffsetInChapter
        // The progression fallback runs only when one of these two is missing. If both are present
        // but the chapter start is unknown, the result stays null.
        if (chapterIndex != null && charOffsetInChapter != null) {
            val chapterLink = readingOrder.getOrNull(chapterIndex)
            val chapterStart = chapterLink?.properties?.chapterCharStartOffsetInBook
            if (chapterStart != null) {
                // For example, a chapter starting at 12000 with an in-chapter offset of 350 gives
                // "12350".
                offset = chapterStart + charOffsetInChapter
            }
        } else {
            // 兜底方案：总字数 * 进度百分比
            val progress = locator.locations.totalProgression
            val totalWords = metadata.bookTotalWordCount
            if (progress != null && totalWords != null && totalWords > 0) {
                // For example, 80000 words at progression 0.25 gives "20000". toLong drops any
                // fractional part.
                offset = (totalWords * progress).toLong()
            }
        }
    } else if(conformsTo(Publication.Profile.EPUB)) {
        val cssSelector = locator.locations.packagePath
        val partialCfi = locator.locations.partialCfi
        // Both the package path and the partial CFI must be non-blank. Otherwise offset is still
        // null and null is returned.
        if(!cssSelector.isNullOrBlank() && !partialCfi.isNullOrBlank())
            return CFIUtil.buildCfi(cssSelector, partialCfi)
    }
    return offset?.toString()
}
