/*
 * Forwards the navigator's currentLocator flow. With no session or navigator, a MutableStateFlow
 * holding null is emitted, which never completes.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

class SessionLocatorFlatMap {
    suspend fun invoke(collector: FlowCollector<Any?>, session: MediaService.Session?): Unit {
        val locator = session?.navigator?.currentLocator ?: MutableStateFlow(null)
        collector.emitAll(locator)
    }
}
