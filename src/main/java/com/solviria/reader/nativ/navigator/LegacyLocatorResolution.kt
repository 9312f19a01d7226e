/*
 * Pairs a chapter index with how it was found, and only NATIVE may overwrite legacy progress.
 */
package com.solviria.reader.nativ.navigator

internal data class LegacyLocatorResolution(
    val chapterIndex: Int,
    val confidence: LegacyLocatorConfidence,
) {
    val mayOverwriteLegacyProgress: Boolean
        get() = confidence == LegacyLocatorConfidence.NATIVE
}
