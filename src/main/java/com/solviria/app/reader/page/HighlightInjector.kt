package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

/**
 * Resolves a complete CFI, as stored with highlights, notes and bookmarks, against the content the
 * reader shows: the text around it and the Locator pointing at it. Null when the CFI does not
 * resolve in the loaded content.
 */
interface HighlightInjector {
    suspend fun resolveTextLocator(completeCfi: String): Locator.Text?

    suspend fun resolveLocator(completeCfi: String): Locator?
}
