/*
 * Maps any upstream flow to nullable Locators lazily: each collect wraps the downstream collector
 * in CurrentUtteranceLocatorMapCollector and collects upstream through it.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CurrentUtteranceLocatorMapFlow<T>(
    private val upstream: Flow<T>,
) : Flow<org.readium.r2.shared.publication.Locator?> {
    override suspend fun collect(collector: FlowCollector<org.readium.r2.shared.publication.Locator?>) {
        upstream.collect(CurrentUtteranceLocatorMapCollector(collector))
    }
}
