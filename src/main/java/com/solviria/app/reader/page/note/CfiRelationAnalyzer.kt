/*
 * Works out how a selected range relates to existing underlines and notes, where a locator may
 * cover source (CFI) coordinates, translation paragraph/offset coordinates, or both.
 * groupRelations first drops highlights that share no coordinate space with the selection. It then
 * compares each remaining highlight with the same package path and groups the results by compare
 * outcome. With a selection locator, comparisons run once per shared space and are folded into one
 * outcome; without one, a plain CFI range comparison is used. The count, flatten and filter
 * helpers read that grouped map by style, and mergeIntersecting unions ranges through
 * CFIUtil.merge.
 */
package com.solviria.app.reader.page.note

import com.solviria.app.reader.page.note.enums.HighlightStyle
import app.reader.highlight.Highlight
import org.readium.r2.shared.publication.Locator
import com.solviria.reader.nativ.codec.NativeChapterLocations
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.cfi.CFIUtil.CfiCompareResult

/**
 * CFI relation analysis utility for reader notes/underlines.
 * Determines how selection ranges relate when they carry source and translation coverage.
 */
object CfiRelationAnalyzer {

    /**
     * matchType describes the selection (A) relative to target (B), so A_CONTAINS_B means the
     * selection encloses the highlight.
     */
    data class CfiRelationResult(
        val matchType: CfiCompareResult,
        val style: HighlightStyle,
        val target: Highlight
    )

    /**
     * Coordinate spaces that can be highlighted independently within one chapter.
     *
     * A single locator can cover both source and translation coordinates at the same time.
     */
    private enum class CoordinateSpace {
        SOURCE,
        TRANSLATION
    }

    /**
     * A translation span whose start is inclusive and whose end is exclusive;
     * parseTranslationRange builds one only when start is strictly before endExclusive.
     */
    private data class TranslationRange(
        val chapterIndex: Int,
        val start: TranslationPoint,
        val endExclusive: TranslationPoint
    )

    internal data class TranslationPoint(
        val paragraphIndex: Int,
        val offset: Int
    ) : Comparable<TranslationPoint> {
        /**
         * Orders points by paragraph first and then by offset, so (2, 50) sorts before (3, 0).
         */
        override fun compareTo(other: TranslationPoint): Int =
            compareBy<TranslationPoint>(
                TranslationPoint::paragraphIndex,
                TranslationPoint::offset
            ).compare(this, other)
    }

    /**
     * Compares the selection against each highlight with the same package path.
     * Uses the selection's Locator when given, plain CFI comparison otherwise.
     */
    private fun collectMatches(
        selected: CFIUtil.ParsedCfi,
        highlights: List<Highlight>,
        selectedLocator: Locator?
    ): List<CfiRelationResult> {
        val matches = mutableListOf<CfiRelationResult>()
        highlights.forEach { highlight ->
            val existing = highlight.parsedCfi
            // Highlights under another package path are skipped before any comparison is made.
            if (selected.normalizedPackagePath != existing.normalizedPackagePath) return@forEach
            val result = if (selectedLocator == null) {
                CFIUtil.compareRanges(selected, existing)
            } else {
                // A null result means the two sides share no space, or no shared space could be
                // compared, and the highlight is then left out entirely.
                compareAcrossSpaces(selected, selectedLocator, highlight) ?: return@forEach
            }
            // Different-chapter results are dropped, so every kept entry is a same-chapter
            // relation.
            if (result != CFIUtil.CfiCompareResult.DIFFERENT_SPINE) {
                matches.add(CfiRelationResult(result, highlight.style, highlight))
            }
        }
        return matches
    }

    /**
     * Underline matches come before note matches, and groupBy keeps that order inside each group.
     */
    private fun collectRelations(
        selected: CFIUtil.ParsedCfi,
        underlines: List<Highlight>,
        notes: List<Highlight>,
        selectedLocator: Locator?
    ): List<CfiRelationResult> =
        collectMatches(selected, underlines, selectedLocator) +
            collectMatches(selected, notes, selectedLocator)

