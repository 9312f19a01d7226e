/*
 * Holds per-chapter paragraph lists, a sorted map from paragraph start position to paragraph index
 * for each chapter, spine ranges naming the inclusive chapter span of each spine item, and
 * optional maps from element step paths to positions. Lookups go one of two ways: spine index to
 * matching ranges, then chapters, then entries compared by step-path prefix; or chapter to a floor
 * lookup in the position index, then the entry at that index. No method here changes the maps, and
 * withSpineItemIndex builds a new table instead.
 */
package com.solviria.reader.nativ.codec

import java.util.TreeMap

/**
 * Paragraph source table for native CFI / locator resolution.
 */
class ParagraphSourceTable(
    private val chapterEntries: Map<Int, List<ParagraphEntry>>,
    private val chapterPositionIndex: Map<Int, TreeMap<Int, Int>>,
    private val spineChapterMap: List<SpineRange>,
    private val elementPositionsByChapter: Map<Int, Map<List<Int>, Int>> = emptyMap(),
) {
    fun allChapterIndices(): Set<Int> = chapterEntries.keys

    /**
     * toList returns a copy, so callers cannot change the table's own list.
     */
    fun allSpineRanges(): List<SpineRange> = spineChapterMap.toList()

    /**
     * Returns a fresh TreeMap copy, so changes made by the caller do not affect later lookups.
     */
    fun chapterPositionsView(chapterIndex: Int): TreeMap<Int, Int>? =
        chapterPositionIndex[chapterIndex]?.let { TreeMap(it) }

    fun findParagraphByChapterPos(
        chapterIndex: Int,
        chapterPos: Int,
    ): ParagraphEntry? {
        // The entry list is read only after the position index has produced an index for this
        // chapter.
        val pIdx = findParagraphIndexByChapterPos(chapterIndex, chapterPos) ?: return null
        val ce = chapterEntries[chapterIndex] ?: return null
        return ce.getOrNull(pIdx)
    }

    fun findParagraphIndexByChapterPos(
        chapterIndex: Int,
        chapterPos: Int,
    ): Int? {
        val ci = chapterPositionIndex[chapterIndex] ?: return null
        // floorEntry picks the paragraph starting at or before the position. Example: starts {0→0,
        // 120→1, 300→2} and position 127 give index 1; a position below the first start gives
        // null.
        return ci.floorEntry(chapterPos)?.value
    }

    fun entriesForChapter(chapterIndex: Int): List<ParagraphEntry>? =
        chapterEntries[chapterIndex]

    /**
     * Every spine range gets the same spine index; the entry and position maps are shared with
     * this table, not copied.
     */
    fun withSpineItemIndex(spineItemIndex: Int): ParagraphSourceTable =
        ParagraphSourceTable(
            chapterEntries,
            chapterPositionIndex,
            spineChapterMap.map { it.copy(spineItemIndex = spineItemIndex) },
            elementPositionsByChapter,
        )

    /**
     * Among paragraphs in chapters of matching spine ranges, this keeps the one whose elementSteps
     * is the longest prefix of fullSteps. Example: full [4,2,6,3] with candidates [4,2] and
     * [4,2,6] gives [4,2,6].
     */
    fun findChapterBySpineAndSteps(
        spineIdx: Int,
        fullSteps: IntArray,
    ): Pair<Int, ParagraphEntry>? {
        val ranges = spineChapterMap.filter { it.spineItemIndex == spineIdx }
        var bestChapterIdx = -1
        var bestEntry: ParagraphEntry? = null

        for (range in ranges) {
            val start = range.firstChapterIdx
            val end = range.lastChapterIdx
            for (chNum in start..end) {
                val entries = chapterEntries[chNum] ?: continue
                for (entry in entries) {
                    if (isPrefixMatch(entry.elementSteps, fullSteps)) {
                        val bestLen = bestEntry?.elementSteps?.size ?: -1
                        // The strict comparison keeps the earlier entry on equal lengths, in
                        // range, chapter and list order; an empty elementSteps matches every path.
                        if (entry.elementSteps.size > bestLen) {
                            bestEntry = entry
                            bestChapterIdx = chNum
                        }
                    }
                }
            }
        }

        return if (bestEntry != null) bestChapterIdx to bestEntry else null
    }

    /**
     * The step path must equal a stored key exactly; the first chapter holding it, in range then
     * chapter order, wins.
     */
    fun findElementPositionBySpineAndSteps(
        spineIdx: Int,
        steps: List<Int>,
    ): Pair<Int, Int>? {
        for (range in spineChapterMap) {
            if (range.spineItemIndex != spineIdx) continue
            for (chapterIndex in range.firstChapterIdx..range.lastChapterIdx) {
                val position = elementPositionsByChapter[chapterIndex]?.get(steps)
                if (position != null) {
                    return chapterIndex to position
                }
            }
        }
        return null
    }

    /**
     * Finds the first paragraph strictly below the given path: its elementSteps must be longer and
     * must start with ancestorSteps. Example: ancestor [4,2] matches [4,2,6] but neither [4,2]
     * itself nor [4,4,2]; chapters are tried in order, and within a chapter the first match in
     * list order wins.
     */
    fun findFirstDescendantBySpineAndSteps(
        spineIdx: Int,
        ancestorSteps: IntArray,
    ): Pair<Int, ParagraphEntry>? {
        val ranges = spineChapterMap.filter { it.spineItemIndex == spineIdx }
        for (range in ranges) {
            for (chapterIndex in range.firstChapterIdx..range.lastChapterIdx) {
                val descendant = chapterEntries[chapterIndex]?.firstOrNull { entry ->
                    entry.elementSteps.size > ancestorSteps.size && isPrefixMatch(ancestorSteps, entry.elementSteps)
                } ?: continue
                return chapterIndex to descendant
            }
        }
        return null
    }

    /**
     * Returns the first range whose inclusive chapter span contains the index; if ranges overlap,
     * the earlier one is used.
     */
    fun findSpineByChapter(chapterIndex: Int): SpineRange? {
        return spineChapterMap.firstOrNull { range ->
            chapterIndex in range.firstChapterIdx..range.lastChapterIdx
        }
    }

    /**
     * An empty prefix matches any array, and a prefix longer than full never matches.
     */
    private fun isPrefixMatch(prefix: IntArray, full: IntArray): Boolean {
        if (prefix.size > full.size) return false
        for (i in prefix.indices) {
            if (prefix[i] != full[i]) return false
        }
        return true
    }
}
