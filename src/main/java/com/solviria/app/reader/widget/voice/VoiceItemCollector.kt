/*
 * Pushes each current-voice emission, null included, into the voice adapter as its selected voice.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector

class VoiceItemCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<VoiceItem?> {
    override suspend fun emit(voiceItem: VoiceItem?) {
        window.voiceAdapter.setSelectedVoice(voiceItem)
    }
}
