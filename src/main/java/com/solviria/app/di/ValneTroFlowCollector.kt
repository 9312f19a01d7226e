/*
 * Pauses text-to-speech whenever the observed flag reports true. A false value is only logged and
 * does not resume playback.
 */
package com.solviria.app.di

import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

class ValneTroFlowCollector(private val container: AppContainer) : FlowCollector<Boolean> {
    override suspend fun emit(isInValneTroFlow: Boolean) {
        ReaderLogger.debug(container.logTag, "isInValneTroFlow=$isInValneTroFlow")
        if (isInValneTroFlow) {
            ReaderLogger.warn(container.logTag, "isInValneTroFlow: pause by in voice clone flow")
            container.ttsPlayer.pause()
        }
    }
}