    private fun compareAcrossSpaces(
        selected: CFIUtil.ParsedCfi,
        selectedLocator: Locator,
        highlight: Highlight
    ): CfiCompareResult? {
        val selectedSpaces = coordinateSpacesOf(selectedLocator)
        val existingSpaces = coordinateSpacesOf(highlight.locator)
        // Only spaces that both locators cover are compared; a source-only selection never looks
        // at a translation-only highlight's offsets.
        val comparableSpaces = selectedSpaces.intersect(existingSpaces)
        if (comparableSpaces.isEmpty()) return null

        // A translation comparison can be null when the target languages differ or a range cannot
        // be parsed, so this list may hold fewer entries than comparableSpaces.
        val comparisons = comparableSpaces.mapNotNull { space ->
            when (space) {
                CoordinateSpace.SOURCE -> CFIUtil.compareRanges(selected, highlight.parsedCfi)
                CoordinateSpace.TRANSLATION ->
                    compareTranslationRanges(selectedLocator, highlight.locator)
            }
        }
        if (comparisons.isEmpty()) return null

        // When any space reports a partial match, combine the per-space results;
        // equality requires an exact match in every compared space.
        if (comparisons.any { it in CfiCompareResult.getIntersectingResults() }) {
            // If any shared space could not be compared while another intersects, the result falls
            // back to OVERLAP rather than a stronger claim.
            if (comparisons.size != comparableSpaces.size) {
                return CfiCompareResult.OVERLAP
            }
            // EQUAL needs identical coverage as well as equal ranges, so a both-space selection
            // that exactly matches a source-only highlight is not EQUAL.
            if (selectedSpaces == existingSpaces && comparisons.all { it == CfiCompareResult.EQUAL }) {
                return CfiCompareResult.EQUAL
            }
            // If the selection covers a superset of spaces and every shared range is equal or
            // enclosed, the selection contains the highlight. For example, a
            // SOURCE_AND_TRANSLATION selection against a SOURCE_ONLY highlight with an EQUAL
            // source result gives A_CONTAINS_B.
            if (selectedSpaces.containsAll(existingSpaces) &&
                comparisons.all { it == CfiCompareResult.EQUAL || it == CfiCompareResult.A_CONTAINS_B }
            ) {
                return CfiCompareResult.A_CONTAINS_B
            }
            // The mirror case applies when the highlight covers more spaces; any mixed per-space
            // result still ends as OVERLAP.
            if (existingSpaces.containsAll(selectedSpaces)) {
                return when {
                    comparisons.all { it == CfiCompareResult.EQUAL || it == CfiCompareResult.B_CONTAINS_A } ->
                        CfiCompareResult.B_CONTAINS_A
                    else -> CfiCompareResult.OVERLAP
                }
            }
            return CfiCompareResult.OVERLAP
        }
        // With no intersecting result, the first comparison is returned; when both spaces were
        // compared, that is the SOURCE result, because the intersection keeps the selected set's
        // order.
        return comparisons.first()
    }

    private fun compareTranslationRanges(
        selectedLocator: Locator?,
        highlightLocator: Locator
    ): CfiCompareResult? {
        val selectedLocation = selectedLocator?.locations
        val selectedLanguage = selectedLocation?.otherLocations
            ?.get("translationSelectionTargetLanguage") as? String
        val highlightLanguage = highlightLocator.locations
            .otherLocations["translationSelectionTargetLanguage"] as? String
        // Two target languages that differ, ignoring case, block the comparison; when either
        // language is missing, the ranges are still compared.
        if (selectedLanguage != null &&
            highlightLanguage != null &&
            !selectedLanguage.equals(highlightLanguage, ignoreCase = true)
        ) {
            return null
        }

        // A null selection locator or an unparsable range gives null, which the caller treats as
        // "not comparable".
        val selectedRange = selectedLocator?.let { parseTranslationRange(it) } ?: return null
        val highlightRange = parseTranslationRange(highlightLocator) ?: return null
        if (selectedRange.chapterIndex != highlightRange.chapterIndex) {
            return CfiCompareResult.DIFFERENT_SPINE
        }
        // EQUAL is checked before anything else so that identical ranges do not fall into the
        // containment branches.
        return when {
            selectedRange.start == highlightRange.start &&
                selectedRange.endExclusive == highlightRange.endExclusive -> CfiCompareResult.EQUAL
            // Because ends are exclusive, touching ranges do not overlap. For example, selection
            // (1,0)-(1,10) against highlight (1,10)-(2,0) gives A_BEFORE_B.
            selectedRange.endExclusive <= highlightRange.start -> CfiCompareResult.A_BEFORE_B
            selectedRange.start >= highlightRange.endExclusive -> CfiCompareResult.A_AFTER_B
            // Containment allows shared boundaries. For example, selection (1,0)-(3,0) against
            // highlight (1,0)-(2,5) gives A_CONTAINS_B.
            selectedRange.start <= highlightRange.start &&
                selectedRange.endExclusive >= highlightRange.endExclusive ->
                CfiCompareResult.A_CONTAINS_B
            highlightRange.start <= selectedRange.start &&
                highlightRange.endExclusive >= selectedRange.endExclusive ->
                CfiCompareResult.B_CONTAINS_A
            else -> CfiCompareResult.OVERLAP
        }
    }

