/*
 * Adapts a flow of pairs into a flow of clone-voice UI items by collecting the source through
 * CloneVoiceMapCollector. Each collect starts a fresh collection of the source.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.feature.valnetro.api.model.CloneVoice
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CloneVoiceFlowMap(
    private val source: Flow<Pair<Any?, List<CloneVoice>>>
) : Flow<List<VoiceItem.CloneVoiceItem>> {
    override suspend fun collect(collector: FlowCollector<List<VoiceItem.CloneVoiceItem>>) {
        source.collect(CloneVoiceMapCollector(collector))
    }
}
