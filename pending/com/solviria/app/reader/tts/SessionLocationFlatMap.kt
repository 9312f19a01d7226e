package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

class SessionLocationFlatMap(
    private val viewModel: TtsViewModel
) {
    suspend fun invoke(collector: FlowCollector<Any?>, session: MediaService.Session?): Unit {
        // Navigator is resolved through the view model, not read off the session directly.
        val navigator = session?.let(viewModel::getSessionNavigator)
        val location = navigator?.location
        val verbalizedFlow = if (location != null) {
            CurrentUtteranceLocatorMap(location)
        } else {
            // Without a location this emits one null and completes; the sibling highlight mapping
            // uses a never-completing StateFlow instead.
            flowOf(null)
        }
        collector.emitAll(verbalizedFlow)
    }
}