    private fun coordinateSpacesOf(locator: Locator): Set<CoordinateSpace> {
        val otherLocations = locator.locations.otherLocations
        // An explicit coverage mode decides the spaces; a missing or unrecognised value falls
        // through to the key check below.
        return when (otherLocations["translationHighlightCoverageMode"] as? String) {
            "SOURCE_ONLY" -> setOf(CoordinateSpace.SOURCE)
            "TRANSLATION_ONLY" ->
                setOf(CoordinateSpace.TRANSLATION)
            "SOURCE_AND_TRANSLATION" ->
                setOf(CoordinateSpace.SOURCE, CoordinateSpace.TRANSLATION)
            else -> {
                // Without a coverage mode, translation selection keys mark a
                // translation-only locator.
                if (otherLocations.containsKey("translationSelectionStartParagraph")) {
                    setOf(CoordinateSpace.TRANSLATION)
                } else {
                    setOf(CoordinateSpace.SOURCE)
                }
            }
        }
    }

    private fun parseTranslationRange(locator: Locator): TranslationRange? {
        // Without chapter coordinates no translation range can be built, whatever other keys are
        // present.
        val chapter = NativeChapterLocations.read(locator.locations) ?: return null
        val otherLocations = locator.locations.otherLocations
        val startParagraph = (otherLocations["translationSelectionStartParagraph"] as? Number)?.toInt()
        val startOffset = (otherLocations["translationSelectionStartOffset"] as? Number)?.toInt()
        val endParagraph = (otherLocations["translationSelectionEndParagraph"] as? Number)?.toInt()
        val endOffset = (otherLocations["translationSelectionEndOffset"] as? Number)?.toInt()
        // All four selection keys must be numeric to use the precise offsets; if any one is
        // absent, the paragraph-span fallback below is used.
        if (startParagraph != null && startOffset != null && endParagraph != null && endOffset != null) {
            val start = TranslationPoint(startParagraph, startOffset)
            val endExclusive = TranslationPoint(endParagraph, endOffset)
            // An empty or reversed offset range returns null here and does not fall back to the
            // paragraph span.
            if (start < endExclusive) {
                return TranslationRange(
                    chapterIndex = chapter.chapterIndex,
                    start = start,
                    endExclusive = endExclusive
                )
            }
            return null
        }

        // Without selection offsets, translation coverage falls back to the
        // highlighted paragraph span.
        val coverageMode =
            otherLocations["translationHighlightCoverageMode"] as? String
        val isTranslationCoverage =
            coverageMode == "TRANSLATION_ONLY" ||
                coverageMode == "SOURCE_AND_TRANSLATION"
        // A locator with no coverage mode and no offset keys yields no translation range.
        if (!isTranslationCoverage) return null
        val paragraphStart =
            (otherLocations["translationHighlightStartParagraph"]
                as? Number)?.toInt() ?: return null
        val paragraphEnd =
            (otherLocations["translationHighlightEndParagraph"]
                as? Number)?.toInt() ?: return null
        // Paragraph ends are exclusive, so a span needs at least one paragraph; an end equal to
        // the start is rejected.
        if (paragraphEnd <= paragraphStart) return null
        // Whole paragraphs map to offset 0 at each end. For example, paragraphs 4 to 6 become
        // (4,0)-(6,0), which covers paragraphs 4 and 5.
        return TranslationRange(
            chapterIndex = chapter.chapterIndex,
            start = TranslationPoint(paragraphStart, 0),
            endExclusive = TranslationPoint(paragraphEnd, 0)
        )
    }

