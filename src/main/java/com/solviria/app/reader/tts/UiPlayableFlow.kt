/*
 * Turns emotion-enhancement states into a Boolean readiness flow by collecting the source through
 * LocatorEmitFilter. Each collect collects the source again.
 */
package com.solviria.app.reader.tts

import feature.emotion.EmotionEnhancementState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UiPlayableFlow(
    private val source: Flow<EmotionEnhancementState>,
    private val viewModel: TtsViewModel
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(LocatorEmitFilter(collector, viewModel))
    }
}
