package com.solviria.reader.nativ.navigator

/**
 * Maps sentence-local token offsets into chapter offsets, clamped to the
 * utterance's chapter range. Token locations are returned unchanged when the
 * utterance has no valid range.
 */
internal fun nativeTtsTokenLocationExtras(
    utteranceLocations: Map<String, Any>,
    tokenLocations: Map<String, Any>,
    tokenStart: Int,
    tokenEnd: Int
): Map<String, Any> {
    // A missing or non-numeric bound leaves the token's own locations untouched.
    val utteranceStart = (utteranceLocations["charOffsetInChapter"] as? Number)?.toInt()
        ?: return tokenLocations
    val utteranceEnd = (utteranceLocations["charEndOffsetInChapter"] as? Number)?.toInt()
        ?: return tokenLocations
    if (utteranceStart < 0 || utteranceEnd < utteranceStart) return tokenLocations

    // Token offsets are relative to the utterance start; with start 100, end 150 and token 10..20
    // the result is 110..120, and a token past 50 pins to 150.
    val clampedStart = minOf(utteranceStart + maxOf(tokenStart, 0), utteranceEnd)
    // An end before the start is lifted to the start, so the range is never inverted.
    val clampedEnd = (utteranceStart + maxOf(tokenEnd, tokenStart))
        .coerceIn(clampedStart, utteranceEnd)
    return tokenLocations + mapOf(
        "charOffsetInChapter" to clampedStart,
        "charEndOffsetInChapter" to clampedEnd
    )
}
