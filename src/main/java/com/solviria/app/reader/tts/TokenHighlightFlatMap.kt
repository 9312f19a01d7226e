/*
 * Emits token highlights for a text-aware session's location. Otherwise it emits null.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.common.TextAwareMediaNavigator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

class TokenHighlightFlatMap(
    private val viewModel: TtsViewModel
) {
    suspend fun invoke(collector: FlowCollector<Any?>, session: MediaService.Session?): Unit {
        val navigator = session?.navigator as? TextAwareMediaNavigator<*, *, *>
        val location = navigator?.location
        val verbalizedFlow = if (location != null) {
            TokenHighlightFlow(location)
        } else {
            // Unlike SessionLocationFlatMap, the null case uses a MutableStateFlow, so emitAll
            // suspends until cancelled.
            MutableStateFlow(null)
        }
        collector.emitAll(verbalizedFlow)
    }
}
