/*
 * Flow collector that turns each encoding fallback event into an encoding dialog on the bound
 * fragment, seeded with the event's best guess.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class ReaderStateCollector(
    private val fragment: NativeReaderFragment
) : FlowCollector<EncodingFallbackEvent> {

    override suspend fun emit(value: EncodingFallbackEvent) {
        fragment.showEncodingDialogAction(value.getBestGuess())
    }
}
