/*
 * Emits the utterance-location flow for a session whose navigator is text-aware. Otherwise it
 * emits null.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SessionLocationFlatMap(
    private val viewModel: TtsViewModel
) {
    suspend fun invoke(collector: FlowCollector<Any?>, session: MediaService.Session?): Unit {
        // A navigator that is not a TextAwareMediaNavigator gives null here, just like a missing
        // session.
        val navigator = session?.navigator as? TextAwareMediaNavigator<*, *, *>
        val location = navigator?.location
        val verbalizedFlow = if (location != null) {
            CurrentUtteranceLocatorMapFlow(location)
        } else {
            // flowOf(null) emits a single null and completes, so emitAll returns instead of
            // suspending.
            flowOf(null)
        }
        collector.emitAll(verbalizedFlow)
    }
}
