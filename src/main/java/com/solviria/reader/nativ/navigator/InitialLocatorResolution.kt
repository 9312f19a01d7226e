package com.solviria.reader.nativ.navigator

/**
 * Resolved location parts for the initial Locator of a publication.
 *
 * @property chapterIndex chapter index chosen for the initial Locator.
 */
data class InitialLocatorResolution(
    val chapterIndex: Int,
)
