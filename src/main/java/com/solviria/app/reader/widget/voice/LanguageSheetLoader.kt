/*
 * Feeds each voices emission from the view model to a LanguageCollector for this sheet; run
 * suspends until collection ends or is cancelled.
 */
package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.tts.TtsViewModel
import kotlin.jvm.internal.Ref

class LanguageSheetLoader(
    private val viewModel: TtsViewModel,
    private val window: VoiceSelectPopupWindow,
    private val newSheet: Ref.ObjectRef<LanguageFilterBottomSheet>,
) {
    suspend fun run() {
        viewModel.voices.collect(LanguageCollector(window, newSheet))
    }
}
