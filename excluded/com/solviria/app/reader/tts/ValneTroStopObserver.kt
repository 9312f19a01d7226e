/*
 * Stops the audio preview whenever true arrives, and ignores false values.
 */
package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger
import app.playback.state.PlaybackState

internal class ValneTroStopObserver(
    private val viewModel: TtsViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            ReaderLogger.warn("TtsViewModel", "isInValneTroFlow: stop audio preview play")
            viewModel.stopAudioPreview(true)
            // Set after stopAudioPreview returns, so the plan state reads Stopped once the preview
            // has been told to stop.
            viewModel.voicePlanStateOf.value = PlaybackState.Stopped
        }
    }
}
