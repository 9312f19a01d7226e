/*
 * Orders two reading positions within a publication. The Locator overload first reduces each
 * locator to a NormalizedNativeLocation through a fixed fallback chain: full CFI, unified chapter
 * text range, flagged approximate progression, reading-order href, plain total progression, and
 * otherwise invalid. The normalized overload then decides the order. A CFI comparison wins when
 * both sides carry a CFI. Otherwise chapter index and start offset are compared. Every other
 * combination yields UNRESOLVED, so href-only or progression-only locations never order against
 * anything.
 */
package com.solviria.reader.nativ.navigator

import app.href.HrefIndex
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import com.solviria.reader.nativ.codec.NativeChapterLocations
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.publication.html.fullCfi

object NativeLocationComparator {
    const val APPROXIMATE_TOTAL_KEY = "nativeApproximateTotal"

    fun compare(
        left: Locator,
        right: Locator,
        publication: Publication,
    ): NativeLocationOrder {
        // The index is rebuilt from the reading order on every call, and only the href fallback in
        // normalize consults it.
        val hrefIndex = HrefIndex.fromUrls(publication.readingOrder.map { it.url() })
        val leftNorm = left.normalize(publication, hrefIndex)
        val rightNorm = right.normalize(publication, hrefIndex)

        return compare(leftNorm, rightNorm)
    }

    fun compare(leftLocation: NormalizedNativeLocation, rightLocation: NormalizedNativeLocation): NativeLocationOrder {
        // A CFI takes precedence even when both sides also carry text offsets.
        if (leftLocation.fullCfi != null && rightLocation.fullCfi != null) {
            return compareCfiOrder(leftLocation.fullCfi, rightLocation.fullCfi)
        }

        // Both chapter index and start offset are required on each side, so a CHAPTER_ONLY
        // location falls through to UNRESOLVED.
        if (leftLocation.charStart != null && rightLocation.charStart != null &&
            leftLocation.chapterIndex != null && rightLocation.chapterIndex != null
        ) {
            return (leftLocation.chapterIndex to leftLocation.charStart)
                .comparePairs(rightLocation.chapterIndex to rightLocation.charStart)
        }

        return NativeLocationOrder.UNRESOLVED
    }

    private fun Locator.normalize(
        publication: Publication,
        readingOrderHrefIndex: HrefIndex,
    ): NormalizedNativeLocation {
        val fullCfi = locations.fullCfi
        if (fullCfi != null) {
            val parsed = CFIUtil.parse(fullCfi)
            // The spine index parsed from the CFI is only a default; a unified text-range record
            // overrides it.
            var chapterIndex = parsed?.packagePath?.spineRealIndex
            val unified = NativeChapterLocations.read(locations)
            if (unified != null) {
                chapterIndex = unified.chapterIndex
            } else if (chapterIndex != null) {
                // Only the CFI-derived index is range-checked, and the unified index is kept as
                // read. For example, with 5 reading-order items a spine index of 5 becomes null.
                val chapterCount = publication.readingOrder.size
                if (chapterIndex < 0 || chapterIndex >= chapterCount) {
                    chapterIndex = null
                }
            }

            // This is tagged EXACT_CFI even if the CFI string does not parse; that failure only
            // surfaces later as UNRESOLVED in compareCfiOrder.
            return NormalizedNativeLocation(
                chapterIndex = chapterIndex,
                charStart = unified?.startOffset,
                charEnd = unified?.endOffset,
                fullCfi = fullCfi,
                precision = NativeLocationPrecision.EXACT_CFI,
                source = NativeLocationSource.SPLIT_CFI,
            )
        }

        val unified = NativeChapterLocations.read(locations)
        if (unified != null) {
            return NormalizedNativeLocation(
                chapterIndex = unified.chapterIndex,
                charStart = unified.startOffset,
                charEnd = unified.endOffset,
                fullCfi = null,
                precision = NativeLocationPrecision.EXACT_TEXT_RANGE,
                source = NativeLocationSource.UNIFIED_TEXT_RANGE,
            )
        }

        // The flag must be a Boolean true and totalProgression must be present. Because it is
        // checked before the href lookup, a flagged locator never gets a chapter index.
        val approximate =
            locations.otherLocations[APPROXIMATE_TOTAL_KEY] as? Boolean == true &&
                locations.totalProgression != null
        if (approximate) {
            return NormalizedNativeLocation(
                chapterIndex = null,
                charStart = null,
                charEnd = null,
                fullCfi = null,
                precision = NativeLocationPrecision.APPROXIMATE_TOTAL,
                source = NativeLocationSource.TOTAL_PROGRESSION,
            )
        }

        // A null result means the href is not in the reading order, and the locator falls through
        // to the progression check.
        val chapterIndex = readingOrderHrefIndex.firstIndexOf(href.toString())
        if (chapterIndex != null) {
            return NormalizedNativeLocation(
                chapterIndex = chapterIndex,
                charStart = null,
                charEnd = null,
                fullCfi = null,
                precision = NativeLocationPrecision.CHAPTER_ONLY,
                source = NativeLocationSource.HREF,
            )
        }

        // Unflagged progression is used only after the href lookup fails.
        if (locations.totalProgression != null) {
            return NormalizedNativeLocation(
                chapterIndex = null,
                charStart = null,
                charEnd = null,
                fullCfi = null,
                precision = NativeLocationPrecision.APPROXIMATE_TOTAL,
                source = NativeLocationSource.TOTAL_PROGRESSION,
            )
        }

        return NormalizedNativeLocation(
            chapterIndex = null,
            charStart = null,
            charEnd = null,
            fullCfi = null,
            precision = NativeLocationPrecision.INVALID,
            source = NativeLocationSource.NONE,
        )
    }

    /**
     * Comparison is lexicographic, with chapter first and offset second. For example, (2, 500) vs
     * (3, 0) is BEFORE because the chapter decides, while (3, 10) vs (3, 4) is AFTER.
     */
    private fun Pair<Int, Int>.comparePairs(other: Pair<Int, Int>): NativeLocationOrder {
        val firstComparison = first.compareTo(other.first)
        if (firstComparison == 0) {
            val secondComparison = second.compareTo(other.second)
            return when {
                secondComparison < 0 -> NativeLocationOrder.BEFORE
                secondComparison > 0 -> NativeLocationOrder.AFTER
                else -> NativeLocationOrder.EQUAL
            }
        }
        return when {
            firstComparison < 0 -> NativeLocationOrder.BEFORE
            firstComparison > 0 -> NativeLocationOrder.AFTER
            else -> NativeLocationOrder.EQUAL
        }
    }

    private fun compareCfiOrder(left: String, right: String): NativeLocationOrder {
        // Both strings must parse before compareCfi is trusted, and an unparsable side gives
        // UNRESOLVED instead of an ordering.
        if (CFIUtil.parse(left) == null || CFIUtil.parse(right) == null) return NativeLocationOrder.UNRESOLVED
        val order = CFIUtil.compareCfi(left, right)
        return when {
            order < 0 -> NativeLocationOrder.BEFORE
            order > 0 -> NativeLocationOrder.AFTER
            else -> NativeLocationOrder.EQUAL
        }
    }
}
