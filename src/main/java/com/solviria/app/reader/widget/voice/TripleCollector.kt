package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.tts.TtsViewModel
import kotlinx.coroutines.flow.FlowCollector

class TripleCollector(
    private val window: VoiceSelectPopupWindow,
    private val model: TtsViewModel,
) : FlowCollector<Triple<String?, Boolean, Float>> {
    /**
     * Reading the live values avoids pushing an outdated triple to the adapter.
     */
    override suspend fun emit(value: Triple<String?, Boolean, Float>) {
        // The emitted triple only signals a change; the current values are read from the view model.
        window.voiceAdapter.onPreviewStateChanged(
            model.previewVoiceId.value,
            model.isPreviewPlaying.value,
            model.previewProgress.value,
        )
    }
}
