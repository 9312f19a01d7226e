/*
 * Wraps each CloneVoice from a pair's second element in a CloneVoiceItem, keeping input order, and
 * emits the whole list downstream as one value.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.FlowCollector

class CloneVoiceMapCollector(
    private val downstream: FlowCollector<List<VoiceItem.CloneVoiceItem>>
) : FlowCollector<Pair<Any?, List<CloneVoice>>> {
    override suspend fun emit(value: Pair<Any?, List<CloneVoice>>) {
        val voices = value.second
        // The capacity matches the input, so an empty voice list still emits an empty list.
        val list = ArrayList<VoiceItem.CloneVoiceItem>(voices.size)
        for (voice in voices) {
            list.add(VoiceItem.CloneVoiceItem(voice))
        }
        downstream.emit(list)
    }
}
