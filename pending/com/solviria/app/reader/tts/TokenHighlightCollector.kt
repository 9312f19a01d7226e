package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.q_2
import org.readium.r2.shared.publication.Locator

/** Internal collector that converts token highlight events into downstream [Locator] values. */
internal class TokenHighlightCollector(
    private val downstream: FlowCollector<Locator>,
) : FlowCollector<q_2.a_2> {
    override suspend fun emit(value: q_2.a_2) {
        // Each event yields exactly one Locator, in source order, suspending until downstream
        // accepts it.
        downstream.emit(value.a())
    }
}
