package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.offline.OfflineTtsRepository
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.widget.voice.VoicePanelCallback
import feature.emotion.EmotionEnhancementState
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.ResetIvState
import app.tts.filter.VoiceFilterSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.j_2
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import java.util.Locale

class TtsViewModel : j_2.b_2, VoicePanelCallback {
    private var chapterTarget: ChapterTarget? = null
    private var loopPlaybackAnchor: LoopPlaybackAnchor? = null
    private var loopAnchorGeneration = 0L
    private var loopAnchorJob: Job? = null
    private var loopAnchorReached = false
    private var isStopRequested = false
    private var isPendingJumpActive = false
    private var pendingJumpLocator: Locator? = null
    private var pendingJumpTimestamp = 0L
    private var isPartialAutoPlayPending = false
    private var pendingRestartJob: Job? = null
    private var offlineCatalogCacheRead = false
    private var lastPositionUpdateTime = 0L
    private var voiceListJob: Job? = null
    private val scope: CoroutineScope
    private val publication: Publication
    private val bookId: String
    private val androidNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.a_2, AndroidTtsEngine.Voice>
    private val remoteNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, TtsEngineError, AndroidTtsEngine.Voice>
    private val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>
    private val mediaService: MediaServiceFacade
    private val emotionEnhancementState: StateFlow<EmotionEnhancementState>
    private val bookFilePath: String
    private val publicationTitle: String
    private var _selectedLocale = MutableStateFlow<Locale?>(null)
    private val selectedLocale: StateFlow<Locale?>
    private val timerManager: TimerManager
    private val loopPlaybackMode: MutableStateFlow<TtsLoopPlaybackMode>
    private val _endSelectionState = MutableStateFlow(FilterVoiceButtonState(isSelected = true))
    private val _offlineSelectionState = MutableStateFlow(FilterVoiceButtonState(isSelected = false))
    private val _chunkPlaybackState = MutableStateFlow(false)
    private val _hasOfflineVoices = MutableStateFlow(false)
    private val _offlineDownloadState = MutableStateFlow<OfflineModelDownloadDTO?>(null)
    private val _offlineModelState = MutableStateFlow(ResetIvState(isVisible = true))
    private val _cloneVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val _catalogVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var _voiceItems = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var _remoteVoiceItems = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val _offlineVoicesState = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())
    private val voiceFilterSelectionFlow: StateFlow<VoiceFilterSelection>
    private val _multiRolePlanState = MutableStateFlow(MultiRoleVoicePlanSummary())
    private var availableVoices: Set<Voice>? = null
    private val playbackSpeed: StateFlow<Float>
    private val _selectedVoiceId: MutableStateFlow<String>
    private val selectedVoiceId: StateFlow<String>
    private val voiceSelectedStates: Map<String, StateFlow<Boolean>>
    private val previewControllerLazy: Lazy<UrlPreviewPlaybackController>
    private val preferencesViewModelLazy: Lazy<UserPreferencesViewModel<a1_2, AndroidTtsPreferences>>
    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase>
    private val _currentLocatorState: MutableStateFlow<Locator>
    private val currentLocatorState: StateFlow<Locator>

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    private fun syncMultiRoleSelectionAsync(
        currentBookId: String,
        planType: MultiRolePlanType,
        planId: String,
        failureLog: String,
    ) {
        scope.launch {
            // Runs detached in the view model scope; failure is only logged, so the caller's
            // selection is not rolled back.
            val result = getCalveViaUseCase().selectPlan(currentBookId, planType, planId)
            if (result !is Result.Success) {
                ReaderLogger.warn("TtsViewModel", "$failureLog bookId=$currentBookId, result=$result")
            }
        }
    }

    private fun PlaybackStart.getTargetLocator(): Locator? =
        (this as? PlaybackStart.PlayFromLocator)?.targetLocator

    private fun PlaybackStart.getFallbackLocator(): Locator? =
        (this as? PlaybackStart.ResumeOrStart)?.fallbackLocator

    private fun filterVoicesByLocale(selectedLocale: Locale?) {
        val filteredVoices = _voiceItems.value
        val finalVoices = ArrayList<VoiceItem>()

        if (selectedLocale != null) {
            finalVoices.addAll(
                filteredVoices.filter {
                    // Only base voice items survive a locale filter, and the match is by language
                    // alone, so a region variant such as en-GB still matches an en-US selection.
                    it is VoiceItem.BaseVoiceItem &&
                        it.locale.language == selectedLocale.language
                },
            )
        } else {
            finalVoices.addAll(filteredVoices)
            // Only the unfiltered path writes back to the voice list; a locale filter narrows the
            // published clone list without shrinking the source it filters from.
            _voiceItems.value = finalVoices
        }

        _cloneVoicesState.value = finalVoices
    }

    private val uploadPreparationUseCase: UploadPreparationUseCase
        get() = uploadPreparationUseCaseLazy.value

    /**
     * Shows only the dedicated offline-voice button and hides the all-language button.
     */
    private fun applyOfflineFilterSelection() {
        // The offline and all-language buttons are kept mutually exclusive; the model reset button
        // stays visible in both modes.
        _offlineSelectionState.value = _offlineSelectionState.value.copy(isSelected = true)
        _offlineModelState.value = _offlineModelState.value.copy(isVisible = true)
        _endSelectionState.value = _endSelectionState.value.copy(isSelected = false)
    }

    private val previewController: UrlPreviewPlaybackController
        get() = previewControllerLazy.value

    private fun applyFilterSelection() {
        _endSelectionState.value = _endSelectionState.value.copy(isSelected = true)
        _offlineModelState.value = _offlineModelState.value.copy(isVisible = true)
        _offlineSelectionState.value = _offlineSelectionState.value.copy(isSelected = false)
    }

    /**
     * Starts a new loop anchor update; any earlier update is cancelled and its generation invalidated.
     */
    private fun updateLoopPlaybackAnchor(locator: Locator, reason: String): Job? {
        val mode = loopPlaybackMode.value
        // With looping off nothing is reset and null is returned, so existing bounds stay as they
        // are.
        if (mode == TtsLoopPlaybackMode.OFF) {
            return null
        }
        // Clears the previous anchor and the chunk controller's loop bounds before relaunching, so
        // playback never loops against a stale anchor while the new one is pending.
        loopAnchorJob?.cancel()
        loopPlaybackAnchor = null
        chunkControllerValue().setLoopPlaybackBounds(null)
        loopAnchorReached = false
        // Each update takes a fresh generation, so a coroutine started by an earlier call sees a
        // mismatch and exits without acting even if cancellation has not yet taken effect.
        val generation = ++loopAnchorGeneration
        return scope.launch {
            if (generation != loopAnchorGeneration) return@launch
            ReaderLogger.debug("TtsViewModel", "Loop playback anchor update: mode=$mode, reason=$reason")
        }.also { loopAnchorJob = it }
    }

    private fun updateFilteredVoices(selectedLocale: Locale?) {
        val filtered = filterRemoteVoices(selectedLocale, voiceFilterSelectionFlow.value)
        _catalogVoicesState.value = filtered
    }

    private suspend fun readOfflineCatalogCacheIfNeeded(): OfflineTtsRepository? {
        // Without a repository the cache flag stays false, so a later call can still perform the
        // first read.
        val repository = Reader.offlineTtsRepository() ?: return null

        // The cached catalog is applied once per view model; later calls return the repository
        // without re-reading, so a newer cache is not picked up here.
        if (offlineCatalogCacheRead) {
            return repository
        }

        val snapshot = repository.readCachedCatalog()
        applyOfflineModel(snapshot?.model)
        offlineCatalogCacheRead = true
        return repository
    }

    private fun applyOfflineModel(
        model: OfflineModelDownloadDTO?,
    ) {
        _offlineDownloadState.value = model
        // Voices in languages outside the supported offline set are dropped; a null model or null
        // voice list yields an empty list, which also clears the offline-voices flag.
        _offlineVoicesState.value = model?.voices
            ?.filter { OfflineLanguages.supportedLanguages.contains(it.lang) }
            ?.map {
                VoiceItem.OfflineVoiceItem(it)
            } ?: emptyList()
        _hasOfflineVoices.value = _offlineVoicesState.value.isNotEmpty()
        ReaderLogger.debug("TtsViewModel", "Offline voice identities loaded: count=${_offlineVoicesState.value.size}")
    }

    /**
     * Without a locale, matching voices are grouped under their language labels and labels without voices are dropped.
     */
    private fun filterRemoteVoices(selectedLocale: Locale?, selection: VoiceFilterSelection): List<VoiceItem> {
        val voiceItems = _remoteVoiceItems.value
        // Labels are excluded here; a voice must match both the locale (when given) and the
        // current filter selection.
        val matched = voiceItems.filterIsInstance<VoiceItem.RemoteVoiceItem>()
            .filter { item ->
                (selectedLocale == null || LocaleMatcher.matchesLocale(selectedLocale, item.locale)) &&
                    matchesSelection(item, selection)
            }
        // With a locale selected the result is a flat voice list with no language labels.
        if (selectedLocale != null) {
            return matched
        }
        val grouped = ArrayList<VoiceItem>()
        for (label in voiceItems.filterIsInstance<VoiceItem.LangLabelItem>()) {
            val voices = matched.filter { it.locale.language == label.locale.language }
            // A label is emitted only when at least one matched voice shares its language; empty
            // language groups disappear entirely.
            grouped.addAll(if (voices.isEmpty()) emptyList() else listOf(label) + voices)
        }
        return grouped
    }

    private val preferencesViewModel: UserPreferencesViewModel<a1_2, AndroidTtsPreferences>
        get() = preferencesViewModelLazy.value

    private fun updateRemoteVoices(remoteVoices: List<RemoteVoice>) {
        // The default locale is applied first so the ordering below sees the locale it may have
        // just set.
        applyDefaultLocale(remoteVoices.map { it.locale })
        val voiceItems = ArrayList<VoiceItem>()
        // A linked map keeps voices within each language in the order the server sent them.
        val voicesByLanguage = LinkedHashMap<String, MutableList<RemoteVoice>>()
        for (voice in remoteVoices) {
            voicesByLanguage.getOrPut(voice.onlyLang) { ArrayList() }.add(voice)
        }
        // Falls back to English when no locale is selected, so English-matching groups sort first.
        val language = selectedLocale.value?.language ?: Locale.ENGLISH.language
        val languagePriority = languagePriorityExcept(language)
        // Groups sort by match score against the current language, then by the priority list of
        // other languages, then by key, so the order is stable when the first two tie.
        val sortedEntries = voicesByLanguage.entries.sortedWith(
            compareBy<Map.Entry<String, List<RemoteVoice>>>(
                { matchScore(language, it) },
                { compareByOrder(languagePriority, it) },
                { mapKeyComparable(it) },
            ),
        )
        for ((key, voices) in sortedEntries) {
            // Each group is preceded by its label item, which the unlocalised filter relies on to
            // regroup voices.
            voiceItems.add(VoiceItem.LangLabelItem(Locale(key)))
            for (voice in voices) {
                voiceItems.add(VoiceItem.RemoteVoiceItem(voice))
            }
        }
        _remoteVoiceItems.value = voiceItems
        // Recomputes the visible catalog right away so it reflects the new remote list without
        // waiting for a locale or filter change.
        updateFilteredVoices(selectedLocale.value)
    }
}
