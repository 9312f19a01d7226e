/*
 * Maps each emotion-enhancement state to the Boolean from isUiStateReady, one output per input,
 * with repeats passed on.
 */
package com.solviria.app.reader.tts

import feature.emotion.EmotionEnhancementState
import kotlinx.coroutines.flow.FlowCollector

class LocatorEmitFilter(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: TtsViewModel
) : FlowCollector<EmotionEnhancementState> {
    override suspend fun emit(value: EmotionEnhancementState) {
        downstream.emit(viewModel.isUiStateReady(value))
    }
}
