/*
 * Function object that passes a chosen voice filter selection straight to the view model's
 * updateSelection.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.tts.TtsViewModel
import app.tts.filter.VoiceFilterSelection

class VoiceFilterApplier(private val viewModel: TtsViewModel) : (VoiceFilterSelection) -> Unit {
    override fun invoke(p1: VoiceFilterSelection) {
        viewModel.updateSelection(p1)
    }
}
