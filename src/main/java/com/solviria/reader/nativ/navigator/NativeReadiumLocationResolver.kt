/*
 * Turns a reading location into a position number and a book-wide progression, for two cases. For
 * resources in the reading order, a progression within one item picks one of that item's position
 * points. For TXT chapters, a character offset is looked up among the position points grouped by
 * chapter, and it is also placed within ranges built by laying the chapter lengths end to end in
 * list order. Companion factories take the chapter lengths either directly or from reading-order
 * link properties. All lookup tables are built at construction, and nothing changes after that.
 */
package com.solviria.reader.nativ.navigator

import kotlin.math.ceil
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.txt.chapterCharEndOffsetInBook
import org.readium.r2.shared.publication.txt.chapterCharStartOffsetInBook
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.charOffsetInChapter

internal class NativeReadiumLocationResolver private constructor(
    private val positionsByReadingOrder: List<List<PositionPoint>>,
    private val txtRangesByChapterIndex: Map<Int, ChapterRange>,
    private val txtTotalCharCount: Long,
) {
    /**
     * Only points that carry both a chapter index and a char start are kept. Each chapter's list
     * is sorted by charStart so that resolveTxt can binary search it.
     */
    private val txtPositionsByChapter: Map<Int, List<TxtPosition>> = positionsByReadingOrder
        .asSequence()
        .flatten()
        .mapNotNull { point ->
            val chapterIndex = point.chapterIndex ?: return@mapNotNull null
            val charStart = point.charStart ?: return@mapNotNull null
            chapterIndex to TxtPosition(charStart = charStart, position = point.position)
        }
        .groupBy(
            keySelector = { it.first },
            valueTransform = { it.second },
        )
        .mapValues { (_, positions) -> positions.sortedBy { it.charStart } }

    /**
     * This counts every point, including those left out of the TXT index.
     */
    val positionCount: Int = positionsByReadingOrder.sumOf { it.size }

    fun resolveEpub(readingOrderIndex: Int, progression: Double): Resolution? {
        val positions = positionsByReadingOrder.getOrNull(readingOrderIndex).orEmpty()
        if (positions.isEmpty()) return null
        val progress = progression.coerceIn(0.0, 1.0)
        // The clamped progression is scaled onto the item's indices and rounded up. For example, 5
        // positions and progression 0.3 give 0.3*4=1.2, which rounds up to index 2. Progression 0
        // gives the first position and 1 gives the last.
        val targetIndex = ceil(progress * (positions.size - 1)).toInt()
        val point = positions.getOrNull(targetIndex) ?: return null
        return Resolution(position = point.position, totalProgression = point.totalProgression)
    }

    fun resolveTxt(chapterIndex: Int, charStart: Int): Resolution {
        val candidates = txtPositionsByChapter[chapterIndex].orEmpty()
        val position = if (candidates.isEmpty()) {
            null
        } else {
            // Binary search for the last position whose charStart does not exceed the requested offset.
            var lo = 0
            var hi = candidates.lastIndex
            // Starting at 0 means an offset before the first charStart still resolves to the first
            // position. For example, with charStarts [0, 500, 1200] and offset 700, the search
            // ends at index 1.
            var resultIndex = 0
            while (lo <= hi) {
                val mid = (lo + hi).ushr(1)
                if (candidates[mid].charStart <= charStart) {
                    resultIndex = mid
                    lo = mid + 1
                } else {
                    hi = mid - 1
                }
            }
            candidates[resultIndex].position
        }
        // This is null when the chapter has no range, for example when no lengths were given or
        // the list was rejected in create. For example, a range with start 1000 and length 400,
        // total 2000 and offset 900 clamps to 400, giving 1400/2000=0.7.
        val totalProgression = txtRangesByChapterIndex[chapterIndex]?.let { range ->
            val clampedCharOffset = charStart.toLong().coerceIn(0L, range.length)
            val absoluteOffset = range.start + clampedCharOffset
            (absoluteOffset.toDouble() / txtTotalCharCount.toDouble()).coerceIn(0.0, 1.0)
        }
        return Resolution(position = position, totalProgression = totalProgression)
    }

    data class PositionPoint(
        val chapterIndex: Int?,
        val charStart: Int?,
        val position: Int,
        val totalProgression: Double? = null,
    )

    /**
     * Either field may be null independently: position when the chapter has no indexed points, and
     * totalProgression when it has no range.
     */
    data class Resolution(
        val position: Int?,
        val totalProgression: Double?,
    )

    private data class TxtPosition(
        val charStart: Int,
        val position: Int,
    )

    private data class ChapterRange(
        val start: Long,
        val length: Long,
    )

    companion object {
        private fun create(
            positionsByReadingOrder: List<List<PositionPoint>>,
            txtChapterLengths: List<Pair<Int, Long>>,
        ): NativeReadiumLocationResolver {
            val ranges = LinkedHashMap<Int, ChapterRange>(txtChapterLengths.size)
            // Each chapter starts where the previous one ended. Lengths below 1 become 1, so every
            // chapter has a nonzero span. The running total becomes txtTotalCharCount, which is
            // floored at 1 so the division in resolveTxt has a nonzero divisor even when no ranges
            // were built.
            var offset = 0L
            // Ranges are only built when all chapter indices are non-negative and unique.
            if (txtChapterLengths.all { it.first >= 0 } &&
                txtChapterLengths.map { it.first }.toSet().size == txtChapterLengths.size
            ) {
                txtChapterLengths.forEach { (chapterIndex, rawLength) ->
                    val length = rawLength.coerceAtLeast(1L)
                    ranges[chapterIndex] = ChapterRange(start = offset, length = length)
                    offset += length
                }
            }
            return NativeReadiumLocationResolver(
                positionsByReadingOrder = positionsByReadingOrder,
                txtRangesByChapterIndex = ranges,
                txtTotalCharCount = offset.coerceAtLeast(1L),
            )
        }

        internal fun fromPoints(
            positionsByReadingOrder: List<List<PositionPoint>>,
            txtChapterLengths: List<Pair<Int, Long>> = emptyList(),
        ): NativeReadiumLocationResolver {
            return create(positionsByReadingOrder, txtChapterLengths)
        }

        /**
         * The returned pairs keep reading-order order, and create uses that order to lay out the
         * chapter offsets.
         */
        private fun txtChapterLengths(readingOrder: List<Link>): List<Pair<Int, Long>> {
            if (readingOrder.isEmpty()) return emptyList()
            // Any link without both offsets invalidates the whole list.
            return readingOrder.mapIndexed { index, link ->
                val start = link.properties.chapterCharStartOffsetInBook ?: return emptyList()
                val end = link.properties.chapterCharEndOffsetInBook ?: return emptyList()
                // This falls back to the link's list index when the property is missing or not a
                // Number. A mix of explicit and fallback indices can produce duplicates, which
                // makes create build no ranges.
                val chapterIndex = (link.properties["chapterIndex"] as? Number)?.toInt() ?: index
                chapterIndex to (end - start).coerceAtLeast(1L)
            }
        }

        /**
         * There are no position points here, so resolveEpub returns null and resolveTxt can only
         * supply totalProgression.
         */
        fun fromReadingOrder(readingOrder: List<Link>): NativeReadiumLocationResolver {
            return create(
                positionsByReadingOrder = emptyList(),
                txtChapterLengths = txtChapterLengths(readingOrder),
            )
        }

        fun fromLocators(
            positionsByReadingOrder: List<List<Locator>>,
            readingOrder: List<Link>,
        ): NativeReadiumLocationResolver {
            // The outer reading-order indexing is preserved. Locators without a position are
            // dropped, which can leave an item's list empty, and resolveEpub then returns null for
            // that item.
            val points = positionsByReadingOrder.map { locators ->
                locators.mapNotNull { locator ->
                    val position = locator.locations.position ?: return@mapNotNull null
                    PositionPoint(
                        chapterIndex = locator.locations.chapterIndex,
                        charStart = locator.locations.charOffsetInChapter,
                        position = position,
                        totalProgression = locator.locations.totalProgression,
                    )
                }
            }
            return create(points, txtChapterLengths(readingOrder))
        }
    }
}