    /**
     * Group relation results by compare type preserving order
     */
    fun groupRelations(
        selected: CFIUtil.ParsedCfi,
        underlines: List<Highlight>,
        notes: List<Highlight>,
        selectedLocator: Locator?
    ): Map<CFIUtil.CfiCompareResult, List<CfiRelationResult>> {
        // A null selection locator disables space filtering, so every highlight goes on to the
        // plain CFI comparison.
        val selectedSpaces = selectedLocator?.let(::coordinateSpacesOf)
        // A highlight stays visible when it shares at least one coordinate space with the
        // selection.
        val visibleUnderlines = underlines.filter { highlight ->
            selectedSpaces == null || selectedSpaces.any { it in coordinateSpacesOf(highlight.locator) }
        }
        val visibleNotes = notes.filter { highlight ->
            selectedSpaces == null || selectedSpaces.any { it in coordinateSpacesOf(highlight.locator) }
        }
        // groupBy keeps keys in order of first appearance, and keeps the underline-then-note order
        // within each key.
        return collectRelations(selected, visibleUnderlines, visibleNotes, selectedLocator).groupBy { it.matchType }
    }

    /**
     * A locator with no coverage mode and no translation selection start key counts as
     * source-covering.
     */
    fun coversSource(locator: Locator): Boolean =
        CoordinateSpace.SOURCE in coordinateSpacesOf(locator)

    /**
     * True for TRANSLATION_ONLY and SOURCE_AND_TRANSLATION modes, and for modeless locators that
     * carry a translation selection start key.
     */
    fun coversTranslation(locator: Locator): Boolean =
        CoordinateSpace.TRANSLATION in coordinateSpacesOf(locator)

    /**
     * Count relations for a given style across listed compare types
     */
    fun countRelations(
        groupedRelations: Map<CFIUtil.CfiCompareResult, List<CfiRelationResult>>,
        resultList: List<CFIUtil.CfiCompareResult>,
        style: HighlightStyle
    ): Int = resultList.sumOf { cmp ->
        countRelationsByStyle(groupedRelations, cmp, style)
    }

    /**
     * Count relations for a specific compare result and style
     */
    fun countRelationsByStyle(
        groupedRelations: Map<CFIUtil.CfiCompareResult, List<CfiRelationResult>>,
        result: CFIUtil.CfiCompareResult,
        style: HighlightStyle
    ): Int = groupedRelations[result]?.count { it.style == style } ?: 0

    /**
     * Flatten relations by compare types and style preserving order
     */
    fun flattenRelations(
        groupedRelations: Map<CFIUtil.CfiCompareResult, List<CfiRelationResult>>,
        resultList: List<CFIUtil.CfiCompareResult>,
        style: HighlightStyle
    ): List<CfiRelationResult> = resultList.flatMap { cmp ->
        filterRelations(groupedRelations, cmp, style)
    }

    /**
     * Filter relations for a specific compare result and style
     */
    fun filterRelations(
        groupedRelations: Map<CFIUtil.CfiCompareResult, List<CfiRelationResult>>,
        result: CFIUtil.CfiCompareResult,
        style: HighlightStyle
    ): List<CfiRelationResult> = groupedRelations[result]?.filter { it.style == style } ?: emptyList()

    /**
     * Merge the selected range with all intersecting highlights
     */
    fun mergeIntersecting(
        selected: CFIUtil.ParsedCfi,
        intersectingNotes: List<CFIUtil.ParsedCfi>,
        intersectingUnderlines: List<CFIUtil.ParsedCfi>
    ): CFIUtil.ParsedCfi? = CFIUtil.merge(listOf(selected) + intersectingNotes + intersectingUnderlines)
}
