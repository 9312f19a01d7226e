/*
 * Adapts a flow of nullable PlayState values into a Flow<PlayState>: each collect wraps the
 * downstream collector in SpecialMapCollector and collects the upstream again.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import bririvo.PlayState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SaveCloneVoiceViewModelSpecialMap(private val upstream: Flow<PlayState?>) : Flow<PlayState> {
    override suspend fun collect(collector: FlowCollector<PlayState>) {
        upstream.collect(SpecialMapCollector(collector))
    }
}
