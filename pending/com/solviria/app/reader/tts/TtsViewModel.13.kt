package com.solviria.app.reader.tts

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.offline.CatalogState
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.VoiceFilterSelection
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger
import calvevia.MultiRoleSelection
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.playback.state.PlaybackState

@OptIn(ExperimentalReadiumApi::class)
@Suppress("detekt:TooManyFunctions")
class TtsViewModel :
    TtsNavigator.Listener,
    TtsMenuStateListener {
    private var lastLocator: Locator? = null

    private var lastUpdateTime: Long = 0L
    private var chunkPlaybackState: ChapterTarget? = null
    private var nextChapterLocator: Locator? = null
    private var pendingLocator: Locator? = null

    private val scope: CoroutineScope
    private val publication: Publication
    private val bookId: String
    private val navigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        AndroidTtsEngine.Error,
        AndroidTtsEngine.Voice,
        >
    private val remoteNavigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        TtsEngineError,
        AndroidTtsEngine.Voice,
        >
    private val offlineNavigatorFactory: TtsNavigatorFactory<
        AndroidTtsSettings,
        AndroidTtsPreferences,
        AndroidTtsPreferencesEditor,
        OfflineTtsException,
        AndroidTtsEngine.Voice,
        >
    private val locatorFlow: StateFlow<Locator?>
    private val bookId2: String?
    private val bookFilePath: String?
    private val locatorSource: LocatorSource
    private val localeFlow: StateFlow<Locale>
    private val busyState: MutableStateFlow<Boolean>
    private val filterFlow: StateFlow<FilterVoiceButtonState>
    private val mutex: Mutex
    private val voicePlanFlow: StateFlow<PlaybackState>
    private val offlineEnabled: StateFlow<Boolean>
    private val selectionState: MutableStateFlow<VoiceFilterSelection>
    private val chunkEventFlow: StateFlow<VoiceFilterSelection>
    private val cloneVoicesFlow: StateFlow<List<VoiceItem.CloneVoiceItem>>
    private val allVoices: StateFlow<List<VoiceItem>>
    private val visibleVoicesFlow: Flow<List<VoiceItem>>
    private val selectedVoice: MutableStateFlow<VoiceItem>
    private val selectedVoiceFlow: StateFlow<VoiceItem>
    private val activeTtsSelectionFlow: StateFlow<MultiRoleSelection>
    private val isLoading: StateFlow<Boolean>
    private val playbackSpeed: StateFlow<Float>
    private val activeVoiceId: StateFlow<String?>
    private val planEnabledFlows: MutableMap<String, StateFlow<Boolean>>
    private val activeAvatarIdState: MutableStateFlow<String?>
    private val animationStartedState: MutableStateFlow<Boolean>
    private val speechRateState: MutableStateFlow<Float>
    private val multiRolePlayStates: MutableMap<String, StateFlow<Boolean>>
    private val multiRoleProgresses: MutableMap<String, StateFlow<Float>>
    private val eventFlow: Flow<Event>
    private val locatorEvents: Flow<Locator>
    private val chapterLocatorFlow: StateFlow<Locator?>
    private val currentLocatorState: MutableStateFlow<Locator?>
    private val locatorFlow2: StateFlow<Locator?>

    fun getEvents(): Flow<Event> = eventFlow

    suspend fun refreshOfflineCatalog() {
        // The mutex serialises catalog refreshes so two snapshots cannot be applied out of order.
        mutex.withLock {
            if (offlineEnabled.value) {
                loadOfflineRepository()?.let { repo ->
                    val snapshot = repo.loadCatalog()
                    val model = when (snapshot) {
                        is CatalogState.Fresh -> snapshot.snapshot.model
                        is CatalogState.Cached -> snapshot.snapshot.model
                        // An empty catalog applies a null model rather than skipping the update.
                        CatalogState.Empty -> null
                    }
                    applyOfflineModel(model)
                }
            }
        }
    }

    fun getVoiceListFlow(): Flow<List<VoiceItem>> = visibleVoicesFlow

    fun getCurrentVoice(): StateFlow<VoiceItem> = selectedVoiceFlow

    fun getTtsSettingsState(): StateFlow<FilterVoiceButtonState> = filterFlow

    fun getCloneVoices(): StateFlow<List<VoiceItem.CloneVoiceItem>> = cloneVoicesFlow

    fun getResumeLocator(): StateFlow<Locator?> = locatorFlow2

    fun isPlaybackActive(): Boolean =
        voicePlanFlow.value == PlaybackState.StoppedState || voicePlanFlow.value == PlaybackState.CompletedState

    /**
     * True only while PlayingState, despite the name.
     */
    fun isPlaybackPaused(): Boolean = voicePlanFlow.value == PlaybackState.PlayingState

    fun isWaiting(): Boolean = voicePlanFlow.value == PlaybackState.LoadingState

    fun getCurrentSelection(): StateFlow<VoiceFilterSelection> = chunkEventFlow

    fun updateSelection(selection: VoiceFilterSelection) {
        selectionState.value = selection
        updateFilteredVoices(localeFlow.value)
    }

    fun updateCurrentVoiceFromServer(
        voiceId: String,
        updateTime: Long,
    ) {
        val baseItem = allVoices.value.firstOrNull { item ->
            item is VoiceItem.BaseVoiceItem && item.voiceId == voiceId
        }
        val fp = bookFilePath
        // 只补充比较（不负责排序）：远端时间戳 < 本地时间戳则跳过
        if (fp != null) {
            // A missing or unreadable local timestamp counts as 0, so any server value with
            // updateTime >= 0 passes the check. runBlocking blocks the calling thread until
            // fetchLocalUpdateTime returns.
            val localTime = runCatching { runBlocking { fetchLocalUpdateTime(fp) } }.getOrDefault(null) ?: 0L
            // Equal timestamps are not skipped; only a strictly older server time is ignored. This
            // check only compares and does not order concurrent updates.
            if (updateTime < localTime) {
                ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer: updateTime=$updateTime is older than localUpdateTime=$localTime, skip update")
                return
            }
        }
        ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer setSelectedVoice:$baseItem, bookFilePath:$fp allVoiceList.size=${allVoices.value.size}")
        // An unknown voiceId leaves the current selection unchanged, but the server update below
        // still runs when a file path is present.
        if (baseItem == null) {
            ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer: not found matching voice for voiceId=$voiceId, skip update")
        } else {
            selectedVoice.value = baseItem
        }
        // The server write is launched even when the voice was not found locally, and it carries
        // the same updateTime that passed the comparison above.
        fp?.let { filePath ->
            scope.launch {
                updateVoiceOnServer(voiceId, filePath, updateTime)
            }
        }
    }

    fun getAllVoices(): StateFlow<List<VoiceItem>> = allVoices

    suspend fun getEnableContext(): MultiRoleEnableContext = resolveEnableContext()

    fun requestPlayback(request: PlaybackStart) {
        val position = chapterLocatorFlow.value
        val pos = currentLocatorState.value
        val previewActive = hasActiveOverrides()
        // A preview in progress means lastLocator is used as the resume target; otherwise the
        // target is left for startResumePlayback to decide.
        val targetLoc = if (previewActive) lastLocator else null
        // A session is reusable only when no preview overrides are active, because the preview is
        // stopped just below and its navigator must not be reused.
        val hasSession = !previewActive && getActiveNavigator() != null

        // 打印传入参数日志（实际播放会话重建开始）
        val reqType = request::class.simpleName
        val targetLocJson = getTargetLocator(request)?.toJSON()
        val fallbackLocJson = getFallbackLocator(request)?.toJSON()
        val posJson = position?.toJSON()
        val lastLocatorJson = pos?.toJSON()
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_REQ type=$reqType, target=$targetLocJson, fallback=$fallbackLocJson, position=$posJson, saved=$lastLocatorJson, reusableSession=$hasSession, preview=$previewActive",
        )

        // The preview is stopped before either request type is handled, so main playback never
        // runs alongside it.
        if (previewActive) {
            ReaderLogger.debug("TtsViewModel", "PLAY_REQ stop_active_preview_before_main_playback")
            stopPreview(true)
        }
        when (request) {
            is PlaybackStart.ResumeOrStart -> {
                if (previewActive) {
                    // Clearing the timestamp after a preview lets the debounce check below pass,
                    // so a resume right after a preview is not swallowed.
                    lastUpdateTime = 0L
                }
                // 优先处理：如仍在防抖窗口，则跳过
                if (isDebounceActive()) {
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart skipped_debounce")
                    return
                }
                // 跨章：播放停止后据下一章作为desiredPosition
                nextChapterLocator?.let { nextLocator ->
                    nextChapterLocator = null
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart source=nextChapterAfterStop locator=${nextLocator.toJSON()}")
                    ChunkNavigationUtils.navigateAndStartPlayback(nextLocator, onSuccess = { locator -> handleNextChapterReady(locator) }, onError = { locator -> handleNextChapterError(locator) })
                    return
                }
                // While loading, a second resume is dropped rather than queued.
                if (isWaiting()) {
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart skipped_waiting")
                    return
                }
                // 会话可复用时优先复用
                if (hasSession) {
                    ReaderLogger.debug("TtsViewModel", "PLAY_REUSE type=ResumeOrStart session=true")
                    reuseSession()
                    return
                }
                // 正常流程：由挂起函数内部决策恢复或起播
                scope.launch {
                    startResumePlayback(targetLoc, request)
                }
            }
            is PlaybackStart.PlayFromLocator -> {
                val desired = request.targetLocator
                // 防抖：同一locator短时间内不重复触发
                if (isDebounced(desired)) {
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=PlayFromLocator skipped_debounce locator=${desired.toJSON()}")
                    return
                }
                ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=PlayFromLocator session=$hasSession source=targetLocator locator=${desired.toJSON()}")
                // Already on the target chapter: only the cross-chapter wait is dropped. Otherwise
                // the pending resume is also cleared so an older resume cannot override the
                // explicit locator.
                if (ChunkNavigationUtils.isOnTargetChapter(busyState.value, chunkPlaybackState, desired)) {
                    // 已在目标章节，跳过跨章等待
                    nextChapterLocator = null
                } else {
                    resetPendingResume(clearPendingResume = true)
                }
                // The loop restart is positioned before the playback launch so both start from the
                // same locator.
                restartLoopPlaybackAt(desired, "play_from_locator")
                launchPlayback(desired, true)
            }
        }
    }

    fun forceStandardAudioQuality() {
        // The selection is cleared and committed before the pending locator could be applied, and
        // the switch to standard quality happens asynchronously afterward.
        TtsStateHolder.setSelected(false)
        pendingLocator = null
        TtsStateHolder.commitApplied()
        scope.launch {
            applyStandardAudioQuality()
        }
    }

    fun getMediaState(): StateFlow<MultiRoleSelection> = activeTtsSelectionFlow

    fun getLocatorEvents(): Flow<Locator> = locatorEvents

    fun refreshVoices() {
        filterVoicesByLocale(localeFlow.value)
        updateFilteredVoices(localeFlow.value)
    }

    override fun onStopRequested() {
        ReaderLogger.debug("TtsViewModel", "onStopRequested")
        stopPlayback()
    }

    /**
     * Flows are cached per planId and started eagerly in scope, so each plan id keeps one live
     * combine for the lifetime of scope. The initial value is 0f.
     */
    override fun getMultiRolePlanProgress(planId: String): StateFlow<Float> =
        multiRoleProgresses.getOrPut(planId) {
            combine(
                activeAvatarIdState,
                animationStartedState,
                speechRateState,
                voicePlanFlow,
                activeTtsSelectionFlow,
            ) { activeId, started, rate, playState, activeTts ->
                val isRingActive = PlaybackCoordinationPolicy.shouldUseRingAnimation(playState, started)
                // A plan counts as current if it matches either the active avatar id or the active
                // plan of the TTS selection.
                val isPlan = planId == activeId || planId == activeTts.activePlanId
                PlaybackProgressEstimator.rolePlanProgress(isPlan, isRingActive, rate)
            }.stateIn(scope, SharingStarted.Eagerly, 0f)
        }

    override fun getMultiRolePlanPlayState(planId: String): StateFlow<Boolean> =
        multiRolePlayStates.getOrPut(planId) {
            combine(
                activeAvatarIdState,
                animationStartedState,
                voicePlanFlow,
                activeTtsSelectionFlow,
            ) { activeId, started, playState, activeTts ->
                val isPlan = planId == activeId || planId == activeTts.activePlanId
                // The ring animation policy decides "playing" here, so a plan can be current yet
                // report false while the animation has not started.
                isPlan && PlaybackCoordinationPolicy.shouldUseRingAnimation(playState, started)
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }

    override fun getPlayState(voiceItem: VoiceItem): StateFlow<Boolean> {
        // Non-base voice items map to the empty key, so they all share one cached flow keyed by
        // "".
        val voiceId = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return planEnabledFlows.getOrPut(voiceId) {
            combine(
                voicePlanFlow,
                isLoading,
                activeVoiceId,
                activeTtsSelectionFlow,
            ) { playState, loading, activeId, activeTts ->
                val isVoice =
                    voiceId == activeId ||
                        voiceId == activeTts.activeVoiceId ||
                        (voiceId == activeTts.activeCloneVoiceId && activeTts.isCloneVoiceType)
                val status =
                    when {
                        isVoice && loading -> VoiceState.LOADING
                        isVoice && (playState == PlaybackState.PlayingState) -> VoiceState.PLAYING
                        isVoice -> VoiceState.PAUSED
                        else -> VoiceState.IDLE
                    }
                // Only PLAYING maps to true; LOADING and PAUSED both report false.
                status == VoiceState.PLAYING
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    /**
     * Unlike the other getters, this builds a new eagerly started flow on every call and does not
     * cache it.
     */
    override fun getProgress(voiceItem: VoiceItem): StateFlow<Float> {
        val voiceKey = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return combine(
            voicePlanFlow,
            isLoading,
            playbackSpeed,
            activeVoiceId,
            activeTtsSelectionFlow,
        ) { playState, loading, rate, activeId, activeTts ->
            val isVoice =
                voiceKey == activeId ||
                    (voiceKey == activeTts.activeCloneVoiceId && activeTts.isCloneVoiceType)
            val status =
                when {
                    isVoice && loading -> VoiceState.LOADING
                    isVoice && playState == PlaybackState.PlayingState -> VoiceState.PLAYING
                    isVoice -> VoiceState.PAUSED
                    else -> VoiceState.IDLE
                }
            PlaybackProgressEstimator.voiceProgress(status == VoiceState.PLAYING, rate)
        }.stateIn(scope, SharingStarted.Eagerly, 0f)
    }

    fun getMultiRolePlanSummary(
        planType: MultiRolePlanType,
        planId: String,
    ): MultiRoleVoicePlanSummary? = findMultiRolePlanSummary(planType, planId)

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )
}
