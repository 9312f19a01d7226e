/*
 * Reacts to each panel state by rerunning the fragment's TTS-model-ready setup with the same
 * model, ignoring the state value.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsViewModel
import calvevia.PanelState

internal class PanelStateHandler(
    private val model: TtsViewModel,
    private val fragment: VisualReaderFragment
) : suspend (PanelState) -> Unit {
    override suspend fun invoke(state: PanelState) {
        VisualReaderFragment.onTtsModelReady(model, fragment)
    }
}
