/*
 * Clears the fragment's display flag before handing each jump locator to onLocatorChanged.
 */
package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

internal class LocatorDisplayCollector(
    private val fragment: VisualReaderFragment,
) {
    suspend fun emit(value: Locator) {
        fragment.isDisplayFlag = false
        fragment.onLocatorChanged(value)
    }
}
