package com.solviria.app.reader.tts

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.app.resource.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.util.Locale
import app.log.ReaderLogger
import calvevia.PanelState
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.playback.state.PlaybackState
import reader.ReaderState
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.VoiceFilterSelection

public class TtsViewModel(
    private val viewModelScope: CoroutineScope,
    private val publication: Publication,
    private val publicationKey: String,
    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val preferencesManager: PreferencesManager<AndroidTtsPreferences>,
    private val locatorFlow: StateFlow<Locator>,
    private val readerState: StateFlow<ReaderState>,
    private val bookId: String?,
    private val bookFilePath: String?,
    val isMultiRoleAvailable: Boolean,
    private var selectedLocaleState: MutableStateFlow<Locale>,
    private val timerManager: TimerManager,
    private val stopAfterChapterEnabled: MutableStateFlow<Boolean>,
    private val bookPosition: String,
    private val _loopPlaybackMode: MutableStateFlow<TtsLoopPlaybackMode>,
    val loopPlaybackMode: StateFlow<TtsLoopPlaybackMode>,
    val filterVoiceButtonState: StateFlow<FilterVoiceButtonState>,
    private val isOfflineModelDownloading: MutableStateFlow<Boolean>,
    val offlineModelDownload: StateFlow<OfflineModelDownloadDTO?>,
    val playbackState: StateFlow<PlaybackState>,
    private val _offlineVoices: MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>,
    val offlineVoices: StateFlow<List<VoiceItem.OfflineVoiceItem>>,
    val offlineVoiceAvailable: StateFlow<Boolean>,
    private val voiceFilterSelection: MutableStateFlow<VoiceFilterSelection>,
    val voices: StateFlow<List<VoiceItem>>,
    private val selectedVoice: MutableStateFlow<VoiceItem?>,
    private val selectedVoiceFlow: StateFlow<VoiceItem?>,
    val isLoading: StateFlow<Boolean>,
    val playbackSpeed: StateFlow<Float>,
    val statusText: StateFlow<String>,
    private val controllerLazy: Lazy<*>,
    private val chapterLocatorFlow: StateFlow<Locator?>,
    private val preparedLocator: MutableStateFlow<Locator?>,
    private val preparedLocatorFlow: StateFlow<Locator?>,
) : TtsNavigator.Listener, TtsMenuStateListener {
    private var chunkPlaybackState: ChapterTarget? = null
    private var nextChapterLocator: Locator? = null
    private var activePlayback: LoopPlaybackSession? = null
    private var pendingJob: Job? = null
    private var currentLocator: Locator? = null
    private var isAutoPlayPending: Boolean = false
    private var isSuspended: Boolean = false
    private var lastLocator: Locator? = null
    private var generation: Long = 0L
    private var loopModeChanged: Boolean = false
    private var isLocaleSelectedByUser: Boolean = false
    private var playbackJob: Job? = null
    private var previewing: Boolean = false
    private var observerJob: Job? = null

    fun onEmotionEnhancementChanged(enabled: Boolean) {
        ReaderLogger.debug("TtsViewModel", "onEmotionEnhancementChanged enabled=$enabled")
        viewModelScope.launch {
            // The paused-or-waiting state is captured before the preference is saved, so the check
            // after saving still sees the state from when the toggle was made.
            val wasRemotePaused = playbackMode.isRemote && (isPlaybackPaused || isWaiting)
            ReaderPreference.saveEmotionEnhancement(enabled)
            ToastUtils.x(
                if (enabled) {
                    R.string.str_emotion_enhancement_dialogue_enabled
                } else {
                    R.string.str_emotion_enhancement_dialogue_disabled
                },
            )
            // Reapply only if playback was remote and paused or waiting when the toggle happened
            // and is still remote now; active or local playback is left alone.
            if (wasRemotePaused && playbackMode.isRemote) {
                reapplyRemoteVoice(true, true)
            }
        }
    }

    fun skipToNext(): Boolean? {
        val hasNext = activeNavigator?.X()
        ReaderLogger.debug("TtsViewModel", "next: textAwareNavigator:${activeNavigator}, hasNext:$hasNext")

        // A null result means no navigator is active and, like false, skips the move; the raw
        // value is still returned so callers can tell the two cases apart.
        if (hasNext == true) {
            // With a loop mode other than OFF, a manual skip marks the session suspended.
            if (_loopPlaybackMode.value != TtsLoopPlaybackMode.OFF) {
                isSuspended = true
            }
            val currentPosition = chapterLocatorFlow.value?.toJSON()
            val prepare = preparedLocator.value?.toJSON()
            ReaderLogger.debug(
                "TtsViewModel",
                "PLAY_RESOLVE next_requested currentPosition=$currentPosition prepare=$prepare"
            )
            activeNavigator?.F()
        }
        return hasNext
    }

    fun setSelectedVoice(voice: VoiceItem.BaseVoiceItem, offlinePreviewSource: String?) {
        // Capture these before stopTts runs, since stopping may clear the paused and waiting state
        // they read.
        val shouldAutoPlay = isAutoPlayPending || isPlaybackPaused || isWaiting
        // Fallback order is lastLocator, then the resolved playback locator, then the prepared
        // locator; when all are null, playback cannot resume.
        val resumeLocator = lastLocator ?: resolvePlaybackLocator()?.first ?: preparedLocator.value

        val offlineVoice = voice as? VoiceItem.OfflineVoiceItem
        val previewSource = when {
            offlineVoice != null -> offlinePreviewSource
            voice is VoiceItem.RemoteVoiceItem ||
                voice is VoiceItem.CloneVoiceItem -> voice.remotePreviewUrl
            else -> null
        }
        if (isPlaybackPaused || isWaiting) {
            mediaService.pausePlayback()
        }
        // Saved progress, loop state and the completed state are kept so the new voice can pick up
        // where the old one stopped; only the chapter-stop state is cleared.
        stopTts(
            clearSavedTtsProgress = false,
            keepCompletedState = false,
            clearLoopState = false,
            clearChapterStopState = true,
            nextSingleVoicePreviewId = if (offlineVoice != null && !previewSource.isNullOrBlank()) {
                offlineVoice.voiceId
            } else {
                null
            },
        )
        selectedVoice.value = voice
        ReaderLogger.debug("TtsViewModel", "currentSelectedVoiceChange setSelectedVoice:${selectedVoice.value}, bookFilePath=$bookFilePath")

        // The book file path, not bookId, is the key the selected voice is saved under.
        bookFilePath?.let { bookId ->
            val voiceId = voice.voiceId
            viewModelScope.launch {
                ReaderPreference.saveSelectedVoice(bookId, voiceId)
            }
        }
        ReaderLogger.info(
            "TtsViewModel",
            "setSelectedVoice voiceId=${voice.voiceId}, autoPlay=$shouldAutoPlay"
        )
        // With a preview, the autoplay flag and resume locator are kept for use after the preview;
        // without one they are consumed right here.
        isAutoPlayPending = shouldAutoPlay
        lastLocator = resumeLocator
        if (!previewSource.isNullOrBlank()) {
            startSingleVoicePreview(voice.voiceId, previewSource, voice is VoiceItem.OfflineVoiceItem)
        } else {
            isAutoPlayPending = false
            lastLocator = null
            // Autoplay needs both a pending request and a locator; with no locator it only logs a
            // warning.
            if (shouldAutoPlay && resumeLocator != null) {
                playbackJob = viewModelScope.launch { startPlaybackAt(resumeLocator, true) }
            } else if (shouldAutoPlay) {
                ReaderLogger.warn("TtsViewModel", "Selected voice cannot resume: no TTS locator")
            }
        }
        previewing = true

        ReaderLogger.debug("TtsViewModel", "set selected voice")
    }

    fun setLoopPlaybackMode(mode: TtsLoopPlaybackMode) {
        // Re-selecting the same mode is a no-op only after a mode change has been made, and only
        // when the mode is OFF or a loop session is already active; otherwise the same mode
        // restarts playback.
        if (mode == _loopPlaybackMode.value && loopModeChanged && (mode == TtsLoopPlaybackMode.OFF || activePlayback != null)) return
        // The stopped position is kept in currentLocator so a later restart can use it; a null
        // result leaves the old value in place.
        val lastLocator = stopPlaybackForLocator(clearPendingPolicyResume = false, persistSelection = false)
        lastLocator?.let { currentLocator = it }
        _loopPlaybackMode.value = mode
        loopModeChanged = true
        mediaService.updateLoopPlaybackMode(bookPosition, mode)
        // OFF only stops playback; nothing restarts.
        if (mode == TtsLoopPlaybackMode.OFF) return

        // Loop mode and stop-after-chapter are not combined: a pending chapter stop is reset
        // before the loop restarts.
        if (stopAfterChapterEnabled.value) {
            resetPendingResume(clearPendingResume = true)
            chunkControllerValue().resetChunkPlayback(null)
        }
        // The start position falls back from the live navigator position, to the chapter locator,
        // to the reader's locator, which is never null.
        val startLocator = activeNavigator?.location?.value?.b()
            ?: chapterLocatorFlow.value
            ?: locatorFlow.value
        restartLoopPlaybackAt(startLocator, "mode_changed")
    }

    fun createPreferencesViewModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences> =
        UserPreferencesViewModel(viewModelScope, preferencesManager) { preferences ->
            navigatorFactory.createPreferencesEditor(preferences)
        }

    fun setSelectedLocale(selectedLocale: Locale) {
        isLocaleSelectedByUser = true
        selectedLocaleState.value = selectedLocale
    }

    fun getOfflineVoicesForLanguage(language: String): List<VoiceItem.OfflineVoiceItem> {
        if (!offlineVoiceAvailable.value) return emptyList()
        if (language !in OfflineLanguages.supportedLanguages) return emptyList()
        return _offlineVoices.value.filter { voice ->
            voice.offlineVoice.lang == language
        }
    }

    fun setStopAfterCurrentChapter(enabled: Boolean) {
        // Setting the current value again does nothing, so repeated toggles don't restart
        // playback.
        if (enabled == stopAfterChapterEnabled.value) return

        if (!enabled) {
            resetPendingResume(clearPendingResume = true)
            val chunkPlaybackReset = chunkControllerValue().resetChunkPlayback(null)
            // The chunk session is restarted only if the chunk reset reports that something
            // changed.
            if (!chunkPlaybackReset) return
            restartChunkSessionForChapterPolicy()
            return
        }

        val resumeLocator = stopPlaybackForLocator(clearPendingPolicyResume = false) ?: currentLocator
        // The target chapter is taken from the chapter locator, falling back to the reader
        // locator, when the option is turned on.
        chunkPlaybackState = ChunkNavigationUtils.chapterTargetOf(chapterLocatorFlow.value ?: locatorFlow.value)
        nextChapterLocator = null
        stopAfterChapterEnabled.value = true
        // The sleep timer is stopped because stop-after-chapter replaces it.
        timerManager.stop()
        chunkControllerValue().seekToChapter(chunkPlaybackState, resumeLocator)
        // The resume position is kept only if it lies in the target chapter; otherwise
        // currentLocator becomes null and no wait is started.
        currentLocator = resumeLocator
            ?.takeIf { ChunkNavigationUtils.chapterTargetOf(it) == chunkPlaybackState }

        if (currentLocator == null) return
        // The generation is captured now so awaitStopAfterChapter can detect when it has been
        // superseded by a newer change.
        val generation = this@TtsViewModel.generation
        val startLocator = currentLocator ?: return
        viewModelScope.launch { awaitStopAfterChapter(generation, startLocator) }
    }

    val multiRoleProgress: StateFlow<PanelState> get() = multiRoleVoicePanelUseCase.uiState

    fun onCleared() {
        val playState = playbackState.value
        val publicationId = publication.o().g()
        val sessionPublicationId = mediaService.session.value?.publication?.o()?.g()
        ReaderLogger.debug(
            "TtsViewModel",
            "onCleared playState=$playState, publication=$publicationId, session=$sessionPublicationId"
        )
        // The observer is cancelled first so no updates arrive while the controllers below are
        // released.
        observerJob?.cancel()
        voiceFilterSelection.value = VoiceFilterSelection()
        multiRoleVoicePanelUseCase.release()
        chunkControllerValue().stop()
        chunkControllerValue().release()
        previewController.release()
        ssmlPreviewController.release()
    }

    internal data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    fun onEnableMultiRoleClick(isRetry: Boolean) {
        /**
         * Without a bookId the request is ignored with no log or feedback.
         */
        val currentBookId = bookId ?: return
        ReaderLogger.info(
            "TtsViewModel",
            "onEnableMultiRoleClick: isRetry=$isRetry, bookId=$currentBookId",
        )
        /**
         * The progress is refreshed before the context load so the panel updates right away.
         */
        multiRoleVoicePanelUseCase.refreshEnablingProgress()
        viewModelScope.launch {
            val context = loadMultiRoleContext()
            // A null context means no start position was found; the user is told no text was
            // detected and the panel returns to not enabled.
            if (context == null) {
                ReaderLogger.warn(
                    "TtsViewModel",
                    "onEnableMultiRoleClick ignored: startPosition is null",
                )
                ToastUtils.x(R.string.str_multi_role_no_text_detected)
                multiRoleVoicePanelUseCase.markNotEnabled()
                return@launch
            }

            ReaderLogger.debug(
                "TtsViewModel",
                "onEnableMultiRoleClick event=${if (isRetry) "retry" else "enable"} " +
                    "bookId=$currentBookId, language=${context.language}, position=${context.position}",
            )
            multiRoleVoicePanelUseCase.enable(
                MultiRoleVoicePanelUseCase.EnableParams(
                    bookId = currentBookId,
                    language = context.language,
                    positionJson = context.position,
                    bookFilePath = bookFilePath,
                ),
            )
        }
    }

    fun setSleepTimer(minutes: Int) {
        // Zero or a negative number of minutes turns the timer off rather than starting it.
        if (minutes > 0) {
            timerManager.start(minutes)
        } else {
            timerManager.stop()
        }
    }
}
