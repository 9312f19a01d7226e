/*
 * For each voice and selection pair, resolves the TTS language and a sentence-length limit from
 * the publication and voice, logs them, then pushes the language to RemoteTtsEngine and the limit
 * to TextContentTokenizer. The selection itself only appears in the log.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.remotetts.RemoteTtsEngine
import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger
import calvevia.MultiRoleSelection
import org.readium.r2.shared.publication.services.content.TextContentTokenizer

internal class TtsSelectionObserver(
    private val viewModel: TtsViewModel
) : FlowCollector<Pair<VoiceItem, MultiRoleSelection>> {
    override suspend fun emit(value: Pair<VoiceItem, MultiRoleSelection>) {
        val (voiceItem, multiRoleSelection) = value
        val ttsLanguage = TtsLanguageExt.getTtsLanguageChecked(viewModel.publication, voiceItem)
        // The mode is read at emit time, so each pair uses whatever mode is current then.
        val playbackMode = viewModel.playbackMode
        val maxSentenceLength = TtsLanguageExt.getPlaybackDelay(viewModel.publication, voiceItem, playbackMode)
        ReaderLogger.debug(
            "TtsViewModel",
            "selection.collect: lang=$ttsLanguage, playbackMode=$playbackMode, maxSentenceLength=$maxSentenceLength, voice=$voiceItem, selection=$multiRoleSelection"
        )
        RemoteTtsEngine.updateLanguage(ttsLanguage)
        // A null limit from getPlaybackDelay is passed on as 0.
        TextContentTokenizer.setMaxSentenceLength(maxSentenceLength ?: 0)
    }
}
