package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator

/**
 * Flow wrapper that maps each source token highlight event to the [Locator] it carries.
 */
internal class TokenHighlightFlow(
    private val source: Flow<TextAwareMediaNavigator.Location>,
) : Flow<Locator> {
    override suspend fun collect(collector: FlowCollector<Locator>) {
        // Collection is cold: every collect starts a new collection of the source.
        source.collect(TokenHighlightCollector(collector))
    }
}
