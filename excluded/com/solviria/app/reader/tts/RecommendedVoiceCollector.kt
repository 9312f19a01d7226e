/*
 * Takes each emitted list of voice items, filters it to remote voices through the view model,
 * stores the result in the multi-role voice state and logs the stored list's size.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

internal class RecommendedVoiceCollector(
    private val viewModel: TtsViewModel,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        onRecommendedVoices(value)
    }

    suspend fun onRecommendedVoices(list: List<VoiceItem>) {
        viewModel.multiRoleVoicesState.value = viewModel.filterRemoteVoices(list)
        ReaderLogger.debug(
            "TtsViewModel",
            "recommendVoiceList updated size=" + viewModel.multiRoleVoicesState.value.size,
        )
    }
}
