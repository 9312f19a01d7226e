package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

/**
 * What the listen-read sync needs from the page on screen: whether the read-aloud position is
 * visible, and moving the view to it.
 */
interface ReaderNavigator {
    /** Whether [locator] is on screen now. */
    suspend fun isLocatorVisible(locator: Locator): Boolean

    /** Moves the view to [locator]; false when the navigator refuses (e.g. the user is selecting). */
    suspend fun scrollToLocator(locator: Locator): Boolean

    /** Nudges [locator] into the comfortable reading band of the view; true when it scrolled. */
    suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean

    /** Whether visibility checks must wait (the layout is not settled yet). */
    fun hasDeferredViewportChecks(): Boolean
}
