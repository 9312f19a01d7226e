/*
 * Casts each upstream value to TextAwareMediaNavigator.Location and emits its utteranceLocator
 * downstream; a value of any other type throws ClassCastException.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUtteranceLocatorMapCollector<T>(
    private val collector: FlowCollector<org.readium.r2.shared.publication.Locator?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val state = value as org.readium.navigator.media.common.TextAwareMediaNavigator.Location
        collector.emit(state.utteranceLocator)
    }
}
