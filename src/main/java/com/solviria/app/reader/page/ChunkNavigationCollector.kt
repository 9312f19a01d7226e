/*
 * Takes locators from a flow, logs each one as JSON, and moves the fragment to it only when the
 * visual navigator allows auto-navigation.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator

internal class ChunkNavigationCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) = fragment.run { onChunkNavigation(value) }

    private suspend fun onChunkNavigation(locator: Locator) {
        ReaderLogger.debug("VisualReaderFragment", "chunk navigation event: ${locator.toJSON()}")
        // This cast throws ClassCastException if the fragment's navigator is not a
        // VisualNavigator.
        val navigator = fragment.navigator as VisualNavigator
        // A refused locator is logged and dropped; it is not retried or queued.
        if (!navigator.canAutoNavigateTo(locator)) {
            ReaderLogger.debug("VisualReaderFragment", "chunk navigation blocked by navigator: ${locator.toJSON()}")
            return
        }
        fragment.navigateTo(locator, true, false)
    }
}
