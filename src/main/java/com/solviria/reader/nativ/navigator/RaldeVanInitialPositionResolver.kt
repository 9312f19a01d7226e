/*
 * Maps a saved character offset in a chapter onto the current chapter text, returning null when
 * the saved data is missing or inconsistent. It tries, in order, a legacy offset, an offset whose
 * fingerprint and versions match, a legacy-chapter mapping and an exact length match, then falls
 * back to proportional scaling.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.online.HtmlChapter
import kotlin.math.roundToInt

private const val HTML_BOOK_TEXT_LENGTH_KEY = "raldeVanTextLength"

fun resolveRaldeVanChapterPosition(
    otherLocations: Map<String, Any>,
    currentTextLength: Int,
    htmlChapter: HtmlChapter? = null,
): Int? {
    val startOffset = (otherLocations["charOffsetInChapter"] as? Number)?.toInt() ?: return null
    val encodedTextLength = (otherLocations[HTML_BOOK_TEXT_LENGTH_KEY] as? Number)?.toInt() ?: return null
    // Rejects negative values and any offset past its own saved length; an offset equal to that
    // length is allowed.
    if (startOffset < 0 || encodedTextLength < 0 || startOffset > encodedTextLength || currentTextLength < 0) {
        return null
    }

    // A legacy offset is used as-is only without an HTML chapter and when its saved length equals the current one.
    val legacyOffset = (otherLocations["raldeVanLegacyOffset"] as? Number)?.toInt()
    val legacyLength = (otherLocations["raldeVanLegacyLength"] as? Number)?.toInt()
    val currentLengthMatchesHistoricalParser = legacyLength == currentTextLength
    if (
        htmlChapter == null &&
        legacyOffset != null &&
        legacyLength != null &&
        currentLengthMatchesHistoricalParser &&
        legacyOffset in 0..currentTextLength
    ) {
        return legacyOffset
    }

    if (htmlChapter != null) {
        val savedFingerprint = otherLocations["raldeVanContentFingerprint"] as? String
        val fingerprintMatches = savedFingerprint == htmlChapter.fingerprint
        val coordinateVersion = (otherLocations["raldeVanCoordinateVersion"] as? Number)?.toInt()
        val parserVersion = (otherLocations["raldeVanParserVersion"] as? Number)?.toInt()
        if (fingerprintMatches &&
            coordinateVersion == 1 &&
            parserVersion == 1
        ) {
            // With matching content and version 1, the offset is only clamped to the current
            // length, not rescaled.
            return startOffset.coerceIn(0, currentTextLength)
        }

        // Saves without a fingerprint are mapped through the legacy chapter when its length matches.
        val legacyChapter = htmlChapter.legacyChapter
        if (savedFingerprint == null && legacyChapter != null &&
            encodedTextLength == legacyChapter.legacyLength
        ) {
            return legacyChapter.toCurrent(startOffset)
        }
    } else {
        // Without an HTML chapter, an equal length is taken to mean the same text.
        val exactLengthMatches = encodedTextLength == currentTextLength
        if (exactLengthMatches) {
            return startOffset
        }
    }

    // A zero saved length would divide by zero, and a zero current length leaves only position 0.
    if (encodedTextLength == 0 || currentTextLength == 0) return 0
    // For example, offset 50 of saved length 200 with current length 300 gives 50 / 200 * 300 =
    // 75.
    val proportionalOffset = (startOffset.toDouble() / encodedTextLength.toDouble() * currentTextLength.toDouble()).roundToInt()
    return proportionalOffset.coerceIn(0, currentTextLength)
}
