package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import bririvo.PlayState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on each play state that is set and skips nulls (no state yet), so the mapped flow only
 * carries real states.
 */
class SpecialMapCollector(private val collector: FlowCollector<PlayState>) : FlowCollector<PlayState?> {
    override suspend fun emit(value: PlayState?) {
        if (value != null) collector.emit(value)
    }
}
