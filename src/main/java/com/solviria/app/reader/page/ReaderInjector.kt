package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

/**
 * The reader's CFI resolver: text with its before/after context and the Locator of a complete CFI.
 * A [HighlightInjector] too, so one resolver serves highlights, notes and bookmarks.
 */
interface ReaderInjector : HighlightInjector {
    suspend fun getTextWithBeforeAfterByCompleteCfi(completeCfi: String): Locator.Text?

    /** The locator may carry more than the CFI does (e.g. translation ranges); by default only the CFI is used. */
    suspend fun getTextWithBeforeAfterByLocator(locator: Locator, completeCfi: String): Locator.Text? =
        getTextWithBeforeAfterByCompleteCfi(completeCfi)

    suspend fun getLocatorByCompleteCfi(completeCfi: String): Locator?

    override suspend fun resolveTextLocator(completeCfi: String): Locator.Text? =
        getTextWithBeforeAfterByCompleteCfi(completeCfi)

    override suspend fun resolveLocator(completeCfi: String): Locator? = getLocatorByCompleteCfi(completeCfi)
}
