/*
 * Reacts to each new voice list by choosing a base voice and then refreshing the view model's
 * voices. It tries several sources in turn, and a later hit overrides an earlier one: first a
 * locale match, then the voice saved for the content language, then the voice saved under the
 * locale tag. Only when none of these gives a voice does it fall back to the engine's current
 * voice. A choice that differs from the current one is written to the selected-voice state and
 * marks TTS as active.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.LocaleMatcher
import kotlinx.coroutines.flow.FlowCollector
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.shared.util.Language

internal class VoiceListCollector(
    private val viewModel: TtsViewModel,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        onVoiceListChanged(value)
    }

    suspend fun onVoiceListChanged(list: List<VoiceItem>) {
        // An unavailable offline voice is still selected while idle: only refresh.
        if (!viewModel.offlineVoiceAvailable.value &&
            viewModel.selectedVoice.value is VoiceItem.OfflineVoiceItem &&
            (viewModel.isPlaybackPaused() || viewModel.isWaiting())
        ) {
            viewModel.refreshVoices()
            return
        }
        var selected: VoiceItem.BaseVoiceItem? = null
        val preferredLocale = viewModel.resolveLocaleForVoices(viewModel.mapLocales(list))
        ReaderLogger.debug("TtsViewModel", "preferred locale:" + preferredLocale)
        // Only local and remote items are checked, so offline voices never win this step;
        // firstOrNull gives null when no item matches the preferred locale.
        selected = list.firstOrNull {
            (it is VoiceItem.LocalVoiceItem || it is VoiceItem.RemoteVoiceItem) &&
                LocaleMatcher.matchesLocale((it as VoiceItem.BaseVoiceItem).locale, preferredLocale)
        } as? VoiceItem.BaseVoiceItem
        val savedLanguageVoiceId = viewModel.getLocale()?.language?.let { language ->
            viewModel.preferencesViewModel.preferencesFlow.value.voices?.get(Language(language))?.value
        }
        // The saved per-language voice replaces the locale match only if loadOfflineVoice finds it
        // in the list; otherwise the earlier choice stays and a warning is logged.
        if (savedLanguageVoiceId != null) {
            val languageVoice = viewModel.loadOfflineVoice(
                availableVoices = list,
                savedVoiceId = savedLanguageVoiceId,
                source = "LanguageSaved",
            )
            if (languageVoice != null) {
                selected = languageVoice
                ReaderLogger.debug("TtsViewModel", "match selected from saved voice:" + savedLanguageVoiceId)
            } else {
                ReaderLogger.warn("TtsViewModel", "currentSelectedVoiceChange AllVoiceListOK LanguageSaved: no matched voice savedId=" + savedLanguageVoiceId)
            }
        }
        ReaderLogger.debug("TtsViewModel", "currentSelectedVoiceChange bookFilePath=" + viewModel.getLocaleTag())
        val bookFilePath = viewModel.getLocaleTag()
        // The locale tag is used as the key for the per-book voice. An empty stored id skips this
        // step, and a voice found here overrides both earlier picks.
        if (bookFilePath != null) {
            val bookVoiceId = ReaderPreference.getBookVoice(bookFilePath)
            if (bookVoiceId.isNotEmpty()) {
                val bookVoice = viewModel.loadOfflineVoice(
                    availableVoices = list,
                    savedVoiceId = bookVoiceId,
                    source = "BookVoice",
                )
                if (bookVoice != null) {
                    selected = bookVoice
                    ReaderLogger.debug("TtsViewModel", "currentSelectedVoiceChange bookVoiceRestored:" + bookVoice)
                }
            }
        }
        // The engine's current voice is tried only when all three earlier steps produced nothing.
        if (selected == null) {
            viewModel.getSelectedVoice()?.let { engineVoice ->
                val localDefaultId = viewModel.voiceIdOf(engineVoice, viewModel.getVoiceSet().orEmpty())
                val localDefaultVoice = viewModel.loadOfflineVoice(
                    availableVoices = list,
                    savedVoiceId = localDefaultId,
                    source = "LocalDefault",
                )
                if (localDefaultVoice != null) {
                    selected = localDefaultVoice
                    ReaderLogger.debug("TtsViewModel", "currentSelectedVoiceChange localDefaultFallback:" + localDefaultVoice)
                }
            }
        }
        // Comparing first avoids rewriting the state and re-arming the active flag when the same
        // voice is chosen again. The flag lets PlaybackEventCollector record the voice once
        // playback starts.
        if (selected != null && viewModel.selectedVoice.value != selected) {
            viewModel.selectedVoice.value = selected
            viewModel.isTtsActive = true
            ReaderLogger.debug("TtsViewModel", "currentSelectedVoiceChange resolved:" + viewModel.selectedVoice.value)
        }
        // The refresh runs on this path whether or not the selection changed.
        viewModel.refreshVoices()
    }
}
