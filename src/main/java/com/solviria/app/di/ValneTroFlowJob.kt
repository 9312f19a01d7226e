/*
 * Collects the service's clone-enabled flow for as long as it emits, passing each value to a
 * collector that can pause playback.
 */
package com.solviria.app.di

import com.solviria.feature.valnetro.impl.ValneTroServiceImpl

internal class ValneTroFlowJob(private val service: ValneTroServiceImpl, private val container: AppContainer) {

    suspend fun run() {
        val isInValneTroFlow = service.observeCloneEnabled()
        isInValneTroFlow.collect(ValneTroFlowCollector(container))
    }
}
