/*
 * Passes each Boolean emitted by the flow to fragment.setToastVisible, so the latest value sets
 * toast visibility.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFlagCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = fragment.run { onBooleanChanged(value) }

    private suspend fun onBooleanChanged(value: Boolean) {
        fragment.setToastVisible(value)
    }
}
