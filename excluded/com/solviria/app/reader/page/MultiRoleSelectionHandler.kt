/*
 * Reacts to each multi-role selection by rerunning the fragment's TTS-model-ready setup with the
 * same model, ignoring the selection value itself.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsViewModel
import calvevia.MultiRoleSelection

internal class MultiRoleSelectionHandler(
    private val model: TtsViewModel,
    private val fragment: VisualReaderFragment
) : suspend (MultiRoleSelection) -> Unit {
    override suspend fun invoke(selection: MultiRoleSelection) {
        VisualReaderFragment.onTtsModelReady(model, fragment)
    }
}
