/*
 * Passes each emitted volume-key setting straight to the fragment's onVolumeKeyTurnChanged.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class VolumeKeyTurnObserver(
    private val fragment: VisualReaderFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        fragment.onVolumeKeyTurnChanged(value)
    }
}
