/*
 * Acts as a flow collector that passes each emitted emotion-enhancement state to the fragment's
 * more-menu dialog, and drops the state when no dialog exists.
 */
package com.solviria.app.reader.page

import feature.emotion.EmotionEnhancementState
import kotlinx.coroutines.flow.FlowCollector

class MoreMenuStateApplier(
    private val fragment: VisualReaderFragment,
) : FlowCollector<EmotionEnhancementState> {

    override suspend fun emit(value: EmotionEnhancementState) {
        applyMenuState(value)
    }

    private fun applyMenuState(state: EmotionEnhancementState) {
        fragment.moreMenuDialog?.updateEmotionEnhancementState(state)
    }
}
