/*
 * Function object returning the view model's countRemoteVoices result for a voice filter
 * selection, with no caching.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.tts.TtsViewModel
import app.tts.filter.VoiceFilterSelection

class VoiceFilterCounter(private val viewModel: TtsViewModel) : (VoiceFilterSelection) -> Int {
    override fun invoke(p1: VoiceFilterSelection): Int {
        return viewModel.countRemoteVoices(p1)
    }
}
