package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.reader.nativ.online.OnlineBookSource
import feature.emotion.EmotionEnhancementState
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.ResetIvState
import app.tts.filter.VoiceFilterSelection
import app.log.ReaderLogger
import calvevia.MultiRoleSelection
import app.playback.state.PlaybackState
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * 基于 Readium TTS Navigator 的 TTS 播放 ViewModel。
 */
class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val navigatorFactory: TtsNavigatorFactory<
            AndroidTtsSettings,
            AndroidTtsPreferences,
            AndroidTtsPreferencesEditor,
            AndroidTtsEngine.Error,
            AndroidTtsEngine.Voice,
            >,
    private val remoteNavigatorFactory: TtsNavigatorFactory<
            AndroidTtsSettings,
            AndroidTtsPreferences,
            AndroidTtsPreferencesEditor,
            TtsEngineError,
            AndroidTtsEngine.Voice,
            >,
    private val offlineNavigatorFactory: TtsNavigatorFactory<
            AndroidTtsSettings,
            AndroidTtsPreferences,
            AndroidTtsPreferencesEditor,
            OfflineTtsException,
            AndroidTtsEngine.Voice,
            >,
    private val mediaService: MediaServiceFacade,
    private val preferencesStore: PreferencesEditor<AndroidTtsPreferences>,
    private val loadingFlow: StateFlow<Boolean>,
    private val locatorFlow: StateFlow<Locator?>,
    private val progressFlow: StateFlow<EmotionEnhancementState?>,
    private val bookId2: String,
    private val bookFilePath: String,
    private val isMultiRoleAvailable: Boolean,
    private val isAudioBookMode: Boolean,
    private val nativeOnlineSource: OnlineBookSource?,
    private val locatorSource: LocatorSource,
) : TtsNavigator.Listener, TtsMenuStateListener {

    // Language and position that go with a request to enable multi-role playback.
    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    private val languageFlow: StateFlow<ReaderLanguageResolver.ContentLanguageState>
    private var localeState: MutableStateFlow<Locale?>
    private val localeFlow: StateFlow<Locale?>
    private val timerManager: TimerManager
    private val busyState: MutableStateFlow<Boolean>
    private val busyFlow: StateFlow<Boolean>
    private val bookIdentifier: String
    private val loopModeState: MutableStateFlow<TtsLoopPlaybackMode>
    private val loopModeFlow: StateFlow<TtsLoopPlaybackMode>
    private var chunkPlaybackState: ChapterTarget? = null
    private var nextChapterLocator: Locator? = null
    private var activePlayback: TtsLoopPlaybackBounds? = null
    private var sessionGeneration: Long = 0L
    private var playbackJob: Job? = null
    private var isPlayPending: Boolean = false
    private var currentLocator: Locator? = null
    private var isSuspended: Boolean = false
    private var autoPlayPending: Boolean = false
    private var isAutoPlayPending: Boolean = false
    private var startGeneration: Long = 0L
    private var isAutoStopEnabled: Boolean = false
    private var mediaJob: Job? = null
    private val chunkControllerLazy: Lazy<ChunkTtsController>
    private val offlineFilterState: MutableStateFlow<FilterVoiceButtonState>
    private val offlineFilterFlow: StateFlow<FilterVoiceButtonState>
    private val endSelectionState: MutableStateFlow<FilterVoiceButtonState>
    private val filterFlow: StateFlow<FilterVoiceButtonState>
    private val filterVisibleState: MutableStateFlow<Boolean>
    private val autoPlayState: MutableStateFlow<Boolean>
    private val offlineDownloadState: MutableStateFlow<OfflineModelDownloadDTO?>
    private val offlineDownloadFlow: StateFlow<OfflineModelDownloadDTO?>
    private val mutex: Mutex
    private var loopRestarting: Boolean = false
    private val offlineModelState: MutableStateFlow<ResetIvState>
    private var voicePlanState: MutableStateFlow<PlaybackState>
    private val voicePlanFlow: StateFlow<PlaybackState>
    private var isTtsCompleted: Boolean = false
    private val selectionEvents: StateFlow<ResetIvState>
    private val remoteVoicesState: MutableStateFlow<List<VoiceItem>>
    private val catalogVoicesState: MutableStateFlow<List<VoiceItem>>
    private var voiceItems: MutableStateFlow<List<VoiceItem>>
    private var cloneVoicesState: MutableStateFlow<List<VoiceItem>>
    private val offlineVoicesState: MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>
    private val offlineVoices: StateFlow<List<VoiceItem.OfflineVoiceItem>>
    private val offlineEnabled: StateFlow<Boolean>
    private val selectionState: MutableStateFlow<VoiceFilterSelection>
    private val selectionFlow: StateFlow<VoiceFilterSelection>
    private val cloneVoicesFlow: StateFlow<List<VoiceItem.CloneVoiceItem>>
    private val allVoices: StateFlow<List<VoiceItem>>
    private val multiRoleVoicesState: MutableStateFlow<List<VoiceItem>>
    private val filteredVoicesFlow: StateFlow<List<VoiceItem>>
    private val visibleVoicesFlow: Flow<List<VoiceItem>>
    private val selectedVoice: MutableStateFlow<VoiceItem?>
    private val selectedVoiceFlow: StateFlow<VoiceItem?>
    private val multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary?>
    private val multiRolePlanFlow: StateFlow<MultiRoleVoicePlanSummary?>
    private val previewState: MutableStateFlow<PendingSync?>
    private val activeTtsSelectionFlow: StateFlow<MultiRoleSelection?>
    private val voicesReadyFlow: StateFlow<Boolean>
    private var loadJob: Job? = null
    private var availableVoices: Set<Voice>? = null
    private val selectedVoiceState: MutableStateFlow<Voice?>
    private val multiRoleEnabledFlow: MutableStateFlow<Boolean>
    private val isLoading: StateFlow<Boolean>
    private val progressState: MutableStateFlow<Float>
    private val playbackSpeed: StateFlow<Float>
    private val planIdState: MutableStateFlow<String?>
    private val activeVoiceId: StateFlow<String?>
    private val planEnabledFlows: MutableMap<String, StateFlow<Boolean>>
    private var loopSeekPending: Boolean = false
    private var lastLocator: Locator? = null
    private var generation: Long = 0L
    private val activeAvatarIdState: MutableStateFlow<String?>
    private val animationStartedState: MutableStateFlow<Boolean>
    private val speechRateState: MutableStateFlow<Float>
    private val avatarAnimationPlayingFlow: StateFlow<Boolean>
    private var multiRolePreviewPending = false
    private val multiRolePlayStates: MutableMap<String, StateFlow<Boolean>>
    private val multiRoleProgresses: MutableMap<String, StateFlow<Float>>
    private val lazyTtsSettings: Lazy<*>
    private val lazyTtsController: Lazy<*>
    private var loopModeChanged: Boolean = false
    private var localeLocked = false
    private val initialized: AtomicBoolean
    private val navigatorProvider: TtsNavigatorProvider
    private var pendingJob: Job? = null
    private var stopGeneration: Long = 0L
    private var pendingLocator: Locator? = null
    private val eventChannel: Channel<Event>
    private val eventFlow: Flow<Event>
    private val locatorChannel: Channel<Locator>
    private val locatorEvents: Flow<Locator>
    private val lazyMediaSession: Lazy<*>
    private val lazyVoiceCatalog: Lazy<*>
    private val lazyTtsSession: Lazy<*>
    private val lazyPreviewController: Lazy<*>
    private val availableFlow: StateFlow<Boolean>
    private val chapterLocatorFlow: StateFlow<Locator?>
    private val currentLocatorState: MutableStateFlow<Locator?>
    private val preparedLocator: MutableStateFlow<Locator?>
    private val loopLocatorEvents: Flow<Locator>
    private val locatorFlow2: StateFlow<Locator?>
    private val pendingLocatorFlow: StateFlow<Locator?>
    private val playbackPositionState: MutableStateFlow<Long>
    private var lastLocatorPosition: Pair<Locator, Long>? = null
    private var lastUpdateTime: Long = 0L
    private var previewing: Boolean = false

    // Only base voice items are written to the preferences; other kinds, or an editor that is not
    // a LocalTtsPreferencesEditor, leave the preferences unchanged.
    private fun commitSelectedVoice() {
        val selected = selectedVoiceFlow.value as? VoiceItem.BaseVoiceItem ?: return
        val voiceId = selected.voiceId
        val preferences = getPreferencesViewModel()
        val editor = preferences.editor.value
        if (editor !is LocalTtsPreferencesEditor) return
        // The voice id is set on the editor and only takes effect once commit() is called.
        editor.voice.set(AndroidTtsEngine.Voice.Id(voiceId))
        preferences.commit()
        ReaderLogger.debug(TAG, "commit tts voice:" + voiceId);
        ReaderLogger.debug(TAG, "commit tts speed:" + editor.speed.value);
        ReaderLogger.debug(TAG, "commit tts editor voice:" + editor.voice.value);
    }

    private fun getDefaultLocale(): Locale = ReaderLanguageResolver.getDefaultLocale()

    private fun stopTts(
        clearSavedTtsProgress: Boolean,
        keepCompletedState: Boolean,
        clearChapterStopState: Boolean,
        clearLoopState: Boolean,
        nextSingleVoicePreviewId: String?
    ) {
        // Bumping the generation lets callbacks from the stopped session tell that they are stale;
        // every stop advances it, even if playback was already idle.
        stopGeneration += 1L
        if (clearChapterStopState) {
            clearChapterStop(true)
        }
        if (clearLoopState) {
            clearLoopPlayback(notifyChange = false)
        }
        if (!keepCompletedState) {
            isTtsCompleted = false
        }
        ReaderLogger.debug(
            TAG,
            "stop tts: clearSavedTtsProgress=" + clearSavedTtsProgress + ", keepCompletedState=" + keepCompletedState
        );
        // Previews are stopped first so that a preview cannot keep audio running once the session
        // closes; nextSingleVoicePreviewId is passed through to the preview stopper.
        stopVoicePreviews(true, nextSingleVoicePreviewId)
        pendingJob?.cancel()
        pendingJob = null
        getChunkTtsController().stop()
        preparedLocator.value = null
        // keepCompletedState reports Completed instead of Stopped so that finished playback stays
        // distinguishable after the session closes.
        voicePlanState.value = if (keepCompletedState) PlaybackState.Completed else PlaybackState.Stopped
        ReaderLogger.debug(TAG, "_ttsPlayStateChange when stop:" + voicePlanState.value);
        // Closed after the chunk controller and state are reset, so that observers of the session
        // see a consistent stopped state.
        mediaService.closeSession()
        // Only on request is the saved position cleared, both in memory and in persistent storage;
        // otherwise the next start can resume from it.
        if (clearSavedTtsProgress) {
            currentLocatorState.value = null
            Reader.saveTtsLocator(null)
        }
    }

    // Records where the next chapter begins and drops the chunk target, but does not start
    // playback; busy is cleared so the UI leaves its loading state.
    private fun stopAfterChapterCompleted(nextChapterLocator: Locator) {
        this.nextChapterLocator = nextChapterLocator
        chunkPlaybackState = null
        busyState.value = false
        ReaderLogger.debug(TAG, "stop after chapter completed, next=" + nextChapterLocator.toJSON());
    }

    // Null when the session's navigator cannot follow text positions.
    private val MediaService.Session.textAwareNavigator: TextAwareMediaNavigator<*, *, *>?
        get() = navigator as? TextAwareMediaNavigator<*, *, *>

    // Null when there is no session, or when its navigator is not text-aware.
    private val currentTextAwareNavigator: TextAwareMediaNavigator<*, *, *>?
        get() = mediaService.session.value?.textAwareNavigator

    private suspend fun playMultiRolePlanPreview(plan: MultiRoleVoicePlanSummary?) {
        if (plan == null) {
            ReaderLogger.warn(TAG, "playMultiRolePlanPreview skipped: selected plan is null");
            clearPlanPreview()
            return
        }
        // Scripts with a null or blank engine or blank text are dropped; if none remain, the
        // preview is skipped and the preview state is cleared.
        val validScripts = plan.previewScripts.filter { script ->
            val voiceEngine = script.voiceEngine
            voiceEngine != null && !voiceEngine.isBlank() && !script.text.isBlank()
        }
        if (validScripts.isEmpty()) {
            ReaderLogger.warn(TAG, "playMultiRolePlanPreview skipped: no valid preview scripts");
            clearPlanPreview()
            return
        }
        // Captured before stop() below, because stopping resets the playing state; autoPlay
        // records whether playback should resume once the preview ends.
        val autoPlay = multiRolePreviewPending || isPlaying() || isPlaybackPending()
        ReaderLogger.info(
            TAG,
            "playMultiRolePlanPreview begin planId=" + plan.planId + ", autoPlay=" + autoPlay +
                    ", scripts=" + validScripts.size
        );
        // Stops current playback without clearing loop bounds, so the loop range survives the
        // preview and can be resumed afterwards.
        stop(clearLoopState = false)
        // Set after stop(), which would otherwise reset it; it carries the resume intent into the
        // preview listener.
        multiRolePreviewPending = autoPlay
        val previewFinished = CompletableDeferred<Unit>()
        // Uses the current content language, falling back to the default locale's language code,
        // for example "en".
        val language = currentLanguageLocale()?.language ?: getDefaultLocale().language
        // The plan's SSML fallback model wins, then the first valid script's engine. An empty
        // string marks "none found" and is rejected just below.
        val modelNumber = resolveSsmlFallbackModelNumber(plan)
            ?: validScripts.firstOrNull()?.voiceEngine
            ?: ""
        if (modelNumber.isBlank()) {
            ReaderLogger.warn(TAG, "playMultiRolePlanPreview skipped: modelNumber is blank");
            clearPlanPreview()
            return
        }
        setPreviewingPlanId(plan.planId)
        getSsmlPreviewController().setListener(createPreviewListener(autoPlay, previewFinished, plan.planId))
        // A started preview finishes through the listener, which handles resuming; only a preview
        // that failed to start falls through to the inline completion path below.
        if (getSsmlPreviewController().start(PreviewRequest.Scripts(validScripts, language, modelNumber))) {
            return
        }
        ReaderLogger.warn(TAG, "playMultiRolePlanPreview preview not started, fallback to completion flow");
        clearPlanPreview()
        // The finally block always clears the pending flag and completes previewFinished, even if
        // restartTtsSession throws, so anything awaiting the deferred is released.
        try {
            if (autoPlay) {
                val resumed = restartTtsSession(true)
                ReaderLogger.debug(TAG, "multi-role restart session completed without preview resumed=" + resumed);
            }
        } finally {
            multiRolePreviewPending = false
            // Guarded because the listener may already have completed the deferred; complete() on
            // a completed deferred has no effect, and the guard makes the single completion
            // explicit.
            if (!previewFinished.isCompleted) {
                previewFinished.complete(Unit)
            }
        }
        // With no navigator left after the stop, the state falls back to Stopped rather than
        // Paused, so the UI does not offer to resume a session that no longer exists.
        resumeAfterPlanPreview(autoPlay, previewFinished, onFinished = {
            voicePlanState.value =
                if (currentTextAwareNavigator != null) PlaybackState.Paused else PlaybackState.Stopped
        })
    }

    // Items that are not BaseVoiceItem, or that have a null locale, are skipped. Duplicates are
    // kept, so three voices sharing a locale give three entries.
    private fun extractLocales(voiceItems: List<VoiceItem>): List<Locale> =
        voiceItems.mapNotNull { (it as? VoiceItem.BaseVoiceItem)?.locale }

    companion object {
        private const val TAG = "TtsViewModel"
    }
}
