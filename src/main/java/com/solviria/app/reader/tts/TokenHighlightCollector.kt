package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

/** Internal collector that converts token highlight events into downstream [Locator] values. */
internal class TokenHighlightCollector(
    private val downstream: FlowCollector<Locator>,
) : FlowCollector<TextAwareMediaNavigator.Location> {
    override suspend fun emit(value: TextAwareMediaNavigator.Location) {
        // Each event yields exactly one Locator, in source order, suspending until downstream
        // accepts it.
        downstream.emit(value.tokenLocator ?: return)
    }
}
