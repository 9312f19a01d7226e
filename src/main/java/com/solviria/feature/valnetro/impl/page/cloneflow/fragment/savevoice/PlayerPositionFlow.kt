/*
 * Each collect subscribes to the upstream player states again and converts them through
 * PlayerPositionCollector.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import com.solviria.feature.valnetro.impl.data.player.PlayerState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PlayerPositionFlow(private val upstream: Flow<PlayerState>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(PlayerPositionCollector(collector))
    }
}
