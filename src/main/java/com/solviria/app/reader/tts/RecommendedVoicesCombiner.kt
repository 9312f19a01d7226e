/*
 * Returns the given voice list as it is, whatever language state is passed.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.ReaderLanguageResolver

internal class RecommendedVoicesCombiner {
    suspend operator fun invoke(
        voices: List<VoiceItem>,
        language: ReaderLanguageResolver.ContentLanguageState?,
    ): List<VoiceItem> {
        return voices
    }
}
