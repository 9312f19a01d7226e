/*
 * Builds a generic locator for a TXT character range. The chapter link comes from the manifest's
 * reading order. Progression values come from the range start, and the chapter's offsets plus the
 * range's text snippets are attached. The Publication overload delegates to the Manifest one.
 */
package org.readium.r2.shared.publication.txt

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication

/**
 * Convert a TxtDocumentRangeLocator into a Readium Locator using the Manifest.
 */
public fun TxtDocumentRangeLocator.toLocator(manifest: Manifest): Locator? {
    // Returns null when chapterIndex is outside the reading order.
    val link = manifest.readingOrder.getOrNull(chapterIndex) ?: return null
    val chapterStartInBook = link.properties.chapterCharStartOffsetInBook ?: 0L
    val chapterEndInBook = link.properties.chapterCharEndOffsetInBook ?: 0L

    val totalWordCount = manifest.metadata.bookTotalWordCount ?: 0L

    val chapterLength = (chapterEndInBook - chapterStartInBook).coerceAtLeast(0L)

    // Only the range start is used for progression; the end offset is carried in otherLocations.
    val progression =
        if (chapterLength > 0L) {
            charStartOffsetInChapter.toDouble() / chapterLength.toDouble()
        } else {
            0.0
        }
    val totalProgression =
        if (totalWordCount > 0L) {
            (chapterStartInBook + charStartOffsetInChapter).toDouble() / totalWordCount.toDouble()
        } else {
            0.0
        }

    // Null from locatorFromLink propagates as a null result. The new Locations set no position,
    // and the link title replaces the base title.
    var base =
        manifest.locatorFromLink(link)?.let { base ->
            val title = link.title
            base.copy(
                title = title,
                locations =
                    Locator.Locations(
                        progression = progression,
                        totalProgression = totalProgression,
                        otherLocations =
                            mapOf(
                                "chapterIndex" to chapterIndex,
                                "charOffsetInChapter" to charStartOffsetInChapter,
                                "charEndOffsetInChapter" to charEndOffsetInChapter,
                            ),
                    ),
                text =
                    Locator.Text(
                        before,
                        highlight,
                        after,
                    ),
            )
        }
    return base
}

/**
 * Convert a TxtDocumentRangeLocator into a Readium Locator using the Publication.
 */
public fun TxtDocumentRangeLocator.toLocator(publication: Publication): Locator? {
    // Same result as calling the Manifest overload with the publication's manifest.
    return toLocator(publication.manifest)
}
