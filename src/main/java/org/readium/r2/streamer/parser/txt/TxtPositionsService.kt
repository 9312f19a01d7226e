/*
 * Splits each reading-order chapter into fixed-length pages of pageLength characters and returns
 * one list of Locators per chapter. Chapter lengths come from the start and end character offsets
 * in each link's properties, and a running sum of those lengths gives each page's offset in the
 * book for totalProgression. Positions are numbered from 1 and continue across chapters. The
 * result is built on the first call to positionsByReadingOrder, and the stored list is returned on
 * later calls.
 */
package org.readium.r2.streamer.parser.txt

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PositionsService
import org.readium.r2.shared.publication.txt.chapterCharEndOffsetInBook
import org.readium.r2.shared.publication.txt.chapterCharStartOffsetInBook
import org.readium.r2.shared.util.mediatype.MediaType
import kotlin.math.ceil

/**
 * Provides positions for each chapter.
 **/
internal class TxtPositionsService(
    private val readingOrder: List<Link>,
    private val pageLength: Int = 512,
) : PositionsService {
    /**
     * Holds the built lists after the first call. readingOrder and pageLength never change, so
     * later calls reuse it.
     */
    private var positionsCache: List<List<Locator>>? = null

    override suspend fun positionsByReadingOrder(): List<List<Locator>> =
        positionsCache ?: buildPositions().also { positionsCache = it }

    private fun buildPositions(): List<List<Locator>> {
        val positions = mutableListOf<List<Locator>>()
        var globalPosition = 0
        val chapterSpans = LongArray(readingOrder.size)
        val cumulativeOffsets = LongArray(readingOrder.size + 1)

        readingOrder.forEachIndexed { chapterIndex, link ->
            val start = link.properties.chapterCharStartOffsetInBook ?: 0L
            val end = link.properties.chapterCharEndOffsetInBook ?: 0L
            // Each chapter is at least 1 character long here. Every chapter therefore gets at
            // least one page, and its progression division never divides by zero.
            val chapterCharLength = (end - start).coerceAtLeast(1)
            chapterSpans[chapterIndex] = chapterCharLength
            cumulativeOffsets[chapterIndex + 1] = cumulativeOffsets[chapterIndex] + chapterCharLength
        }

        // Keeps the totalProgression divisor positive even when the sum would be 0.
        val totalChars = cumulativeOffsets.last().coerceAtLeast(1)

        readingOrder.forEachIndexed { chapterIndex, link ->

            val chapterCharLength = chapterSpans[chapterIndex]
            val chapterCharLengthDouble = chapterCharLength.toDouble()
            // For example, a 1200-character chapter with pageLength 512 gives ceil(2.34) = 3 pages
            // at offsets 0, 512 and 1024, with progression 0, about 0.43 and about 0.85.
            val totalPagesInThisChapter = ceil(chapterCharLengthDouble / pageLength).toInt().coerceAtLeast(1)
            val chapterCharOffsetBeforeChapter = cumulativeOffsets[chapterIndex]
            val perChapterPositions = mutableListOf<Locator>()
            val href = link.url()
            val mediaType = link.mediaType ?: MediaType.TEXT
            val chapterTitle = link.title?.trim()
            // chapterIndex is copied into the locator only when the link stores it as an Int;
            // values of other types are left out.
            val baseLocatorOtherLocations: Map<String, Any> =
                (link.properties["chapterIndex"] as? Int)?.let { mapOf("chapterIndex" to it) } ?: emptyMap()

            for (perChapterPageIndex in 0 until totalPagesInThisChapter) {
                val charOffsetInChapter = perChapterPageIndex * pageLength
                val progression = (charOffsetInChapter.toDouble() / chapterCharLengthDouble).coerceIn(0.0, 1.0)
                val absoluteCharOffsetInBook = chapterCharOffsetBeforeChapter + charOffsetInChapter
                val totalProgression = (absoluteCharOffsetInBook.toDouble() / totalChars).coerceIn(0.0, 1.0)
                val charOffsetInChapterLong =
                    minOf(charOffsetInChapter.toLong(), (chapterCharLength - 1).toLong())

                perChapterPositions.add(
                    Locator(
                        href = href,
                        mediaType = mediaType,
                        title = chapterTitle,
                        locations =
                            Locator.Locations(
                                progression = progression,
                                position = globalPosition + perChapterPageIndex + 1,
                                totalProgression = totalProgression,
                                otherLocations =
                                    baseLocatorOtherLocations.toMutableMap().apply {
                                        this["charOffsetInChapter"] = charOffsetInChapterLong
                                    },
                            ),
                    ),
                )
            }

            positions.add(perChapterPositions)

            // Advancing by this chapter's page count makes the next chapter's first position
            // follow on. With chapters of 3 and 2 pages, the positions run 1 to 3, then 4 to 5.
            globalPosition += totalPagesInThisChapter
        }

        return positions
    }

    companion object {
        fun createFactory(
            readingOrder: List<Link>,
            pageLength: Int = 512,
        ): (Publication.Service.Context) -> TxtPositionsService =
            {
                TxtPositionsService(readingOrder, pageLength)
            }
    }
}
