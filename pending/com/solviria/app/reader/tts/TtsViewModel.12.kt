package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.preview.SingleVoicePreviewController
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.tts.RemoteTtsError
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.reader.nativ.online.OnlineBookSource
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.ResetIvState
import app.tts.filter.VoiceFilterSelection
import filter.aggregateVoiceTags
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.a1_2
import org.readium.navigator.media.tts.android.x0_2
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.playback.state.PlaybackState

class TtsViewModel : j_2.b_2, TtsMenuStateListener {

    companion object {
        private const val TAG = "TtsViewModel"
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    private val scope: CoroutineScope

    private val publication: Publication

    private val bookIdStr: String

    private val navigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private val offlineNavigatorFactory: TtsNavigatorFactory<a1_2, AndroidTtsPreferences, x0_2, OfflineTtsException, AndroidTtsEngine.Voice>

    private val mediaService: MediaServiceFacade

    private val preferencesStore: PreferencesEditor<AndroidTtsPreferences>

    private val bookId: String?

    private val bookFilePath: String

    // 为 true 时不提供离线音色试听
    private val offlinePreviewDisabled: Boolean

    private val nativeOnlineSource: OnlineBookSource?

    private lateinit var _localeState: MutableStateFlow<Locale?>
    private val localeFlow: StateFlow<Locale>

    val timerManager: TimerManager

    private val busyState: MutableStateFlow<Boolean>

    private val bookIdentifier: String

    private val loopModeState: MutableStateFlow<TtsLoopPlaybackMode>

    private val loopModeFlow: StateFlow<TtsLoopPlaybackMode>

    private var chunkPlaybackState: ChapterTarget? = null
    private var nextChapterLocator: Locator? = null
    private var activePlayback: TtsLoopPlaybackBounds? = null
    private var sessionGeneration = 0L
    private var pendingJob: Job? = null
    private var loopRestarting = false
    private var pendingPolicyResumeLocator: Locator? = null
    private var hasPendingPolicyResume = false
    private var loopBoundaryReached = false
    private var isAutoPlayPending = false
    private var loopNavigationRequested = false
    private var lastLocator: Locator? = null
    private var playRequestGeneration = 0L
    private var loopModePersisted = false
    private var multiRolePreviewStarted = false
    private var startGeneration = 0L

    // 切换音质后需要从此位置重新开始远程播放
    private var audioQualityRestartLocator: Locator? = null

    private val offlineFilterState: MutableStateFlow<FilterVoiceButtonState>
    private val endSelectionState: MutableStateFlow<FilterVoiceButtonState>

    private val filterVisibleState: MutableStateFlow<ResetIvState>

    private lateinit var _voicePlanState: MutableStateFlow<PlaybackState>

    private lateinit var _cloneVoicesState: MutableStateFlow<List<VoiceItem>>

    private val multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary?>
    private val multiRolePlanFlow: StateFlow<MultiRoleVoicePlanSummary?>

    private val previewState: MutableStateFlow<MultiRolePlanAction>

    private var availableVoices: Set<Voice>? = null

    private val multiRoleEnabledFlow: MutableStateFlow<Boolean>

    private val progressState: MutableStateFlow<Float>
    private val planIdState: MutableStateFlow<String?>
    private val activeAvatarIdState: MutableStateFlow<String?>
    private val animationStartedState: MutableStateFlow<Boolean>
    private val speechRateState: MutableStateFlow<Float>

    private val ssmlPreviewController: SsmlPreviewPlaybackController by lazy {
        SsmlPreviewPlaybackController(
            audioFocusManager = mediaService.sharedAudioFocusManager,
            externalScope = scope,
        )
    }

    // 单声道音色试听请求代际。每次发起 [startSingleVoicePreview] 递增，回调里比对。
    private var singleVoicePreviewGeneration = 0L

    private val initialized: AtomicBoolean

    private val currentLocatorFlow: StateFlow<Locator?>
    private val preparedLocator: MutableStateFlow<Locator?>
    val chapterLocatorFlow: StateFlow<Locator?>

    /**
     * Maps a navigator failure to a UI event. Engine causes that match no known type are cast to
     * AndroidTtsEngine.Error. The event is sent from a coroutine, so this callback never suspends.
     */
    private fun onPlaybackError(error: j_2.a_2) {
        val event = when (error) {
            is j_2.a_2.a_3 -> Event.OnError(TtsError.Navigator(error))
            is j_2.a_2.b_2 -> {
                val event = when (val cause = error.cause) {
                    is AndroidTtsEngine.Error.c_2 -> Event.OnEngineDataMissing(cause.a())
                    is AndroidTtsEngine.Error.d_2 -> Event.OnError(TtsError.Engine.Detailed(cause))
                    is RemoteTtsError.RequestFailed -> Event.OnError(TtsError.Remote.RequestFailed(cause))
                    is OfflineTtsException -> Event.OnError(TtsError.Offline(cause))
                    is RemoteTtsError.PlaybackFailed -> Event.OnError(TtsError.Remote.PlaybackFailed(cause))
                    else -> Event.OnError(TtsError.Engine.General(cause as AndroidTtsEngine.Error))
                }
                ReaderLogger.error(TAG, "Error type: $error")
                event
            }
        }
        scope.launch {
            eventChannel.send(event)
        }
    }

    /**
     * Runs the restart-and-resume step after a preview ends on the view model scope.
     * restartCompleted is handed on so callers can wait for it.
     */
    private fun onPreviewPlaybackCompleted(
        autoPlay: Boolean,
        restartCompleted: CompletableDeferred<Unit>,
        restartBeforeResume: (suspend () -> Boolean)? = null,
        onStopped: () -> Unit
    ) {
        scope.launch {
            runPreviewRestart(restartBeforeResume, restartCompleted, autoPlay, onStopped)
        }
    }

    /** 启动远程音色列表初始化，不依赖 Android TTS。 */
    private fun startRemoteVoiceListInitialization() {
        // compareAndSet makes the refresh start at most once per instance, even when this is
        // called repeatedly or from several threads.
        if (!initialized.compareAndSet(false, true)) {
            ReaderLogger.debug(TAG, "remote voice list initialization already started")
            return
        }
        scope.launch {
            ReaderLogger.debug(TAG, "start remote voice list initialization independent from Android TTS")
            refreshVoices()
        }
    }

    private fun clearMultiRolePlan() {
        multiRolePlanState.value = null
    }

    /**
     * Starts a single-voice preview that supersedes any earlier one. Each call takes a new
     * generation number, and every listener callback compares it with the current value. A
     * callback from an older preview, or one arriving after stopAllPreviewPlayback, therefore
     * returns without touching state.
     */
    private fun startSingleVoicePreview(voiceId: String, source: String, offline: Boolean) {
        // 刷新代际，使此前任何尚未完成的试听作废。
        val previewGeneration = singleVoicePreviewGeneration + 1L
        singleVoicePreviewGeneration = previewGeneration
        planIdState.value = voiceId
        multiRoleEnabledFlow.value = false
        progressState.value = 0f

        singleVoicePreviewController.setListener(object : SingleVoicePreviewController.Listener {
            override fun onPlaybackStarted() {
                if (previewGeneration != singleVoicePreviewGeneration) return
                ReaderLogger.debug(TAG, "single voice preview started playing, voiceId=$voiceId, offline=$offline")
            }

            override fun onPlaybackFinished() {
                if (previewGeneration != singleVoicePreviewGeneration) return
                ReaderLogger.info(TAG, "Single voice preview finished for $voiceId")
                finishSingleVoicePreview(previewGeneration)
            }

            override fun onPlaybackError(reason: String) {
                if (previewGeneration != singleVoicePreviewGeneration) return
                ReaderLogger.error(TAG, "Single voice preview failed: reason=$reason")
                finishSingleVoicePreview(previewGeneration)
            }
        })
        ReaderLogger.info(TAG, "Single voice preview started: id=$voiceId, offline=$offline")
        val started = singleVoicePreviewController.play(PreviewRequest.UrlRequest(source))
        // When play() reports that nothing started, no listener callback will end the preview, so
        // it is finished here with the same generation.
        if (!started) finishSingleVoicePreview(previewGeneration)
    }

    /**
     * Ends any loop playback session. Both playRequestGeneration and sessionGeneration are raised
     * and pendingJob is cancelled, so work started under the old session can tell it is stale.
     * Returns the locator from clearing the chunk controller's loop bounds, which may be null. The
     * mode is always set to OFF. It is saved for the book only when persistSelection is true. A
     * pending policy resume survives only when clearPendingPolicyResume is false.
     */
    private fun resetLoopPlayback(
        clearPendingPolicyResume: Boolean = true,
        persistSelection: Boolean = true
    ): Locator? {
        playRequestGeneration += 1L
        sessionGeneration += 1L
        pendingJob?.cancel()
        pendingJob = null
        activePlayback = null
        val locator = chunkTtsController.setLoopBounds(null)
        loopRestarting = false
        loopNavigationRequested = false
        if (clearPendingPolicyResume) {
            pendingPolicyResumeLocator = null
            hasPendingPolicyResume = false
        }
        loopBoundaryReached = false
        val mode = TtsLoopPlaybackMode.OFF
        loopModeState.value = mode
        if (persistSelection) {
            loopModePersisted = true
            mediaService.saveLoopPlaybackMode(bookIdentifier, mode)
        }
        return locator
    }

    /**
     * Does nothing without a book id. When the use case accepts the retry, it handles the refresh
     * itself; otherwise the plans are loaded again with the flag set to true.
     */
    private fun onRetryMultiRoleClick() {
        val bookId = bookId ?: return
        if (multiRoleVoicePanelUseCase.retryRefreshPlans(bookId)) {
            ReaderLogger.info(TAG, "onRetryMultiRoleClick: retry refresh plans, bookId=$bookId")
            return
        }
        loadMultiRolePlans(true)
    }

    /**
     * The previous values are read only for the log line before everything is reset to idle: no
     * avatar, not animating, rate 0.
     */
    private fun clearMultiRolePreviewState() {
        val previousPlanId = activeAvatarIdState.value
        val previousIsPlaying = animationStartedState.value
        val previousProgress = speechRateState.value
        ReaderLogger.debug(
            TAG,
            "clearMultiRolePreviewState planId=$previousPlanId, isPlaying=$previousIsPlaying, progress=$previousProgress",
        )
        activeAvatarIdState.value = null
        animationStartedState.value = false
        speechRateState.value = 0f
        multiRolePreviewStarted = false
    }

    /**
     * nextChapterLocator is kept unless clearPendingResume is true, so a later resume can still
     * use it.
     */
    private fun resetPendingResume(clearPendingResume: Boolean) {
        busyState.value = false
        chunkPlaybackState = null
        if (clearPendingResume) {
            nextChapterLocator = null
        }
    }

    /**
     * Raising the generation first invalidates every pending single-voice preview callback before
     * the controllers are stopped. A late finish or error callback then cannot run
     * finishSingleVoicePreview. The saved auto-play flag and resume locator are dropped, so the
     * interrupted playback is not resumed. Multi-role preview state is kept unless
     * clearMultiRoleState is true.
     */
    internal fun stopAllPreviewPlayback(clearMultiRoleState: Boolean, nextSingleVoicePreviewId: String? = null) {
        ReaderLogger.debug(TAG, "stopAllPreviewPlayback clearMultiRoleState=$clearMultiRoleState")
        // 作废所有未完成的单声道音色试听。
        singleVoicePreviewGeneration += 1L
        isAutoPlayPending = false
        lastLocator = null
        planIdState.value = nextSingleVoicePreviewId
        singleVoicePreviewController.stop()
        ssmlPreviewController.stopPreview()
        multiRoleEnabledFlow.value = false
        progressState.value = 0f
        if (clearMultiRoleState) {
            clearMultiRolePreviewState()
        }
    }

    /**
     * Only the selection flags and visibility are reset, through copy(), so the other button
     * fields stay as they were. A null locale means no language filter.
     */
    private fun clearVoiceFilters() {
        endSelectionState.value = endSelectionState.value.copy(isSelected = false)
        offlineFilterState.value = offlineFilterState.value.copy(isSelected = false)
        filterVisibleState.value = filterVisibleState.value.copy(isVisible = false)
        _localeState.value = null
    }

    fun onVoicePanelShown() {
        val bookId = bookId ?: return
        ReaderLogger.info(TAG, "onVoicePanelShown: bookId=$bookId")
        multiRoleVoicePanelUseCase.setVoicePanelShown(true)
    }

    fun pause() {
        ReaderLogger.debug(TAG, "pause invoke")
        mediaService.pause()
    }

    /**
     * A non-null planIdState marks an active single-voice preview. Without one this returns
     * without stopping anything, and multi-role preview state is always left in place.
     */
    fun stopSingleVoicePreview() {
        if (planIdState.value != null) {
            stopAllPreviewPlayback(clearMultiRoleState = false)
        }
    }

    /**
     * Only remote voices count toward the tags, which are aggregated for the current locale.
     */
    fun getRemoteVoiceTags(): VoiceTagsDTO {
        val remoteVoices = _cloneVoicesState.value.filterIsInstance<VoiceItem.RemoteVoiceItem>()
        return aggregateVoiceTags(remoteVoices, localeFlow.value)
    }

    /**
     * Saving happens only when requestQuality accepts the change. The new quality is persisted
     * asynchronously. A restart locator is kept only for remote playback with a pending switch and
     * a known resume position. In every other case the locator is cleared, and the pending switch
     * is dropped too when playback is not remote or no position exists.
     */
    fun switchAudioQuality(high: Boolean) {
        val switcher = AudioQualitySwitcher
        if (!switcher.requestQuality(high)) {
            return
        }
        scope.launch {
            AudioQualitySwitcher.persistQuality(high)
        }
        if (!resolvePlaybackMode().isRemote) {
            audioQualityRestartLocator = null
            switcher.clearPendingSwitch()
            ReaderLogger.debug(TAG, "switchAudioQuality saved without restarting non-remote playback")
            return
        }
        if (!switcher.isSwitchPending()) {
            audioQualityRestartLocator = null
            return
        }
        val locator = resolveResumeLocator()?.first
        if (locator == null) {
            audioQualityRestartLocator = null
            switcher.clearPendingSwitch()
            return
        }
        audioQualityRestartLocator = locator
    }

    /**
     * Counts only remote voices among the results filtered by the current locale and selection.
     */
    fun countRemoteVoices(selection: VoiceFilterSelection): Int {
        return filterVoices(localeFlow.value, selection).count { it is VoiceItem.RemoteVoiceItem }
    }

    /**
     * Only runs when offline preview is enabled and the device supports offline TTS; otherwise the
     * call does nothing.
     */
    fun previewOfflineVoice(voiceId: String, source: String) {
        if (!offlinePreviewDisabled && OfflineTtsDeviceCapability.isSupported(BaseApp.getInstance())) {
            // Whether playback was active, and where it stood, must be read before pausing and
            // stopping. Both values are stored again after stopTtsPlayback, so they hold what was
            // captured before the stop.
            val wasPlaying = isAutoPlayPending || isPlaying() || isBuffering()
            // Fallback order: the locator kept from an earlier preview, then the resume locator,
            // then the prepared locator.
            val locator = lastLocator
                ?: resolveResumeLocator()?.first
                ?: preparedLocator.value
            if (isPlaying() || isBuffering()) {
                mediaService.pause()
            }
            stopTtsPlayback()
            isAutoPlayPending = wasPlaying
            lastLocator = locator
            startSingleVoicePreview(voiceId, source, true)
        }
    }

    /**
     * Returns null when there is no text-aware navigator, and otherwise whether a previous item
     * exists. The move happens only when it does.
     */
    fun previous(): Boolean? {
        val hasPrevious = textAwareNavigator()?.Q()
        ReaderLogger.debug(TAG, "previous: textAwareNavigator:${textAwareNavigator()}, hasPrevious:$hasPrevious")
        if (hasPrevious == true) {
            // The flag is set before moving so that the loop logic treats this jump as a user
            // navigation rather than as reaching the loop boundary.
            if (loopModeState.value != TtsLoopPlaybackMode.OFF) {
                loopNavigationRequested = true
            }
            val currentPosition = currentLocatorFlow.value?.toJSON()
            val prepare = preparedLocator.value?.toJSON()
            ReaderLogger.debug(TAG, "PLAY_RESOLVE previous_requested currentPosition=$currentPosition prepare=$prepare")
            textAwareNavigator()?.p()
        }
        return hasPrevious
    }

}
