/*
 * Gates exact pagination for small books and orders their chapter layout. Sources need 1 to 8
 * chapters and at most 1,200,000 bytes, and the current chapter's page count times the chapter
 * count must stay within 500.
 */
package com.solviria.reader.nativ.navigator

import kotlin.math.abs

internal object ShortBookExactPaginationPolicy {
    const val MAX_CHAPTER_COUNT = 8
    const val MAX_REFLOWABLE_SOURCE_BYTES = 1_200_000L
    const val MAX_PROJECTED_TOTAL_PAGES = 500
    fun isSourceEligible(chapterCount: Int, reflowableSourceBytes: Long) =
        chapterCount in 1..MAX_CHAPTER_COUNT &&
            reflowableSourceBytes in 0..MAX_REFLOWABLE_SOURCE_BYTES

    fun isProjectedPageCountEligible(currentChapterPages: Int, chapterCount: Int) =
        currentChapterPages > 0 &&
            chapterCount > 0 &&
            currentChapterPages.toLong() * chapterCount <= MAX_PROJECTED_TOTAL_PAGES

    /**
     * Drops exact chapters that are not required in the cache, then sorts by distance from
     * centerIndex; center 2 of 5 gives 2,1,3,0,4.
     */
    fun chapterLayoutOrder(
        chapterCount: Int,
        centerIndex: Int,
        exactChapterIndices: Set<Int>,
        requiredCacheChapterIndices: Set<Int>
    ): List<Int> = (0 until chapterCount)
            .filterNot { it in exactChapterIndices && it !in requiredCacheChapterIndices }
            .sortedBy { abs(it - centerIndex) }
}
