package com.solviria.reader.nativ.navigator

/**
 * Resolver that resolves the initial Locator from persisted position data.
 * All inputs are optional; out-of-range or null values fall back to the progression or to chapter 0.
 */
object InitialLocatorResolver {

    /**
     * Resolves the initial chapter index from optional persisted data.
     *
     * Cascade: explicit chapter index (if valid) -> totalProgression proportion -> 0.
     *
     * @param resolvedChapterIndex persisted or derived chapter index.
     * @param totalProgression persisted progression, clamped to [0.0, 1.0].
     * @param chapterCount total number of chapters.
     * @return [InitialLocatorResolution] with the resolved chapter index.
     */
    fun resolve(
        resolvedChapterIndex: Int?,
        totalProgression: Double?,
        chapterCount: Int,
    ): InitialLocatorResolution {
        // An index outside 0 until chapterCount is ignored rather than clamped, so progression
        // takes over.
        val validChapterIndex = resolvedChapterIndex?.takeIf { it in 0 until chapterCount }
        if (validChapterIndex != null) {
            return InitialLocatorResolution(validChapterIndex)
        }

        if (totalProgression != null) {
            // Maps progression to a chapter bucket, e.g. 0.5 over 10 chapters gives 5; progression
            // 1.0 gives 10 and is clamped to 9.
            val chapterIndex = (totalProgression.coerceIn(0.0, 1.0) * chapterCount).toInt()
                .coerceIn(0, (chapterCount - 1).coerceAtLeast(0))
            return InitialLocatorResolution(chapterIndex)
        }

        return InitialLocatorResolution(0)
    }
}
