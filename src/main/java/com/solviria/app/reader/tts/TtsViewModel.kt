package com.solviria.app.reader.tts

import android.content.Context
import android.net.Uri
import android.speech.tts.Voice
import app.log.ReaderLogger
import app.playback.state.PlaybackState
import app.service.locator.ServiceLocator
import app.tts.filter.FilterVoiceBtnUIState
import app.tts.filter.ResetIvState
import app.tts.filter.VoiceFilterSelection
import app.valnetro.myvoice.ValneTroService
import backgroundmusic.BackgroundMusicSelection
import calvevia.CalveViaSnapshot
import calvevia.MultiRoleSelection
import calvevia.PanelState
import calvevia.findSelectedPlan
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.local.PendingRecentVoice
import com.solviria.app.reader.data.model.network.request.VoicePreferenceItem
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.chunk.ChapterTarget
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.chunk.ChunkTtsNavigator
import com.solviria.app.reader.tts.chunk.RestoredChapterStopState
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.multirole.CalveViaEvent
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.app.reader.tts.native_.NativeTtsNavigatorFactory
import com.solviria.app.reader.tts.offline.CatalogState
import com.solviria.app.reader.tts.offline.OfflineLanguages
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsDownloadCoordinator
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.offline.OfflineTtsRepository
import com.solviria.app.reader.tts.offline.OfflineTtsServices
import com.solviria.app.reader.tts.preview.PreviewListener
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.utils.extensions.getCharacterOffset
import com.solviria.app.reader.utils.extensions.mapStateIn
import com.solviria.app.reader.widget.voice.ShortStoryExportServiceUiState
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.app.resource.R
import com.solviria.reader.nativ.online.OnlineBookSource
import feature.emotion.EmotionEnhancementState
import app.tts.filter.aggregateVoiceTags
import reader.session.OnlineReadingSource
import reader.session.PublicationHolder
import reader.session.TtsReadingSource
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import logging.AppLog
import mediasession.SessionMetadata
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.navigator.media.tts.android.BackgroundTextToSpeech
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import selection.TtsSelection

@OptIn(ExperimentalReadiumApi::class, ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val scope: CoroutineScope,
    val publication: Publication,
    private val bookId: String?,
    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    val remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, TtsEngineError, AndroidTtsEngine.Voice>?,
    val offlineNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>?,
    internal val mediaService: MediaServiceFacade,
    private val preferencesEditor: PreferencesEditor<AndroidTtsPreferences>,
    private val menuExpandStateFlow: StateFlow<Boolean>,
    private val currentPageLocatorFlow: StateFlow<Locator>,
    private val moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState>,
    internal val ttsSessionKey: String,
    private val bookFilePath: String?,
    val isPreparedCache: Boolean,
    val isOnline: Boolean,
    val onlineBookSource: OnlineBookSource?,
    val initTtsProgressLocatorSource: LocatorSource?,
) : TtsNavigator.Listener, ShortStoryExportServiceUiState, TtsMenuStateListener {
    sealed class Event {

        class OnError(val error: TtsError) : Event()

        class OnUnsupportedLanguage(val language: Language) : Event()

        class OnEngineDataMissing(val language: Language) : Event()

        data object OnNoReadableContent : Event()

    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    internal sealed interface MultiRolePlanAction {
        data object Clear : MultiRolePlanAction
        data class Select(
            val planType: MultiRolePlanType,
            val planId: String
        ) : MultiRolePlanAction
    }

    sealed interface PlaybackStart {
        data class PlayFromLocator(val targetLocator: Locator) : PlaybackStart
        data class ResumeOrStart(val fallbackLocator: Locator) : PlaybackStart
    }

    /**
     * The unlimited buffer means sending an event never suspends and no event is dropped while
     * nobody collects.
     */
    internal val eventChannel: Channel<Event> = Channel(Channel.UNLIMITED)
    private val locatorFlow = currentPageLocatorFlow
    internal var localeState = MutableStateFlow<Locale?>(null)
    private val loopModeFlow get() = loopModeState.asStateFlow()
    private val autoPlayState = MutableStateFlow(false)
    private var lastUpdateTime = 0L
    /**
     * True only when the first metadata language is non-blank and starts with "zh", for example
     * "zh" or "zh-CN".
     */
    private val isChinese4Ai = !publication.metadata.languages.firstOrNull().isNullOrBlank() && publication.metadata.languages.firstOrNull()?.startsWith("zh") == true
    private val readiumLanguageCache = mutableMapOf<String, String>()
    private var tempUiState = MutableStateFlow<Any?>(null)
    private var _onlineFlow = MutableStateFlow<Any>(true)
    /* 定时器 & 休眠 & 自动关闭 */
    val sleepTimerMode = MutableStateFlow<SleepMode>(SleepMode.Off)
    /**
     * flatMapLatest cancels the previous inner flow on every mode change, so only one ticker runs
     * at a time.
     */
    val playtime = sleepTimerMode.flatMapLatest { sleepTimer ->
        if (sleepTimer is SleepMode.End) {
            // For End the flow emits once, the remaining milliseconds at subscription time. It
            // does not tick, so collectors see a fixed value until the mode changes again.
            flowOf(sleepTimer.end - System.currentTimeMillis())
        } else {
            flow {
                // Elapsed-time ticker used for every mode except End: it emits once per second
                // without stopping, and the value is lastUpdateTime minus now, in whole seconds.
                // It goes negative once lastUpdateTime has passed and starts near minus the epoch
                // time while lastUpdateTime is still 0.
                while (true) {
                    val now = System.currentTimeMillis()
                    emit((lastUpdateTime - now) / 1000)
                    delay(1.seconds)
                }
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, 0L)
    var timerJob: kotlinx.coroutines.Job? = null
    private val exportServiceUiStateManager = ShortStoryExportServiceUiStateManager()
    override val exportUiStateFlow: StateFlow<ShortStoryExportUiState> = exportServiceUiStateManager.exportUiStateFlow
    private val languageFlow: StateFlow<ReaderLanguageResolver.ContentLanguageState> =
        ReaderLanguageResolver.getContentLanguageFlow(publication)
    private val localeFlow: StateFlow<Locale> = MutableStateFlow(Locale.getDefault())
    val timerManager = TimerManager(scope) { pause() }
    private val busyState = MutableStateFlow(false)
    private val busyFlow: StateFlow<Boolean> = MutableStateFlow(false)
    // Falls back to the file path, then the publication identifier, then the first link's URL.
    private val bookIdentifier: String = bookId
        ?: bookFilePath
        ?: publication.metadata.identifier
        ?: publication.readingOrder.firstOrNull()?.url().toString()
    internal val loopModeState = MutableStateFlow(TtsLoopPlaybackMode.OFF)
    private var chunkPlaybackState: ChapterTarget? = null
    private var nextChapterLocator: Locator? = null
    private var activePlayback: TtsLoopPlaybackBounds? by ::loopPlaybackBounds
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
    private val offlineFilterState = MutableStateFlow(FilterVoiceBtnUIState(false, false) { onOfflineFilterClick() })
    private val offlineDownloadState = MutableStateFlow<OfflineModelDownloadDTO?>(null)
    private val offlineDownloadFlow = offlineDownloadState.asStateFlow()
    private val mutex = Mutex()
    private var loopRestarting: Boolean = false
    private val offlineModelState = MutableStateFlow(ResetIvState())
    private var voicePlanState = MutableStateFlow<PlaybackState>(PlaybackState.Stopped)
    private val voicePlanFlow = voicePlanState.asStateFlow()
    private var isTtsCompleted: Boolean = false
    private val offlineVoicesState  = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())
    val offlineVoices: StateFlow<List<VoiceItem.OfflineVoiceItem>> = offlineVoicesState.asStateFlow()
    private val visibleVoicesFlow: Flow<List<VoiceItem>> get() = _voiceItems
    internal val selectedVoice = MutableStateFlow<VoiceItem?>(null)
    // The chosen voice (null until one is chosen or restored).
    private val selectedVoiceFlow: StateFlow<VoiceItem?> get() = selectedVoice
    private val multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    internal val previewState = MutableStateFlow<MultiRolePlanAction?>(null)
    private var loadJob: Job? = null
    private var availableVoices: Set<Voice>? = null
    private val selectedVoiceState = MutableStateFlow<Voice?>(null)
    private var loopSeekPending: Boolean = false
    internal var lastLocator: Locator? = null
    private var generation: Long = 0L
    private val animationStartedState = MutableStateFlow(false)
    private val speechRateState = MutableStateFlow(1.0f)
    private var multiRolePreviewPending = false
    private var loopModeChanged: Boolean = false
    private var localeLocked = false
    private val initialized = AtomicBoolean(false)
    private val navigatorProvider = TtsPlaybackModeResolver()
    private var pendingJob: Job? = null
    private var stopGeneration: Long = 0L
    private var pendingLocator: Locator? = null
    internal val locatorChannel = Channel<Locator>(Channel.CONFLATED)
    private val locatorEvents = locatorChannel.receiveAsFlow()
    private val chapterLocatorFlow: StateFlow<Locator?> = MutableStateFlow(null)
    private val currentLocatorState = MutableStateFlow<Locator?>(null)
    private val preparedLocator = MutableStateFlow<Locator?>(null)
    private val playbackPositionState = MutableStateFlow(0L)
    private var lastLocatorPosition: Pair<Locator, Long>? = null
    private var previewing: Boolean = false
    // Null when the session's navigator cannot follow text positions.
    private val MediaService.Session.textAwareNavigator: TextAwareMediaNavigator<*, *, *>?
        get() = navigator as? TextAwareMediaNavigator<*, *, *>
    // Null when there is no session, or when its navigator is not text-aware.
    private val currentTextAwareNavigator: TextAwareMediaNavigator<*, *, *>?
        get() = mediaService.session.value?.textAwareNavigator
    private var chapterTarget: ChapterTarget? = null
    private var loopPlaybackAnchor: TtsLoopPlaybackBounds? = null
    internal var loopAnchorGeneration = 0L
    private var loopAnchorJob: Job? = null
    private var loopAnchorReached = false
    private var isStopRequested = false
    private var isPendingJumpActive = false
    private val pendingJumpLocator = MutableStateFlow<Locator?>(null)
    private var pendingJumpTimestamp = 0L
    private var isPartialAutoPlayPending = false
    private var pendingRestartJob: Job? = null
    private var offlineCatalogCacheRead = false
    private var lastPositionUpdateTime = 0L
    private var voiceListJob: Job? = null
    val loopPlaybackMode: StateFlow<TtsLoopPlaybackMode> = loopModeState.asStateFlow()
    private val _endSelectionState = MutableStateFlow(FilterVoiceBtnUIState(isSelected = true))
    private val _offlineSelectionState = MutableStateFlow(FilterVoiceBtnUIState(isSelected = false))
    private val _chunkPlaybackState = MutableStateFlow(false)
    private val _hasOfflineVoices = MutableStateFlow(false)
    private val _offlineDownloadState = MutableStateFlow<OfflineModelDownloadDTO?>(null)
    private val _offlineModelState = MutableStateFlow(ResetIvState(isVisible = true))
    private val _cloneVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val _catalogVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var _voiceItems = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var _remoteVoiceItems = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val _offlineVoicesState = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())
    private val _multiRolePlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    private val uploadPreparationUseCase: UploadPreparationUseCase
        get() = uploadPreparationUseCaseLazy.value
    private val previewController: UrlPreviewPlaybackController
        get() = previewControllerLazy.value
    internal val preferencesViewModel: UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>
        get() = preferencesViewModelLazy.value
    private val activeTaskId = MutableStateFlow<String?>(null)
    private val taskRunning = MutableStateFlow(false)
    private val taskProgress = MutableStateFlow(0f)
    private val secondaryTaskId = MutableStateFlow<String?>(null)
    private val secondaryTaskRunning = MutableStateFlow(false)
    private val secondaryTaskProgress = MutableStateFlow(0f)
    private var active = false
    /** 单音色试听的代数，只有最新一次试听结束时才处理。 */
    private var generation2 = 0L
    val playbackLocator: StateFlow<Locator?> = mediaService.session
        .flatMapLatest { session -> playbackLocatorFlow(session) }
        .stateIn(scope, SharingStarted.Eagerly, null)
    /**
     * Lazy, so the chunk controller and its callbacks are built only when chunk playback is first
     * used.
     */
    internal val chunkController = lazy { chunkPlaybackController }
    internal val chunkControllerValue: ChunkTtsController
        get() = chunkController.value
    val currentLocatorFlow = currentLocatorState.asStateFlow()
    private val preparedLocatorState = MutableStateFlow<Locator?>(null)
    private val activeNavigator: TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>?
        get() = mediaService.session.value?.androidTtsNavigator
    @Suppress("UNCHECKED_CAST")
    private val MediaService.Session.androidTtsNavigator: TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>?
        get() = navigator as? TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private var pendingLoopBoundary: Locator? = null
    private var resumingAfterLoopPolicyChange: Boolean = false
    private var loopPlaybackGeneration: Long = 0L
    private var restoreLoopModeJob: Job? = null
    private var pendingAudioQualityLocator: Locator? = null
    private var loopSeekHandled: Boolean = false
    private val pendingLoopSeekLocator = MutableStateFlow<Locator?>(null)
    internal val loopPlaybackBoundsResolver by lazy {
        TtsLoopPlaybackBoundsResolver(
            publication,
            if (withAudioPlayback) {
                null
            } else {
                null
            }
        )
    }
    private val multiRoleVoicePanelUseCase by lazy {
        MultiRoleVoicePanelUseCase(
            scope,
            { Reader.multiRoleRepositoryProvider?.invoke() },
            { Reader.bookStateRepositoryProvider?.invoke() },
            { Reader.getMediaController()?.isMultiRoleTtsValid(false) ?: Result.Success(false) },
            { createUploadPreparationUseCase() },
            { isPdf }
        )
    }
    private val chunkPlaybackController: ChunkTtsController by lazy {
        ChunkTtsController(
            BaseApp.getInstance(),
            publication,
            bookTitle,
            mediaService,
            bookId,
            { selectedVoiceFlow.value },
            { chunkFeedMode() },
            { selectedPlan.value?.resolveSsmlFallbackModelNumber().orEmpty() },
            ChunkTtsRuntimeConfig { isEmotionEnhancementEnabled.value },
            { speechRateState.value.toDouble() },
            { locator -> preparedLocator.value = locator },
            { locator -> onChunkLocatorChanged(this, locator) },
            { state -> onChunkPlaybackStateChanged(state) },
            { error -> eventChannel.send(Event.OnError(error)) },
            { handleLoopPlaybackCompletion("chunk_content_exhausted") },
            { chunkPlaybackState },
            { loopPlaybackBounds },
            { locator -> completeStopAfterChapter(locator) },
            { nativeChapterCountForSession() },
            { locator -> locator?.let { createChunkContentSession(this, it) } },
        )
    }
    /**
     * Each read goes through the lazy session, so the use case is created on first use and reused
     * after that.
     */
    private val getMultiRoleVoicePanelUseCase: MultiRoleVoicePanelUseCase
        get() = multiRoleVoicePanelUseCase
    private lateinit var emotionEnhancementEnabledFlow: StateFlow<Boolean>
    private val searchLocatorFlow: Flow<Locator?> get() = ttsProgressLocator
    private var isPaused = false
    internal var suppressLoopBoundaryAutoStop = false
    private var isPlaying = false
    private lateinit var playingState: MutableStateFlow<Boolean>
    private val isSsmlEnabled: Boolean
        get() = emotionEnhancementEnabledFlow.value
    private var targetChapter: ChapterTarget? = null
    private var restoredLocator: Locator? = null
    internal var loopPlaybackBounds: TtsLoopPlaybackBounds? = null
    private var hasPendingStart = false
    private var loopStateRestored = false
    private var locatorJob: Job? = null
    private var hasStartedPlayback = false
    private var observersStarted = false
    private var isClosing = false
    private var voiceJob: Job? = null
    private val preparedLocatorFlow = preparedLocator.asStateFlow()
    private var timedLocator: Pair<Locator, Long>? = null
    private var lastTimestamp = 0L
    private var multiRoleSelectionJob: Job? = null
    // 为 true 时不提供离线音色试听
    private var pendingPolicyResumeLocator: Locator? = null
    private var hasPendingPolicyResume = false
    private var loopBoundaryReached = false
    private var loopNavigationRequested = false
    private var playRequestGeneration = 0L
    private var loopModePersisted = false
    private var multiRolePreviewStarted = false
    // 切换音质后需要从此位置重新开始远程播放
    private var audioQualityRestartLocator: Locator? = null
    private val ssmlPreviewController: SsmlPreviewPlaybackController by lazy {
        SsmlPreviewPlaybackController(
            BaseApp.getInstance(),
            scope,
        )
    }
    // 单声道音色试听请求代际。每次发起 [startSingleVoicePreview] 递增，回调里比对。
    private var singleVoicePreviewGeneration = 0L
    val playbackState: StateFlow<PlaybackState> get() = playbackStateSource
    private var isLocaleSelectedByUser: Boolean = false
    private var observerJob: Job? = null
    val multiRoleProgress: StateFlow<PanelState> get() = multiRoleVoicePanelUseCase.getUiState()
    private var offlineVoicesLoaded = false
    /**
     * 0 means no locator update has been recorded yet.
     */
    private var lastLocatorUpdateTime = 0L
    private var offlineVoiceLoadJob: Job? = null
    val isBusy: StateFlow<Boolean> = busyState.asStateFlow()
    private val onlineFilterState = MutableStateFlow(FilterVoiceBtnUIState(true, true) { onOnlineFilterClick() })
    val onlineFilter: StateFlow<FilterVoiceBtnUIState> = onlineFilterState.asStateFlow()
    val offlineFilter: StateFlow<FilterVoiceBtnUIState> = offlineFilterState.asStateFlow()
    private val offlineVoicesAvailableState = MutableStateFlow(false)
    private val offlineModelReadyState = MutableStateFlow(false)

    // Offline voices can be chosen: voices are available and the model is ready.
    internal val offlineVoiceAvailable: StateFlow<Boolean> by lazy {
        combine(offlineVoicesAvailableState, offlineModelReadyState) { voices, model -> voices && model }.stateIn(scope, SharingStarted.Eagerly, false)
    }
    val offlineModelDownloadDTO: StateFlow<OfflineModelDownloadDTO?> = offlineDownloadState.asStateFlow()
    private val selectionMutex = Mutex()
    private val resetButtonState = MutableStateFlow(ResetIvState(true) { onResetClick() })
    private var playbackStateSource: MutableStateFlow<PlaybackState> = voicePlanState
    val resetButton: StateFlow<ResetIvState> = resetButtonState.asStateFlow()
    private val systemVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val catalogVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var onlineVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var customVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val offlineVoicesFlow = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())
    /**
     * Offline TTS needs both device support and an available engine. isSupported gives a
     * synchronous start value until both flows have emitted.
     */
    val offlineTtsSupported: StateFlow<Boolean> = combine(
        OfflineTtsDeviceCapability.getTierFlow(),
        flowOf(OfflineTtsDeviceCapability.isEligible(BaseApp.getInstance())),
    ) { tier, eligible ->
        tier?.let { it != OfflineTtsDeviceCapability.Tier.BLOCKED } ?: eligible
    }.stateIn(scope, SharingStarted.Eagerly, OfflineTtsDeviceCapability.isEligible(BaseApp.getInstance()))
    private val filterTypeState = MutableStateFlow(VoiceFilterSelection())
    val filterType: StateFlow<VoiceFilterSelection> = filterTypeState.asStateFlow()
    /**
     * Each event is paired with the list before it, so onCloneVoicesChanged runs only when the
     * clone list really differs. The (empty, empty) seed is emitted first and never triggers it.
     * Collection, and so the callback, stops 5 s after the last subscriber leaves, and restarts
     * from the seed when a new one arrives.
     */
    private val cloneVoiceItemListFlow: StateFlow<List<VoiceItem.CloneVoiceItem>> =
        ServiceLocator.getService(ValneTroService::class.java).cloneVoices
            .scan(Pair(emptyList<VoiceItem.CloneVoiceItem>(), emptyList<VoiceItem.CloneVoiceItem>())) { (_, current), voices ->
                current to voices.map { VoiceItem.CloneVoiceItem(it) }
            }
            .onEach { (previous, current) ->
                if (previous != current) onCloneVoicesChanged(current)
            }
            .map { it.second }
            .stateIn(scope, SharingStarted.WhileSubscribed(5000L), emptyList())
    /**
     * The order is online, then custom, then clone voices. Voices are concatenated without
     * removing duplicates.
     */
    val allVoiceList: StateFlow<List<VoiceItem>> =
        combine(onlineVoiceListState, customVoiceListState, cloneVoiceItemListFlow) { online, custom, clones ->
            online + custom + clones
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val groupedMultiVoicesState = MutableStateFlow<List<VoiceItem>>(emptyList())
    val groupedVoices: StateFlow<List<VoiceItem>> = groupedMultiVoicesState.asStateFlow()
    /**
     * The locale is combined in only so the list is rebuilt when it changes. Its value is not
     * used.
     */
    val filteredVoicesList: Flow<List<VoiceItem>> = combine(
        systemVoiceListState,
        catalogVoiceListState,
        onlineFilterState,
        offlineFilterState,
        localeFlow,
    ) { system, catalog, online, offline, _ ->
        buildList {
            // The online filter adds catalog voices and the offline filter adds system voices.
            // With both selected, catalog voices come first. With neither selected, the list is
            // empty.
            if (online.isSelected) addAll(catalog)
            if (offline.isSelected) addAll(system)
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    private val activeProductState = MutableStateFlow<VoiceItem?>(null)
    val inUseVoice: StateFlow<VoiceItem?> = activeProductState.asStateFlow()
    private val selectedPlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    val selectedPlan: StateFlow<MultiRoleVoicePlanSummary?> = selectedPlanState.asStateFlow()
    // The chosen multi-role plan becomes the one read-aloud uses.
    private fun savePlanSummary(summary: MultiRoleVoicePlanSummary?) { selectedPlanState.value = summary }
    /**
     * distinctUntilChanged keeps onActiveSelectionChanged from firing again for an equal
     * selection. Eager sharing runs it even with no UI collecting.
     */
    val activeTtsSelection: StateFlow<TtsSelection> =
        combine(inUseVoice, selectedPlan) { voice, plan ->
            TtsSelection.from(voice, plan)
        }
            .distinctUntilChanged()
            .onEach { selection -> onActiveSelectionChanged(selection) }
            .stateIn(scope, SharingStarted.Eagerly, TtsSelection.None)
    /**
     * Emits only on a real change of the derived flag, not on every menu state update. It starts
     * false.
     */
    val isEmotionEnhancementEnabled: StateFlow<Boolean> =
        moreMenuEmotionEnhancementUiStateFlow
            .map { state -> isEmotionEnhancementActive(state) }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)
    private var availableSystemVoices: Set<Voice> = emptySet()
    private val selectedSystemVoiceState = MutableStateFlow<Voice?>(null)
    private val previewPlayingState = MutableStateFlow(false)
    val isPreviewPlaying: StateFlow<Boolean> = previewPlayingState.asStateFlow()
    private val previewProgressState = MutableStateFlow(0.0f)
    val previewProgress: StateFlow<Float> = previewProgressState.asStateFlow()
    private val previewVoiceIdState = MutableStateFlow<String?>(null)
    val previewVoiceId: StateFlow<String?> = previewVoiceIdState.asStateFlow()
    /**
     * Per-id caches hand back the same flow for repeated lookups of one voice or plan.
     */
    private val voicePlayStateCache: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    private val planPreviewIdState = MutableStateFlow<String?>(null)
    private val planPreviewPlayingState = MutableStateFlow(false)
    private val planPreviewProgressState = MutableStateFlow(0.0f)
    /**
     * The avatar animates for a voice preview, a plan preview that has an id and is playing, or
     * normal playback with a selection. Playback with TtsSelection.None does not animate it.
     */
    val avatarAnimationPlaying: StateFlow<Boolean> = combine(
        playbackState,
        previewPlayingState,
        planPreviewIdState,
        planPreviewPlayingState,
        activeTtsSelection,
    ) { state, previewPlaying, planPreviewId, planPreviewPlaying, selection ->
        previewPlaying ||
            (planPreviewId != null && planPreviewPlaying) ||
            (state is PlaybackState.Playing && selection !is TtsSelection.None)
    }.stateIn(scope, SharingStarted.Eagerly, false)
    private val planPlayStateCache: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    private val planProgressCache: MutableMap<String, StateFlow<Float>> = mutableMapOf()
    private val voiceProgressCache: MutableMap<String, StateFlow<Float>> = mutableMapOf()
    private val released = AtomicBoolean(false)
    @get:JvmName("eventsFlow")
    val events: Flow<Event> = eventChannel.receiveAsFlow()
    private val seekLocatorChannel = Channel<Locator>(Channel.BUFFERED)
    val seekLocatorEvents: Flow<Locator> = seekLocatorChannel.receiveAsFlow()
    private val defaultPreferences by lazy { AndroidTtsPreferences() }
    val isSessionActive: StateFlow<Boolean> =
        mediaService.session.mapStateIn(scope) { session -> session != null }
    /**
     * flatMapLatest drops the old session's locator stream when the session changes. A null
     * session is passed to navigatorLocatorFlow too.
     */
    val navigatorLocator: StateFlow<Locator?> = mediaService.session
        .flatMapLatest { session -> navigatorLocatorFlow(session) }
        .stateIn(scope, SharingStarted.Eagerly, null)
    private val ttsProgressLocator = MutableStateFlow<Locator?>(null)
    /**
     * This flow is cold and its onEach has side effects: clearing the jump, storing progress and
     * calling onUtteranceLocatorChanged. Each extra collector would run them again. Here it is
     * collected once, eagerly, through utteranceHighlight.
     */
    private val currentUtteranceLocator: Flow<Locator?> = mediaService.session
        .flatMapLatest { session -> utteranceLocatorFlow(session) }
        .onEach { locator ->
            // Drop the pending jump once playback has reached it.
            if (locator != null && isSameLocator(locator, pendingJumpLocator.value)) {
                pendingJumpLocator.value = null
            }
            // The loop's seek back has landed: the restart is no longer in flight.
            if (locator != null && isSameLocator(locator, pendingLoopSeekLocator.value)) {
                pendingLoopSeekLocator.value = null
                loopSeekHandled = true
                loopRestarting = false
            }
            if (locator != null) {
                ttsProgressLocator.value = locator
                onUtteranceLocatorChanged(locator)
            }
        }
    /**
     * A pending jump wins over the spoken utterance, so the highlight moves at once on a seek. The
     * utterance is ignored while Idle. The scan keeps the last non-null value, so once set the
     * highlight never returns to null: with pending = null and Idle, it stays on the previous
     * locator.
     */
    val utteranceHighlight: StateFlow<Locator?> =
        combine(currentUtteranceLocator, pendingJumpLocator, playbackStateSource) { utterance, pending, state ->
            pending ?: utterance.takeIf { state !is PlaybackState.Stopped }
        }
            .scan(null as Locator?) { previous, current -> current ?: previous }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, null)
    private val playbackPositionMs = MutableStateFlow(0L)

    // The navigator's reading position; null without a session.
    private fun navigatorLocatorFlow(session: MediaService.Session?): Flow<Locator?> =
        session?.navigator?.currentLocator ?: flowOf(null)

    // The locator of the utterance being spoken; null without a text-aware navigator.
    private fun utteranceLocatorFlow(session: MediaService.Session?): Flow<Locator?> =
        (session?.navigator as? TextAwareMediaNavigator<*, *, *>)?.location?.map { it.utteranceLocator } ?: flowOf(null)

    private fun playbackLocatorFlow(session: MediaService.Session?): Flow<Locator?> = utteranceLocatorFlow(session)

    private fun isSameLocator(first: Locator?, second: Locator?): Boolean =
        first != null && second != null && com.solviria.app.reader.tts.isSameLocator(first, second)

    // The spoken utterance is where read-aloud stands now.
    private fun onUtteranceLocatorChanged(locator: Locator) {
        currentLocatorState.value = locator
        lastLocatorUpdateTime = System.currentTimeMillis()
    }

    // The constructor flag under its other name: the source is an online/native reading source (as create passes it).
    private val isAudioBookMode: Boolean get() = isOnline
    private val filterFlow: StateFlow<FilterVoiceBtnUIState> = offlineFilterState.asStateFlow()
    private val filterVisibleState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val multiRoleEnabledFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val activeVoiceId: StateFlow<String?> = previewVoiceIdState.asStateFlow()
    private val activeAvatarIdState: MutableStateFlow<String?> = MutableStateFlow<String?>(null)
    private val locatorFlow2: StateFlow<Locator?> = ttsProgressLocator.asStateFlow()
    private val previewControllerLazy: Lazy<UrlPreviewPlaybackController> = lazy { createVoicePreviewPlayer(this) }
    private val preferencesViewModelLazy: Lazy<UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences>> = lazy { createPreferencesViewModel() }
    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase> = lazy { checkNotNull(createUploadPreparationUseCase()) }
    private val localVoiceButtonState: MutableStateFlow<FilterVoiceBtnUIState> = MutableStateFlow(FilterVoiceBtnUIState())
    private val otherVoiceButtonState: MutableStateFlow<FilterVoiceBtnUIState> = MutableStateFlow(FilterVoiceBtnUIState())
    private val withAudioPlayback: Boolean = true
    private val isPdf: Boolean = publication.conformsTo(Publication.Profile.PDF)
    private val offlinePreviewDisabled: Boolean = false
    private val stopAfterChapterEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val stopAfterChapterFlow: StateFlow<Boolean> get() = stopAfterChapterEnabled
    val voices: StateFlow<List<VoiceItem>> = allVoiceList
    private val bookTitle: String = publication.metadata.title.orEmpty()
    private val sessionMetadata: StateFlow<SessionMetadata> = MutableStateFlow(SessionMetadata(bookTitle))
    private val isServiceActive: StateFlow<Boolean> = mediaService.session.mapStateIn(scope) { it != null }
    fun isMultiRoleAvailable(): Boolean = selectedPlan.value != null

    // Emotion enhancement counts only where the feature is available and switched on.
    private fun isEmotionEnhancementActive(state: EmotionEnhancementState): Boolean =
        state is EmotionEnhancementState.Enabled && state.isEmotionEnhancementEnabled

    // The media session shows what read-aloud speaks with.
    private fun onActiveSelectionChanged(selection: TtsSelection) {
        mediaService.updateSelection(selection.toMultiRoleSelection())
    }

    init {
        // The lock serializes support toggles with other selection changes. Losing support clears
        // the loaded flag, so offline voices load again when support returns.
        offlineTtsSupported.onEach { supported ->
            selectionMutex.withLock {
                if (!supported) {
                    offlineVoiceLoadJob = null
                    offlineVoicesLoaded = false
                } else {
                    loadOfflineVoices()
                }
            }
        }.launchIn(scope)

        combine(offlineVoicesAvailableState, offlineModelReadyState) { voicesAvailable, modelReady ->
            voicesAvailable && modelReady
        }
            .distinctUntilChanged()
            .onEach { visible ->
                val value = offlineFilterState.value
                // Returns early when visibility already matches, so the state is not rewritten and
                // nothing is logged.
                if (value.isVisible == visible) return@onEach
                // A hidden offline filter is never left selected: isSelected && visible is false
                // whenever visible is false.
                offlineFilterState.value = value.copy(isVisible = visible, isSelected = value.isSelected && visible)
                // Hiding a selected offline filter hands the selection back to the online filter.
                if (!visible && value.isSelected) {
                    onlineFilterState.value = onlineFilterState.value.copy(isSelected = true)
                }
                ReaderLogger.info(
                    "TtsViewModel",
                    "Offline voice filter visibility changed: visible=" + visible + ", systemVoices=" + systemVoiceListState.value +
                        ", catalogVoices=" + catalogVoiceListState.value
                )
            }.launchIn(scope)

        // These run during construction, before the properties declared below are set. Anything
        // they touch synchronously must be declared above this block.
        observeVoiceLists()
        observeMultiRolePlans()
        observePlaybackState()
    }

    init {
        scope.launch {
            // Loaded asynchronously, so utterance locators may arrive and set this before, or
            // after, the saved progress.
            ttsProgressLocator.value = initTtsProgressLocatorSource?.toLocator(publication)
        }
    }

    fun play() {
        // The error state has to be captured before setPauseUiState below overwrites the export
        // phase.
        val transitionFromError = exportServiceUiStateManager.exportUiStateFlow.value.phase == ShortStoryExportPhase.Error

        exportServiceUiStateManager.setPauseUiState()

        // 播放时清空之前的 Loading 提示
        uiEventFlow.value = null

        scope.launch {
            if (transitionFromError) {
                // Coming out of the Error phase, playback waits until the previous transition is
                // idle before it starts again.
                waitForPlaybackTransitionIdle()
            }
            // A fixed 350 ms pause comes before navigator.play(), and the media session is
            // activated only after play() has been called.
            delay(350L)
            navigator?.play()
            activateMediaSession("play")
        }

    }

    // The Android TTS navigator of the open session, if any.
    private val navigator get() = activeNavigator
    private val isPlay get() = mediaService.isPlaying
    // The loading hint shown until playback starts.
    private val uiEventFlow get() = tempUiState

    /** Waits for the playback start or restart under way to finish. */
    private suspend fun waitForPlaybackTransitionIdle() { playbackJob?.join() }

    /** Loads the offline voices once (cached catalog, then a refresh) while offline TTS is supported. */
    private fun loadOfflineVoices() {
        if (offlineVoicesLoaded || offlineVoiceLoadJob?.isActive == true) return
        offlineVoiceLoadJob = scope.launch {
            readOfflineCatalogCacheIfNeeded()
            refreshOfflineCatalog()
            offlineVoicesLoaded = true
        }
    }

    /** The voice item of [savedVoiceId] in [availableVoices], if it can be restored. */
    internal suspend fun loadOfflineVoice(availableVoices: List<VoiceItem>, savedVoiceId: String, source: String): VoiceItem.BaseVoiceItem? =
        findVoiceByIdWithLegacyLocalFallback(availableVoices, savedVoiceId, source)

    // The id the voice list knows a system voice by (LocalVoiceItem.voiceId: its name).
    internal fun voiceIdOf(voice: Voice, voices: Set<Voice>): String = voices.firstOrNull { it == voice }?.name ?: voice.name

    private val _localDefaultVoiceFlow = MutableStateFlow<Voice?>(null)
    internal var isTtsActive = false

    private fun setTtsActive(active: Boolean) { isTtsActive = active }

    // A single-voice or multi-role preview is playing over the main playback.
    private fun hasActiveOverrides(): Boolean = previewVoiceIdState.value != null || previewing

    /** Resumes where an interrupted preview left off, else from the saved or [request]'s fallback position. */
    private suspend fun startResumePlayback(previewResumeLocator: Locator?, request: PlaybackStart.ResumeOrStart) {
        val (startLocator, source) = previewResumeLocator?.let { it to "previewResumeLocator" }
            ?: resolvePlayLocator(request.fallbackLocator)
        ReaderLogger.debug(TAG, "PLAY_REBUILD type=ResumeOrStart session=false source=$source locator=${startLocator.toJSON()}")
        applyLocator(startLocator, autoPlay = true)
    }

    /**
     * Waits until playback reaches another chapter than [startLocator]'s, then pauses there and
     * keeps where the next chapter begins. A newer change ([generation]) or turning the option off ends the wait.
     */
    private suspend fun awaitStopAfterChapter(generation: Long, startLocator: Locator) {
        val chapter = ChunkNavigationUtils.chapterTargetOf(startLocator)
        val next = playbackLocator.filterNotNull().first {
            generation != this.generation || !stopAfterChapterEnabled.value || ChunkNavigationUtils.chapterTargetOf(it) != chapter
        }
        if (generation != this.generation || !stopAfterChapterEnabled.value) return
        pause()
        stopAfterChapterEnabled.value = false
        completeStopAfterChapter(next)
    }

    private suspend fun observeMultiRoleSelection(bookId: String) = MultiRoleSelectionObserver(bookId, this).observe()

    // Voice selection follows the voice list (VoiceListCollector).
    private fun observeVoiceLists() { scope.launch { getAllVoices().collect(VoiceListCollector(this@TtsViewModel)) } }

    // The multi-role plans of the book (not for PDFs).
    private fun observeMultiRolePlans() { bookId?.takeUnless { isPdf }?.let { startObservingMultiRoleSelection(it) } }

    // Playback state changes record the recent voice (PlaybackEventCollector).
    private fun observePlaybackState() { scope.launch { playbackState.collect(PlaybackEventCollector(this@TtsViewModel)) } }

    // Playback of start [generation] began: shown as playing unless a newer start replaced it.
    private fun updatePlayStateOnStart(generation: Long) {
        if (generation != startGeneration) return
        isPlayPending = false
        voicePlanState.value = PlaybackState.Playing
    }

    // Read by MultiRolePlanCollector: the selected plan of the loaded plans, and the plan sync still pending.
    internal fun summarizePlans(plans: MultiRoleVoicePlans): MultiRoleVoicePlanSummary? = selectedPlanSummary(plans)
    internal fun syncStateOf(): MutableStateFlow<MultiRolePlanAction?> = previewState
    internal fun applySyncState(pendingSync: MultiRolePlanAction?, summary: MultiRoleVoicePlanSummary?): Boolean = isPendingSyncUnresolved(pendingSync, summary)
    internal fun isPendingSyncMatching(pendingSync: MultiRolePlanAction, summary: MultiRoleVoicePlanSummary?): Boolean = isPendingSyncObserved(pendingSync, summary)
    internal fun planSummaryStateOf(): MutableStateFlow<MultiRoleVoicePlanSummary?> = multiRolePlanState

    // Read by VoiceListCollector.
    internal fun mapLocales(list: List<VoiceItem>): List<Locale> = extractLocales(list)
    internal fun resolveLocaleForVoices(locales: List<Locale>): Locale = resolveDefaultLocale(locales)
    internal fun getLocale(): Locale? = currentLanguageLocale()
    internal fun getLocaleTag(): String? = bookFilePath
    internal fun getSelectedVoice(): Voice? = currentVoice()
    internal fun getVoiceSet(): Set<Voice>? = availableVoiceSet()

    /** Marks the media session active once playback was asked for. */
    private fun activateMediaSession(reason: String) {
        ReaderLogger.debug(TAG, "activateMediaSession: $reason")
        mediaService.setServiceActive(true)
    }

    fun activate() {

    }

    fun release() {

    }

    /**
     * Splits the remaining time until lastUpdateTime into hours, minutes and seconds. For example,
     * 3,725,000 ms gives [1, 2, 5]. It returns [0, 0, 0] when no timer deadline was ever set.
     * After the deadline passes, the parts come out negative.
     */
    fun timeRemaining(): ArrayList<Int> {
        val time = lastUpdateTime
        if(time == 0L) return arrayListOf(0, 0, 0)
        val remaining = time - System.currentTimeMillis()
        val totalSeconds = remaining / 1000

        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60

        val time2 = ArrayList<Int>(3)
        time2.add(hours.toInt())
        time2.add(minutes.toInt())
        time2.add(seconds.toInt())
        return time2
    }

    fun updateTimer(mode: SleepMode) {


        val durationMillis = when (mode) {
            is SleepMode.Off -> 0L
            is SleepMode.Minutes -> mode.minutes * 60_000L
            is SleepMode.Chapter -> 1800_000L // 30mins
            is SleepMode.End -> 0L
        }

        sleepTimerMode.value = mode

        when (mode) {
            is SleepMode.Off -> { timerJob?.cancel() }
            is SleepMode.Minutes -> {
                timerJob?.cancel()
                val targetTime = System.currentTimeMillis() + durationMillis
                // The stored deadline is one minute past the real target. timeRemaining and
                // playtime therefore count down to targetTime + 60 s. With a 10-minute timer that
                // shows about 11:00 at the start.
                lastUpdateTime = targetTime + 60_000L

                timerJob = this@TtsViewModel.scope.launch {
                    // The mode changes to End right away, which switches playtime to its
                    // single-value End branch.
                    sleepTimerMode.value = SleepMode.End(targetTime)
                    var gottem = false
                    var isEnd = true
                    // The loop body runs only when the target time has already passed at the
                    // moment of the check, so the coroutine first waits until targetTime.
                    delay(targetTime - System.currentTimeMillis())
                    while (targetTime - System.currentTimeMillis() <= 0) {
                        if(autoPlayState.value) gottem = true

                        autoPlayState.value = false
                        play()
                        // gottem survives only if auto-play was on and playback is running after
                        // play(). isPlay.first() suspends until that flow emits a value.
                        if(!isPlay.first()) gottem = false
                        isEnd = gottem
                        if(gottem)  break

                        // Retries once a minute until an attempt sets gottem, which breaks out of
                        // the loop.
                        delay(60_000L)
                    }
                    if(isEnd){
                        // The mode and job are cleared on the main dispatcher so observers of
                        // sleepTimerMode see the reset there. This happens only when the last
                        // attempt left isEnd true.
                        withContext(Dispatchers.Main){
                            sleepTimerMode.value = SleepMode.Off
                            timerJob = null
                        }
                    }


                }
            }
            is SleepMode.Chapter  -> {
                timerJob?.cancel()
                timerJob =
                    scope.launch {
                        // Waits for the init progress session and finishes it, if there is one,
                        // before turning the timer off.
                        setStopAfterCurrentChapter(true)
                        stopAfterChapterEnabled.first { !it }
                        sleepTimerMode.value = SleepMode.Off
                        timerJob = null
                    }
            }
            is SleepMode.End -> { timerJob?.cancel() }
        }
    }

    override fun setIdleUiState() = exportServiceUiStateManager.setIdleUiState()

    override fun setIntentHandlingState(title: String?) = exportServiceUiStateManager.setIntentHandlingState(title)

    override fun setPreparingUiState(message: String?) = exportServiceUiStateManager.setPreparingUiState(message)

    override fun setTtsGenerationUiState(currentChapterIndex: Int, totalChapterCount: Int) = exportServiceUiStateManager.setTtsGenerationUiState(currentChapterIndex, totalChapterCount)

    override fun markButtonUiStateChanged() = exportServiceUiStateManager.markButtonUiStateChanged()

    override fun setPauseUiState() = exportServiceUiStateManager.setPauseUiState()

    private fun stopLoopPlayback(){

    }

    // Only base voice items are written to the preferences; other kinds, or an editor that is not
    // a LocalTtsPreferencesEditor, leave the preferences unchanged.
    private fun commitSelectedVoice() {
        val selected = selectedVoiceFlow.value as? VoiceItem.BaseVoiceItem ?: return
        val voiceId = selected.voiceId
        val preferences = preferencesViewModel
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
        stopAllPreviewPlayback(true, nextSingleVoicePreviewId)
        pendingJob?.cancel()
        pendingJob = null
        chunkControllerValue.close()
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

    // Turns stop-after-chapter off with its chapter target; the resume point only when asked.
    private fun clearChapterStop(clearPendingResume: Boolean) {
        stopAfterChapterEnabled.value = false
        resetPendingResume(clearPendingResume)
    }

    // Drops the loop bounds and anchor; with notifyChange looping is switched off too.
    private fun clearLoopPlayback(notifyChange: Boolean) {
        loopAnchorJob?.cancel()
        loopPlaybackAnchor = null
        loopPlaybackBounds = null
        chunkControllerValue.applyLoopBounds(null)
        if (notifyChange) loopModeState.value = TtsLoopPlaybackMode.OFF
    }

    private fun currentLanguageLocale(): Locale? = localeState.value ?: localeFlow.value

    private fun isPlaybackPending(): Boolean = isPlayPending || autoPlayPending

    /**
     * Stops the read-aloud session. The saved position is dropped unless [keepLocator]; an ended
     * book keeps its completed state. [keepSession] keeps the loop bounds of the session.
     */
    fun stopPlayback(keepLocator: Boolean = true, keepSession: Boolean = false, isEnded: Boolean = false) =
        stopTts(!keepLocator, isEnded, clearChapterStopState = !keepSession, clearLoopState = !keepSession, nextSingleVoicePreviewId = null)

    /** Stops read-aloud; by default the chapter stop and loop bounds are cleared too. */
    fun stop(
        clearSavedTtsProgress: Boolean = false,
        keepCompletedState: Boolean = false,
        clearChapterStopState: Boolean = true,
        clearLoopState: Boolean = true,
        nextSingleVoicePreviewId: String? = null,
    ) = stopTts(clearSavedTtsProgress, keepCompletedState, clearChapterStopState, clearLoopState, nextSingleVoicePreviewId)

    // Records where the next chapter begins and drops the chunk target, but does not start
    // playback; busy is cleared so the UI leaves its loading state.
    internal fun completeStopAfterChapter(nextChapterLocator: Locator) {
        this.nextChapterLocator = nextChapterLocator
        chunkPlaybackState = null
        busyState.value = false
        ReaderLogger.debug(TAG, "stop after chapter completed, next=" + nextChapterLocator.toJSON());
    }

    private suspend fun playMultiRolePlanPreview(plan: MultiRoleVoicePlanSummary?) {
        if (plan == null) {
            ReaderLogger.warn(TAG, "playMultiRolePlanPreview skipped: selected plan is null");
            clearMultiRolePreviewState()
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
            clearMultiRolePreviewState()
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
        val modelNumber = plan.resolveSsmlFallbackModelNumber()
            ?: validScripts.firstOrNull()?.voiceEngine
            ?: ""
        if (modelNumber.isBlank()) {
            ReaderLogger.warn(TAG, "playMultiRolePlanPreview skipped: modelNumber is blank");
            clearMultiRolePreviewState()
            return
        }
        setMultiRolePreviewLoading(plan.planId)
        ssmlPreviewController.setListener(buildMultiRolePreviewListener(autoPlay, previewFinished, plan.planId))
        // A started preview finishes through the listener, which handles resuming; only a preview
        // that failed to start falls through to the inline completion path below.
        if (ssmlPreviewController.play(PreviewRequest.Ssml(validScripts, language, modelNumber))) {
            return
        }
        ReaderLogger.warn(TAG, "playMultiRolePlanPreview preview not started, fallback to completion flow");
        clearMultiRolePreviewState()
        // The finally block always clears the pending flag and completes previewFinished, even if
        // restartTtsSession throws, so anything awaiting the deferred is released.
        try {
            if (autoPlay) {
                val resumed = restartSession(true, false)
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
        completeMultiRolePreview(autoPlay, previewFinished, {}, afterResume = {
            voicePlanState.value =
                if (currentTextAwareNavigator != null) PlaybackState.Paused else PlaybackState.Stopped
        })
    }

    // Items that are not BaseVoiceItem, or that have a null locale, are skipped. Duplicates are
    // kept, so three voices sharing a locale give three entries.
    // The device's language when a voice speaks it, else the first language, else the device's.
    private fun List<Locale>.chooseLocale(): Locale =
        firstOrNull { it.language == Locale.getDefault().language } ?: firstOrNull() ?: Locale.getDefault()

    private fun extractLocales(_voiceItems: List<VoiceItem>): List<Locale> =
        _voiceItems.mapNotNull { (it as? VoiceItem.BaseVoiceItem)?.locale }

    private fun syncMultiRoleSelectionAsync(
        currentBookId: String,
        planType: MultiRolePlanType,
        planId: String,
        failureLog: String,
    ) {
        scope.launch {
            // Runs detached in the view model scope; failure is only logged, so the caller's
            // selection is not rolled back.
            val result = multiRoleVoicePanelUseCase.selectPlan(currentBookId, planType, planId)
            if (result !is Result.Success<*>) {
                ReaderLogger.warn("TtsViewModel", "$failureLog bookId=$currentBookId, result=$result")
            }
        }
    }

    private fun PlaybackStart.getTargetLocator(): Locator? =
        (this as? PlaybackStart.PlayFromLocator)?.targetLocator

    private fun PlaybackStart.getFallbackLocator(): Locator? =
        (this as? PlaybackStart.ResumeOrStart)?.fallbackLocator

    // A new clone list re-filters the voices shown for the chosen language.
    private fun onCloneVoicesChanged(cloneVoices: List<VoiceItem.CloneVoiceItem>) {
        ReaderLogger.debug(TAG, "clone voices changed: size=${cloneVoices.size}")
        filterVoicesByLocale(localeState.value)
    }

    private fun filterVoicesByLocale(localeState: Locale?) {
        val filteredVoices = _voiceItems.value
        val finalVoices = ArrayList<VoiceItem>()

        if (localeState != null) {
            finalVoices.addAll(
                filteredVoices.filter {
                    // Only base voice items survive a locale filter, and the match is by language
                    // alone, so a region variant such as en-GB still matches an en-US selection.
                    it is VoiceItem.BaseVoiceItem &&
                        it.locale.language == localeState.language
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
        chunkControllerValue.applyLoopBounds(null)
        loopAnchorReached = false
        // Each update takes a fresh generation, so a coroutine started by an earlier call sees a
        // mismatch and exits without acting even if cancellation has not yet taken effect.
        val generation = ++loopAnchorGeneration
        return scope.launch {
            if (generation != loopAnchorGeneration) return@launch
            ReaderLogger.debug("TtsViewModel", "Loop playback anchor update: mode=$mode, reason=$reason")
            updateLoopPlaybackAnchor(generation, mode, reason, locator)
        }.also { loopAnchorJob = it }
    }

    private fun updateFilteredVoices(localeState: Locale?) {
        val filtered = filterRemoteVoices(localeState, filterTypeState.value)
        catalogVoiceListState.value = filtered
    }

    private suspend fun readOfflineCatalogCacheIfNeeded(): OfflineTtsRepository? {
        // Without a repository the cache flag stays false, so a later call can still perform the
        // first read.
        val repository = Reader.offlineTtsRepository ?: return null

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
        offlineDownloadState.value = model
        // Voices in languages outside the supported offline set are dropped; a null model or null
        // voice list yields an empty list, which also clears the offline-voices flag.
        offlineVoicesState.value = model?.voices
            ?.filter { OfflineLanguages.supportedLanguages.contains(it.lang) }
            ?.map {
                VoiceItem.OfflineVoiceItem(it)
            } ?: emptyList()
        _hasOfflineVoices.value = offlineVoicesState.value.isNotEmpty()
        ReaderLogger.debug("TtsViewModel", "Offline voice identities loaded: count=${offlineVoicesState.value.size}")
    }

    /**
     * Without a locale, matching voices are grouped under their language labels and labels without voices are dropped.
     */
    private fun filterRemoteVoices(localeState: Locale?, selection: VoiceFilterSelection): List<VoiceItem> {
        val _voiceItems = _remoteVoiceItems.value
        // Labels are excluded here; a voice must match both the locale (when given) and the
        // current filter selection.
        val matched = _voiceItems.filterIsInstance<VoiceItem.RemoteVoiceItem>()
            .filter { item ->
                (localeState == null || LocaleMatcher.matchesLocale(localeState, item.locale)) &&
                    matchesFilter(item, selection)
            }
        // With a locale selected the result is a flat voice list with no language labels.
        if (localeState != null) {
            return matched
        }
        val grouped = ArrayList<VoiceItem>()
        for (label in _voiceItems.filterIsInstance<VoiceItem.LangLabelItem>()) {
            val voices = matched.filter { it.locale.language == label.locale.language }
            // A label is emitted only when at least one matched voice shares its language; empty
            // language groups disappear entirely.
            grouped.addAll(if (voices.isEmpty()) emptyList() else listOf(label) + voices)
        }
        return grouped
    }

    private fun updateRemoteVoices(remoteVoices: List<RemoteVoice>) {
        // The default locale is applied first so the ordering below sees the locale it may have
        // just set.
        applyDefaultLocale(remoteVoices.map { it.locale })
        val _voiceItems = ArrayList<VoiceItem>()
        // A linked map keeps voices within each language in the order the server sent them.
        val voicesByLanguage = LinkedHashMap<String, MutableList<RemoteVoice>>()
        for (voice in remoteVoices) {
            voicesByLanguage.getOrPut(voice.onlyLang) { ArrayList() }.add(voice)
        }
        // Falls back to English when no locale is selected, so English-matching groups sort first.
        val language = localeState.value?.language ?: Locale.ENGLISH.language
        val languagePriority = otherLanguagePriorities(language)
        // Groups sort by match score against the current language, then by the priority list of
        // other languages, then by key, so the order is stable when the first two tie.
        val sortedEntries = voicesByLanguage.entries.sortedWith(
            compareBy<Map.Entry<String, List<RemoteVoice>>>(
                { languagePriority(language, it) },
                { localePriority(languagePriority, it) },
                { entrySortKey(it) },
            ),
        )
        for ((key, voices) in sortedEntries) {
            // Each group is preceded by its label item, which the unlocalised filter relies on to
            // regroup voices.
            _voiceItems.add(VoiceItem.LangLabelItem(Locale(key)))
            for (voice in voices) {
                _voiceItems.add(VoiceItem.RemoteVoiceItem(voice))
            }
        }
        _remoteVoiceItems.value = _voiceItems
        // Recomputes the visible catalog right away so it reflects the new remote list without
        // waiting for a locale or filter change.
        updateFilteredVoices(localeState.value)
    }

    /**
     * Only remote and clone voices are reported; other voice types return without saving anything.
     */
    internal suspend fun reportRecentVoice(voiceItem: VoiceItem.BaseVoiceItem, addedAt: Long) {
        val voiceType = when (voiceItem) {
            is VoiceItem.RemoteVoiceItem -> VoicePreferenceType.PUBLIC
            is VoiceItem.CloneVoiceItem -> VoicePreferenceType.CLONE
            else -> return
        }
        val businessVoiceId = voiceItem.businessVoiceId
        if (businessVoiceId.isNullOrBlank()) {
            ReaderLogger.warn(TAG, "report recent voice skipped: business voice id is blank")
            return
        }
        val dependencies = Reader.getMediaController()
        val readingIntervalRepository = dependencies?.readingIntervalRepository
        // Without dependencies or a member login the voice is queued locally instead of sent.
        if (dependencies == null || readingIntervalRepository == null || !readingIntervalRepository.isMemberLogin()) {
            ReaderPreference.addPendingRecentVoice(
                PendingRecentVoice(
                    voiceId = businessVoiceId,
                    voiceType = voiceType,
                    addedAt = addedAt
                )
            )
            return
        }

        val result = ReaderRepository.reportRecentVoice(
            VoicePreferenceRequest(
                voices = listOf(
                    VoicePreferenceItem(
                        voiceId = businessVoiceId,
                        voiceType = voiceType,
                        addedAt = addedAt
                    )
                )
            )
        )
        if (result !is Result.Success<*>) {
            ReaderLogger.warn(TAG, "report recent voice failed: $result")
            return
        }
        // Marked as reported only after a successful response, so failed reports are not marked.
        ReaderPreference.markRecentVoiceReported(businessVoiceId, voiceType)
    }

    /**
     * Lookup order is exact voiceId, then a local voice whose name equals voiceId, then a local
     * voice whose name prefixes voiceId before "|"; the first match wins.
     */
    private suspend fun findVoiceByIdWithLegacyLocalFallback(
        _voiceItems: List<VoiceItem>,
        voiceId: String,
        source: String
    ): VoiceItem.BaseVoiceItem? {
        // 先尝试精确 voiceId 匹配
        _voiceItems.filterIsInstance<VoiceItem.BaseVoiceItem>()
            .firstOrNull { it.voiceId == voiceId }
            ?.let { item ->
                if (item !is VoiceItem.OfflineVoiceItem) return item
                // A saved offline voice is only restored when its model is ready for the current
                // download state; otherwise null is returned without trying the legacy fallbacks
                // below.
                val ready = OfflineTtsDownloadCoordinator.getOrCreate(BaseApp.getInstance())
                    .isVoiceReadyForRestoration(offlineDownloadState.value, item.offlineVoice.voiceId)
                if (!ready) {
                    ReaderLogger.warn(
                        TAG,
                        "Skip unavailable saved offline voice: source=$source, voiceId=$voiceId"
                    )
                    return null
                }
                return item
            }

        // 回退：旧数据保存的是 localVoice.name
        _voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
            .firstOrNull { it.localVoice.name == voiceId }
            ?.let { item ->
                ReaderLogger.warn(
                    TAG,
                    "currentSelectedVoiceChange $source restored legacy local voice name=$voiceId"
                )
                return item
            }

        // 再回退：voiceId 以 "本地声音 name|" 开头时降级到该本地声音
        _voiceItems.filterIsInstance<VoiceItem.LocalVoiceItem>()
            .firstOrNull { item ->
                voiceId.startsWith("${item.localVoice.name}|")
            }
            ?.let { item ->
                ReaderLogger.warn(
                    TAG,
                    "currentSelectedVoiceChange $source downgraded unavailable local voice id=$voiceId to name=${item.localVoice.name}"
                )
                return item
            }

        return null
    }

    /**
     * Any task id, running flag or progress above zero on either slot counts as in progress, so a
     * finished task must reset all three to read as idle.
     */
    private fun hasTaskInProgress(): Boolean {
        return activeTaskId.value != null || taskRunning.value || taskProgress.value > 0f ||
            secondaryTaskId.value != null || secondaryTaskRunning.value || secondaryTaskProgress.value > 0f
    }

    /**
     * Returns true when loop mode owns this completion, false when normal end-of-playback handling
     * should run; false also when no loop playback is active or the mode is OFF.
     */
    private fun handleLoopPlaybackCompletion(reason: String): Boolean {
        // While a continuation or restart is in flight, the completion is reported as handled so
        // it is neither restarted nor passed on.
        if (autoPlayPending || loopRestarting) {
            return true
        }
        if (activePlayback == null) {
            return false
        }
        if (loopModeState.value == TtsLoopPlaybackMode.OFF) {
            return false
        }

        // Uses the navigator's current location first, then the chapter locator; with neither, the
        // loop restarts from its bounds instead of continuing.
        val currentLocator = currentTextAwareNavigator
            ?.location
            ?.value
            ?.utteranceLocator ?: chapterLocatorFlow.value
            ?: return restartLoopPlayback(reason)

        // Set before launching so a completion callback arriving while the continuation is being
        // resolved returns true at the first check instead of starting a second continuation.
        autoPlayPending = true
        scope.launch {
            // A resolver failure is logged and becomes a null next locator, so the launched
            // coroutine ends playback instead of crashing.
            val nextLocator = runCatching {
                loopPlaybackBoundsResolver.resolve(
                    mode = TtsLoopPlaybackMode.SENTENCE,
                    anchor = currentLocator
                )?.endExclusiveLocator
            }.onFailure { error ->
                ReaderLogger.error(TAG, "resolve incomplete loop continuation failed", error)
            }.getOrNull()

            // 当前循环范围仍需继续时，跳到下一句；否则结束本次续播
            val bounds = activePlayback
            if (bounds != null && isFollowingLocatorOutOfBounds(bounds, nextLocator)) {
                ReaderLogger.debug(
                    TAG,
                    "continue incomplete loop playback reason=$reason, lastPlayed=${currentLocator.toJSON()}, next=${nextLocator?.toJSON()}"
                )
                // Reaching this branch means isFollowingLocatorOutOfBounds accepted nextLocator,
                // so it is treated as non-null here; a null would throw IllegalStateException.
                val locator = checkNotNull(nextLocator)
                // Skipping an already applied locator avoids re-seeking to the position the
                // navigator is on.
                if (!isLocatorApplied(locator)) {
                    applyLocator(locator, true)
                }
            } else {
                // Cleared only on the ending branch; on the continuing branch the flag stays set
                // after applyLocator.
                autoPlayPending = false
                restartLoopPlayback(reason)
            }
        }
        return true
    }

    // True when the session already speaks at [locator].
    private fun isLocatorApplied(locator: Locator): Boolean =
        isSameLocator(currentTextAwareNavigator?.location?.value?.utteranceLocator, locator)

    // Seeks the open session to [locator]; without one, playback starts there.
    private fun applyLocator(locator: Locator, autoPlay: Boolean) {
        if (!seekInCurrentSession(locator)) launchPlayback(locator, autoPlay)
    }

    /**
     * A preview whose generation no longer equals singleVoicePreviewGeneration has been superseded
     * by a newer one, so its end must not resume playback or end the session.
     */
    private fun finishSingleVoicePreview(generation: Long) {
        if (generation != singleVoicePreviewGeneration) return

        val shouldResume = isAutoPlayPending
        // The locator saved before the preview is preferred; otherwise the current utterance or
        // the saved TTS progress is used, and resume is skipped when neither exists.
        val locator = lastLocator ?: resolvePlaybackLocator()?.first

        // The session is marked inactive before any resume, and the resume runs in a new job that
        // replaces playbackJob.
        mediaService.setServiceActive(false)
        ReaderLogger.info("TtsViewModel", "Single voice preview ended: resume=$shouldResume, locator=${locator != null}")

        if (shouldResume && locator != null) {
            playbackJob = scope.launch {
                startPlaybackAt(locator, autoPlay = true)
            }
        } else if (shouldResume) {
            ReaderLogger.warn("TtsViewModel", "Single voice preview cannot resume: no TTS locator")
        }
    }

    private fun initAndroidTtsVoiceList(set: Set<Voice>) {
        ReaderLogger.debug("TtsViewModel", "system TTS voices count=${set.size}")
        // Duplicate voice names are only logged; every voice is still listed.
        val androidTtsVoiceDuplicateGroups = set
            .groupBy { it.name }
            .filterValues { voices -> voices.size > 1 }
        if (androidTtsVoiceDuplicateGroups.isNotEmpty()) {
            ReaderLogger.warn(
                "TtsViewModel",
                "initAndroidTtsVoiceList duplicated system voice names: ${
                    androidTtsVoiceDuplicateGroups.mapValues { (_, voices) ->
                        voices.map { it.locale.toLanguageTag() }
                    }
                }"
            )
        }
        val newVoiceItems = mutableListOf<VoiceItem>()
        val androidTtsVoices = set
            .groupBy { it.locale.language }
        // The current book locale wins; with no book locale, one is chosen from the languages of
        // the installed voices.
        val fallbackTtsLocaleLanguage =
            localeFlow.value?.language ?: androidTtsVoices.keys.map { Locale(it) }.chooseLocale().language
        val fallbackTtsLanguagePriorityByLanguage = otherLanguagePriorities(fallbackTtsLocaleLanguage)
        // Groups are ordered by whether they match the fallback language (0 before 1), then by the
        // table from languagePriorityExcept (missing languages last), then alphabetically by
        // language code.
        androidTtsVoices
            .entries
            .sortedWith(
                compareBy<Map.Entry<String, List<Voice>>>(
                    { languagePriority(fallbackTtsLocaleLanguage, it) },
                    { localePriority(fallbackTtsLanguagePriorityByLanguage, it) },
                    { languageSortKey(it) },
                )
            )
            .forEach { entry ->
                val language = entry.key
                val voices = entry.value
                // Each language group starts with a label item and is followed by its voices, so
                // the flat list reads as sections.
                newVoiceItems.add(
                    VoiceItem.LangLabelItem(
                        locale = Locale(language),
                    )
                )
                voices.forEach { androidTtsVoice ->
                    newVoiceItems.add(
                        VoiceItem.LocalVoiceItem(
                            androidTtsVoice,
                        )
                    )
                }
            }
        // The filter is shown only when the system reports at least one voice.
        filterVisibleState.value = set.isNotEmpty()
        // The local voice tab is always shown, and it is selected unless the other voice tab is
        // already selected.
        localVoiceButtonState.value =
            localVoiceButtonState.value.copy(isVisible = true, isSelected = !otherVoiceButtonState.value.isSelected)
        systemVoiceListState.value = newVoiceItems
        _voiceItems.value = newVoiceItems
    }

    private fun filterPreferredVoices(allVoice: List<VoiceItem>): List<VoiceItem> {
        val fallbackPreferredLocale = extractLocales(allVoice).chooseLocale()
        // 优先：筛选 locale 与首选 locale 匹配的 item
        val priorityVoices = allVoice
            .filter {
                when (it) {
                    is VoiceItem.BaseVoiceItem ->
                        LocaleMatcher.matchesLocale(it.locale, fallbackPreferredLocale)

                    else -> false
                }
            }
        // At most 6 items are returned. Example: 4 items matching the chosen locale are topped up
        // with at most 2 en-US items.
        val priorityVoiceItems = priorityVoices.take(6)
        // Six matching items fill the list, so no en-US items are added.
        if (priorityVoiceItems.size >= 6) return priorityVoiceItems

        // 补充：筛选 locale 为美国英语的 item
        val usEnglishVoices = allVoice.filter {
            when (it) {
                is VoiceItem.BaseVoiceItem ->
                    it.locale.language.equals("en", ignoreCase = true) && it.locale.country.equals("US", ignoreCase = true)

                else -> false
            }
        }.take(6 - priorityVoiceItems.size)
        return priorityVoiceItems + usEnglishVoices
    }

    private fun resolvePlaybackLocator(): Pair<Locator, String>? {
        val navigator = currentTextAwareNavigator
        val currentUtteranceLocator =
            navigator?.location?.value?.utteranceLocator
        val savedLastTtsProgressLocator =
            currentLocatorState.value
        // The navigator's current utterance takes precedence over the saved TTS progress; the
        // string in the pair records which source was used.
        val resolvedLocatorWithSource = currentUtteranceLocator
            ?.let { locator -> locator to "currentUtterance" }
            ?: savedLastTtsProgressLocator?.let { locator -> locator to "savedLastTtsProgressLocator" }
        val source =
            resolvedLocatorWithSource?.second
        val currentUtterance =
            currentUtteranceLocator?.toJSON()
        val suspendProgress =
            savedLastTtsProgressLocator?.toJSON()
        val resolved =
            resolvedLocatorWithSource?.first
                ?.toJSON()
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_RESOLVE current_tts_utterance source=$source, currentUtterance=$currentUtterance, saved=$suspendProgress, resolved=$resolved"
        )
        return resolvedLocatorWithSource
    }

    /**
     * 按播放模式选择 TTS 引擎并创建原生 TTS navigator。
     *
     * 离线引擎不可用时返回 null；创建失败时发送错误事件并返回 null。
     */
    private suspend fun generateNativeTtsNavigator(
        initLocator: Locator,
        ttsPlaybackMode: TtsPlaybackMode,
    ): TtsNavigator<*, AndroidTtsPreferences, *, *>? {
        ReaderLogger.debug("TtsViewModel", "generateNativeTtsNavigator initLocator:${initLocator}")

        // Title and cover are read separately from the same reader state, and either may be null
        // if dependencies or state are missing.
        val bookTitle = Reader.getMediaController()?.bookRepository?.observeReaderState()?.value?.title
        val bookCover = Reader.getMediaController()?.bookRepository?.observeReaderState()?.value?.bookCover
        // The cover string is treated as a local file path.
        val bookCoverUri = bookCover?.let { Uri.fromFile(File(it)) }

        // OFFLINE yields null when no offline factory exists, and a null engine aborts with null
        // and no error event.
        val ttsNavigatorFactory = when(ttsPlaybackMode){
            TtsPlaybackMode.OFFLINE -> offlineNavigatorFactory?.ttsEngineProvider
            // Both remote modes share one factory.
            TtsPlaybackMode.REMOTE_LEGACY, TtsPlaybackMode.REMOTE_CHUNK -> remoteNavigatorFactory?.ttsEngineProvider
            TtsPlaybackMode.SYSTEM -> navigatorFactory.ttsEngineProvider
        } ?: return null
        val navigatorFactory =
            NativeTtsNavigatorFactory(
                application = BaseApp.getInstance(),
                publication = publication,
                // The engine and its error mapper come from the same provider, so its error type can be widened.
                ttsEngineProvider = ttsNavigatorFactory as org.readium.navigator.media.tts.TtsEngineProvider<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, org.readium.navigator.media.tts.TtsEngine.Error, AndroidTtsEngine.Voice>,
                metadataProvider = org.readium.navigator.media.common.DefaultMediaMetadataProvider(
                    title = bookTitle,
                    cover = bookCoverUri,
                ),
                onlineChapterSource = onlineBookSource,
            )

        return when (val result =
            navigatorFactory.createNavigator(
                listener = this,
                initialLocator = initLocator,
                initialPreferences = preferencesEditor.preferences.value,
            )
        ) {
            is org.readium.r2.shared.util.Try.Success -> result.value

            is org.readium.r2.shared.util.Try.Failure -> {
                ReaderLogger.error("TtsViewModel", "generateNativeTtsNavigator failed: ${result.value.message}")
                // A failed navigator creation is reported once through eventChannel, and callers
                // receive only null.
                eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(result.value)))
                null
            }
        }
    }

    /**
     * Builds an editor for the given preferences that knows the voices of the current Android TTS navigator.
     */
    private fun createLocalPreferencesEditor(preferences: AndroidTtsPreferences): LocalTtsPreferencesEditor {
        val wrapped = navigatorFactory.createPreferencesEditor(preferences)
        // Falls back to an empty voice set when no Android TTS navigator is active, so the editor
        // can be built before playback starts.
        val voices = activeNavigator?.voices ?: emptySet()

        return LocalTtsPreferencesEditor(wrapped, voices)
    }

    internal suspend fun generateTtsNavigator(
        initLocator: Locator?,
        mode: TtsPlaybackMode,
    ): TtsNavigator<*, AndroidTtsPreferences, *, *>? {
        ReaderLogger.debug(TAG, "generateTtsNavigator initLocator:$initLocator")

        // Audiobook mode bypasses the playback mode choice entirely and always uses the media
        // navigator.
        if (isAudioBookMode) {
            return initLocator?.let { generateNativeTtsNavigator(it, mode) }
        }

        ReaderLogger.debug(TAG, "generateTtsNavigator preferences after:${preferencesViewModel.editor.value.preferences}")
        ReaderLogger.debug(TAG,"generateTtsNavigator preferences publication:${publication.metadata.title}")

        ReaderLogger.debug(TAG, "select playback mode=${mode}")
        // Each branch returns the navigator on success; on failure it emits an OnError event and
        // returns null, so callers must handle a null navigator.
        when(mode) {
            TtsPlaybackMode.OFFLINE -> {
                val navigatorFactory = offlineNavigatorFactory
                if (navigatorFactory != null) {
                    when (
                        val navigatorResult = navigatorFactory.createNavigator(
                            listener = this@TtsViewModel,
                            initialLocator = initLocator,
                            initialPreferences = preferencesViewModel.editor.value.preferences
                        )
                    ) {
                        is org.readium.r2.shared.util.Try.Success -> return navigatorResult.value
                        is org.readium.r2.shared.util.Try.Failure -> {
                            val error = navigatorResult.value
                            ReaderLogger.warn(TAG, "Offline navigator initialization failed: ${error.message}")
                            eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                        }
                    }
                }

                // Reached both when the factory is absent and when it was present but failed; the
                // failure path has already sent its own error, so only a missing factory reports
                // ModelUnavailable here.
                if (offlineNavigatorFactory == null) {
                    ReaderLogger.warn(TAG, "Offline navigator factory unavailable")
                    eventChannel.send(Event.OnError(TtsError.OfflineTtsError(OfflineTtsException.ModelUnavailable())))
                }
                return null
            }
            // Both remote modes share the same remote factory; the mode itself is not passed on to
            // it.
            TtsPlaybackMode.REMOTE_LEGACY,
            TtsPlaybackMode.REMOTE_CHUNK -> {
                when(
                    val navigatorResult = (remoteNavigatorFactory ?: return null).createNavigator(
                        listener = this@TtsViewModel,
                        initialLocator = initLocator,
                        initialPreferences = preferencesViewModel.editor.value.preferences
                    )
                ) {
                    is org.readium.r2.shared.util.Try.Success -> return navigatorResult.value
                    is org.readium.r2.shared.util.Try.Failure -> {
                        val error = navigatorResult.value
                        ReaderLogger.error(TAG, "init remote failed: msg ${error.message} cause ${error.cause?.message}")
                        eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                    }
                }
                return null
            }
            TtsPlaybackMode.SYSTEM -> {
                when(
                    val navigatorResult = navigatorFactory.createNavigator(
                        listener = this@TtsViewModel,
                        initialLocator = initLocator,
                        initialPreferences = preferencesViewModel.editor.value.preferences
                    )
                ) {
                    is org.readium.r2.shared.util.Try.Success -> return navigatorResult.value
                    is org.readium.r2.shared.util.Try.Failure -> {
                        val error = navigatorResult.value
                         eventChannel.send(Event.OnError(TtsError.TtsNavigatorFactoryError(error)))
                    }
                }
                return null
            }
        }
    }

    private suspend fun initRemoteVoiceList() {
        val voiceList = ReaderPreference.getRemoteVoiceList()

        ReaderLogger.debug(TAG, "get remote voice list from preference")

        // Cached voices are applied first so a list is shown before the network call returns; a
        // successful fetch then rebuilds it, and any other result keeps the cached list.
        updateRemoteVoices(voiceList)

        when(val voiceResult = ReaderRepository.getRemoteVoiceFromServerNew()) {
            is Result.Success -> {
                ReaderLogger.debug(TAG,"get remote voice list from server")
                updateRemoteVoices(voiceResult.data)
            }
            is Result.EmptyData -> {
                ReaderLogger.warn(TAG, "get remote voice list from server empty:${voiceResult.msg}")
            }
            is Result.Error -> {
                ReaderLogger.warn(TAG, "get remote voice list from server failed:${voiceResult.exception.message}")
            }
            is Result.Failed -> {
                ReaderLogger.warn(TAG, "get remote voice list from server failed:${voiceResult.errorCode}, ${voiceResult.errorMsg}")
            }
            Result.Idle -> {
                ReaderLogger.warn(TAG,"get remote voice list from server idle")
            }
        }
    }

    /**
     * Ready only when the state is Enabled and its enhancement flag is also on.
     */
    internal fun isUiStateReady(uiState: EmotionEnhancementState): Boolean = uiState is EmotionEnhancementState.Enabled && uiState.isEmotionEnhancementEnabled

    private fun isLocaleSupported(
        targetLocale: Locale?,
        supportedLocales: List<Locale>,
    ): Boolean {
        // A null locale, a blank language or the undetermined tag "und" counts as unsupported
        // rather than matching an entry.
        val targetLanguage = targetLocale
            ?.language
            ?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) }
            ?: return false

        // Only the language part is compared, ignoring case, so a region or script difference
        // still matches; an empty supported list always yields false.
        return supportedLocales.any { supportedLocale ->
            supportedLocale.language.equals(targetLanguage, ignoreCase = true)
        }
    }

    private suspend fun resolveMultiRoleEnableContext(): MultiRoleEnableContext? {
        // Falls back to the chapter locator, then the current one, when the visible locator has no position.
        val locator = locatorFlow.value
            .takeIf { !publication.getCharacterOffset(it).isNullOrBlank() }
            ?: chapterLocatorFlow.value
            ?: currentLocatorState.value

        // Returns null when even the fallback locator yields no character offset, so a blank
        // position never reaches MultiRoleEnableContext.
        val position = publication.getCharacterOffset(locator)
            ?.takeIf(String::isNotBlank)
            ?: return null

        // Uses the publication's locale language when known, otherwise the default locale's
        // language.
        val language = bookLocale().language
            ?: getDefaultLocale().language

        return MultiRoleEnableContext(
            language = language,
            position = position
        )
    }

    private fun isMultiRoleSelectionActive(): Boolean =
        mediaService.selection.value is MultiRoleSelection.MultiRolePlan

    // A multi-role plan is only spoken by the remote chunk engine.
    private fun shouldUseRemoteChunk(): Boolean = isMultiRoleSelectionActive()

    private fun currentVoice(): Voice? {
        return selectedVoiceState.value
    }

    private fun isPendingSyncObserved(
        pendingSync: MultiRolePlanAction,
        observedPlan: MultiRoleVoicePlanSummary?,
    ): Boolean {
        return when (pendingSync) {
            // A pending Clear counts as observed only once no plan is selected.
            MultiRolePlanAction.Clear -> observedPlan == null
            is MultiRolePlanAction.Select ->
                observedPlan?.planType == pendingSync.planType && observedPlan?.planId == pendingSync.planId
        }
    }

    private fun findPlanSummary(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? {
        val value = multiRoleVoicePanelUseCase.getUiState().value
        return when (planType) {
            // ROLES and NONE never have a summary, so selecting them clears the multi-role plan
            // state.
            MultiRolePlanType.ROLES, MultiRolePlanType.NONE -> null
            // The smart plan matches only when its id equals the requested one.
            MultiRolePlanType.SMART -> value.smartPlan?.takeIf { it.planId == planId }
            MultiRolePlanType.CUSTOM -> value.customPlans.firstOrNull { it.planId == planId }
        }
    }

    // The engine read-aloud uses now, from the selected voice and plan.
    internal val playbackMode: TtsPlaybackMode get() = resolvePlaybackMode()

    private fun resolvePlaybackMode(): TtsPlaybackMode {
        // Remote chunk mode takes priority over the voice-based resolution below.
        if (shouldUseRemoteChunk()) {
            return TtsPlaybackMode.REMOTE_CHUNK
        }
        // Anything that is neither a local nor an offline voice, including None, counts as remote.
        val isRemoteVoice = selectedVoiceFlow.value !is VoiceItem.LocalVoiceItem &&
            selectedVoiceFlow.value !is VoiceItem.OfflineVoiceItem
        val isOfflineVoice = selectedVoiceFlow.value is VoiceItem.OfflineVoiceItem
        return navigatorProvider.resolvePlaybackMode(
            false,
            isRemoteVoice,
            isOfflineVoice,
            Reader.isTtsEngineAvailable(),
            Reader.isChunkTtsAvailable(),
        )
    }

    // Ignores calls that arrive within 500 ms of the last accepted one.
    private fun isWithinDebounceWindow(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: accepted at 1000 ms, then calls at 1300 ms and 1499 ms are ignored and one at
        // 1500 ms is accepted.
        if (currentTimeMillis - lastTimestamp < 500L) {
            return true
        }
        // Only an accepted call moves the window, so repeated ignored calls do not push it later.
        lastTimestamp = currentTimeMillis
        return false
    }

    // The language picked in the panel, else the device's; then the book's.
    private fun preferredLocale(): Locale = localeState.value ?: Locale.getDefault()

    private fun publicationLocale(): Locale = bookLocale()

    private fun resolveDefaultLocale(supportedLocales: List<Locale>): Locale {
        val locale = preferredLocale()
        val fallbackLocale = publicationLocale()
        return if (isLocaleSupported(locale, supportedLocales)) {
            normalizeLocale(locale)
        } else if (isLocaleSupported(fallbackLocale, supportedLocales)) {
            normalizeLocale(fallbackLocale)
        } else {
            // English is the final fallback when neither the preferred nor the publication locale
            // is supported.
            Locale.ENGLISH
        }
    }

    private fun availableVoiceSet(): Set<Voice>? {
        return availableVoices
    }

    // Same position when the locators are equal, or share the href and either the
    // non-blank text or the css selector.
    private fun isSameUtterancePosition(current: Locator, prepared: Locator?): Boolean {
        if (prepared == null) {
            return false
        }
        if (current == prepared) {
            return true
        }
        // Different hrefs never match, even with equal text or selector.
        if (current.href != prepared.href) {
            return false
        }
        // Blank text counts as missing, so two locators with only blank text never match on text
        // alone.
        val currentText = current.text.highlight.let { if (it.isNullOrBlank()) null else it }
        val preparedText = prepared.text.highlight.let { if (it.isNullOrBlank()) null else it }
        val sameText = currentText != null && currentText == preparedText
        val currentSelector = current.locations.otherLocations["cssSelector"] as? String
        val preparedSelector = prepared.locations.otherLocations["cssSelector"] as? String
        val sameSelector = currentSelector != null && currentSelector == preparedSelector
        return sameText || sameSelector
    }

    private fun resolvePlayLocator(fallbackLocator: Locator): Pair<Locator, String> {
        // When no utterance position exists, the caller's locator is used and logged as the source
        // "fallbackLocator".
        val pair = resolvePlaybackLocator() ?: (fallbackLocator to "fallbackLocator")
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_RESOLVE source=${pair.second}, fallback=${fallbackLocator.toJSON()}, resolved=${pair.first.toJSON()}"
        )
        return pair
    }

    private fun selectedPlanSummary(plans: MultiRoleVoicePlans): MultiRoleVoicePlanSummary? {
        val snapshot = CalveViaSnapshot(
            true,
            smartPlan = plans.smartPlan,
            customPlans = plans.customPlans ?: emptyList(),
        )
        return findSelectedPlan(snapshot, plans.selected)
    }

    // Returns true when the same locator was requested again within 500 ms.
    private fun isRepeatedLocatorRequest(locator: Locator): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        val last = lastLocatorPosition
        // Example: the same locator at 1000 ms and again at 1400 ms is a repeat; at 1600 ms it is
        // accepted and the timestamp moves on.
        if (last != null && last.first == locator && currentTimeMillis - last.second < 500L) {
            return true
        }
        // The timestamp is stored only for accepted requests, so a burst of repeats cannot keep
        // extending the window.
        playbackPositionState.value = currentTimeMillis
        lastLocatorPosition = locator to currentTimeMillis
        return false
    }

    private fun restartChunkSessionForChapterPolicy() {
        // Only a remote chunk session depends on the chapter policy, so other modes are left
        // untouched.
        if (resolvePlaybackMode() == TtsPlaybackMode.REMOTE_CHUNK && mediaService.session.value?.navigator is ChunkTtsNavigator) {
            // A restart keeps playing only if playback was already running or preparing; a paused
            // reader stays paused.
            val shouldAutoPlay = isPlaying() || isBuffering()
            scope.launch {
                restartSession(shouldAutoPlay, true)
            }
        }
    }

    private fun applyDefaultLocale(supportedLocales: List<Locale>) {
        // A locale the user locked is never overwritten, and an empty supported list leaves the
        // current locale unchanged.
        if (!localeLocked && supportedLocales.isNotEmpty()) {
            val locale = resolveDefaultLocale(supportedLocales)
            // localeState is lateinit, so this throws if it runs before localeState is assigned.
            localeState.value = locale
        }
    }

    private fun restartLoopPlayback(reason: String): Boolean {
        // Without active loop bounds the caller's normal end-of-playback handling applies.
        val bounds = activePlayback ?: return false
        if (loopModeState.value == TtsLoopPlaybackMode.OFF) {
            return false
        }
        // A second end-of-loop signal while a restart is in flight returns true without seeking
        // again, so one loop end cannot start two restarts.
        if (loopRestarting) {
            return true
        }
        loopRestarting = true
        ReaderLogger.debug(
            "TtsViewModel",
            "restart loop playback reason=$reason mode=${bounds.mode}, start=${bounds.startLocator.toJSON()}"
        )
        // When seeking inside the current session is not possible, the whole session is rebuilt
        // from the loop start with auto-play on.
        if (!seekInCurrentSession(bounds.startLocator)) {
            ReaderLogger.debug("TtsViewModel", "loop seek unavailable, rebuild playback session")
            launchPlayback(bounds.startLocator, true)
        }
        return true
    }

    private fun updateMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        multiRolePlanState.value = findPlanSummary(planType, planId)
    }

    private fun launchPlayback(locator: Locator, autoPlay: Boolean) {
        // The old session and locator are dropped before the new locator is recorded, so the stop
        // cannot clear the locator just set.
        stopPlayback(keepLocator = false, keepSession = false)
        preparedLocatorState.value = locator
        playbackJob = scope.launch {
            startPlaybackAt(locator, autoPlay)
        }
    }

    private suspend fun restartSession(
        autoPlay: Boolean,
        forceAutoPlayForCurrentSelection: Boolean,
    ): Boolean {
        val position = resolvePlaybackLocator()
        // Without an utterance position there is nothing to resume from, so the restart is skipped
        // and reports false.
        if (position == null) {
            ReaderLogger.debug(
                "TtsViewModel",
                "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=" +
                    "$forceAutoPlayForCurrentSelection, skipped_no_utterance_position"
            )
            return false
        }
        val (locator, source) = position
        ReaderLogger.debug(
            "TtsViewModel",
            "VOICE_RESTART autoPlay=$autoPlay, forceAutoPlayForCurrentSelection=" +
                "$forceAutoPlayForCurrentSelection, source=$source, resumeLocator=${locator.toJSON()}"
        )
        val currentRemote = selectedVoiceFlow.value !is VoiceItem.LocalVoiceItem &&
            selectedVoiceFlow.value !is VoiceItem.OfflineVoiceItem
        // A forced restart keeps the caller's autoPlay even for a remote voice; otherwise a remote
        // voice never auto-plays on restart.
        val shouldAutoPlay = if (forceAutoPlayForCurrentSelection) {
            autoPlay
        } else {
            autoPlay && !currentRemote
        }
        // When playFromLocator fails, onSessionResumed is skipped and false is returned, so no
        // resumed state is reported.
        if (!startPlaybackAt(locator, shouldAutoPlay)) {
            return false
        }
        onSessionResumed()
        ReaderLogger.debug(
            "TtsViewModel",
            "VOICE_RESTART source=$source currentRemote=$currentRemote, shouldAutoPlay=$shouldAutoPlay, resumed=true"
        )
        mediaService.session
            .map { it != null }
            .first { it }
        return true
    }

    // A restarted session plays again: it is neither being stopped nor finished.
    private fun onSessionResumed() {
        isStopRequested = false
        isTtsCompleted = false
    }

    private val voicesItem: StateFlow<List<VoiceItem>> get() = allVoiceList

    internal fun onPlayerStateChanged(state: PlaybackState) {
        /**
         * A stop abandons any pending quality change, so it is not applied to a later session.
         */
        if (state == PlaybackState.Stopped && pendingAudioQualityLocator != null) {
            pendingAudioQualityLocator = null
            AudioQualitySwitcher.clearPendingSwitch()
        }
    }

    private fun bookLanguage(): Language? = ReaderLanguageResolver.resolveContentLanguage(publication)

    private fun applyPendingAudioQuality(locator: Locator) {
        val pendingLocator = pendingAudioQualityLocator ?: return
        // Non-remote playback does not need a restart for the new quality, so the pending value is
        // simply dropped.
        if (!resolvePlaybackMode().isRemote()) {
            pendingAudioQualityLocator = null
            AudioQualitySwitcher.clearPendingSwitch()
            ReaderLogger.debug("TtsViewModel", "pending audio quality applied without restarting non-remote playback")
            return
        }
        // While the position still equals the one recorded with the pending quality, nothing is
        // restarted and the pending value is kept for a later locator.
        if (isSameUtterancePosition(locator, pendingLocator)) {
            return
        }
        // Reads the playing state before the restart, so playback resumes only if it was already
        // playing or buffering.
        val autoPlay = isPlaying() || isBuffering()
        pendingAudioQualityLocator = null
        AudioQualitySwitcher.clearPendingSwitch()
        launchPlayback(locator, autoPlay)
    }

    private fun bookLocale(): Locale = ReaderLanguageResolver.getContentLocale(publication) ?: getDefaultLocale()

    private fun matchesFilter(voiceItem: VoiceItem.RemoteVoiceItem, selection: VoiceFilterSelection): Boolean {
        val remoteVoice = voiceItem.remoteVoice
        // Each empty filter category matches every voice. Within a category any one match is
        // enough, and all categories must match.
        val genderMatches = selection.genders.isEmpty() ||
            selection.genders.any { remoteVoice.gender.equals(it.serverValue, ignoreCase = true) }
        val textureMatches = selection.textureTagIds.isEmpty() ||
            remoteVoice.textureTags.any { selection.textureTagIds.contains(it.tagId) }
        val sceneMatches = selection.sceneTagIds.isEmpty() ||
            remoteVoice.sceneTags.any { selection.sceneTagIds.contains(it.tagId) }
        return genderMatches && textureMatches && sceneMatches
    }

    private fun restoreLoopPlaybackMode() {
        // Captures the generation when the load starts. A loop mode change made during the
        // suspending load bumps the counter, and this stale result is then dropped.
        val generation = loopPlaybackGeneration
        restoreLoopModeJob = scope.launch {
            val mode = mediaService.restoreLoopPlaybackMode(ttsSessionKey)
            // A newer loop mode change happened while loading; keep that one.
            if (generation != loopPlaybackGeneration) {
                return@launch
            }
            loopStateRestored = true
            loopModeState.value = mode
        }
    }

    private fun resumeAfterLoopPolicyChange(reason: String): Boolean {
        // If a resume is already in flight, this change is reported as handled and nothing more is
        // started. The flag is cleared only after the restart returns.
        if (resumingAfterLoopPolicyChange) {
            return true
        }
        val oldBoundary = pendingLoopBoundary ?: return false
        // The boundary is cleared before the coroutine starts, so a second call made while the job
        // is queued returns false instead of restarting again.
        pendingLoopBoundary = null
        resumingAfterLoopPolicyChange = true
        val resumeLocator = currentTextAwareNavigator?.location?.value?.utteranceLocator ?: currentLocatorState.value
        ReaderLogger.debug(
            "TtsViewModel",
            "resume after loop policy change reason=$reason, mode=${loopPlaybackMode.value}, oldBoundary=${oldBoundary.toJSON()}"
        )
        // Keeps the job that was running before this call, so the restart waits for it to finish
        // and two restarts never run at the same time.
        val previousJob = playbackJob
        scope.launch {
            previousJob?.join()
            // Prefers the navigator's live position, then the last known locator, and falls back
            // to the old loop boundary only when neither exists.
            launchPlayback(resumeLocator ?: oldBoundary, true)
            resumingAfterLoopPolicyChange = false
        }
        return true
    }


    private fun reusePlaybackSession(): Boolean {
        val navigator = currentTextAwareNavigator
        val hasSession = navigator != null
        val position = currentLocatorState.value
        ReaderLogger.debug("TtsViewModel", "PLAY_REUSE session=$hasSession, position=${position?.toJSON()}")
        if (!hasSession) {
            return false
        }
        // An existing navigator is reused instead of building a new session. The foreground media
        // service is resumed alongside it.
        navigator?.play()
        mediaService.setServiceActive(true)
        return true
    }

    private fun seekInCurrentSession(locator: Locator): Boolean {
        val navigator = currentTextAwareNavigator ?: return false
        // The target is published before the seek, with the handled flag reset. Every path that
        // does not accept the seek, whether it was rejected or threw, clears it again so no stale
        // target is left behind.
        pendingLoopSeekLocator.value = locator
        loopSeekHandled = false
        return runCatching {
            val accepted = navigator.seekToLocator(locator)
            ReaderLogger.debug(
                "TtsViewModel",
                "loop seek accepted=$accepted, playWhenReady=${navigator.playback.value.playWhenReady}"
            )
            if (!accepted) {
                pendingLoopSeekLocator.value = null
            }
            accepted
        }.onFailure {
            pendingLoopSeekLocator.value = null
            ReaderLogger.error("TtsViewModel", "loop seek in current session failed", it)
        }.getOrDefault(false)
    }

    private fun buildMultiRolePreviewListener(
        resumePlayback: Boolean,
        previewDone: CompletableDeferred<Unit>,
        planId: String,
    ): PreviewListener = object : PreviewListener {
        override fun onPlaybackUpdate(isPlaying: Boolean, progress: Float) {
            // Adopts the plan id on the first state callback, so progress is attributed to this
            // preview.
            if (planPreviewIdState.value != planId) {
                planPreviewIdState.value = planId
            }
            planPreviewPlayingState.value = isPlaying
            planPreviewProgressState.value = progress
        }

        override fun onPlaybackCompleted() {
            ReaderLogger.debug("TtsViewModel", "multi-role preview completed planId=$planId")
            clearMultiRolePreviewState()
            completeMultiRolePreview(
                resumePlayback,
                previewDone,
                {
                    if (resumePlayback) {
                        // Playback is restarted only if it was running when the preview began.
                        resolvePlaybackLocator()?.first?.let { launchPlayback(it, autoPlay = true) }
                    }
                }
            ) {
                mediaService.setServiceActive(currentTextAwareNavigator != null)
            }
        }

        override fun onPlaybackError(message: String) {
            ReaderLogger.warn("TtsViewModel", "multi-role preview error: $message")
            // Errors end the preview through the same path as normal completion, so state is reset
            // and any resume still happens.
            onPlaybackCompleted()
        }
    }

    // Ends a plan preview: resumes read-aloud when it played before, then releases the waiters.
    private fun completeMultiRolePreview(
        resumePlayback: Boolean,
        previewDone: CompletableDeferred<Unit>,
        resume: () -> Unit,
        afterResume: () -> Unit,
    ) {
        multiRolePreviewPending = false
        try {
            if (resumePlayback) resume()
            afterResume()
        } finally {
            if (!previewDone.isCompleted) previewDone.complete(Unit)
        }
    }

    // Returns null when the selected offline voice can be played, otherwise the reason it cannot.
    private suspend fun checkOfflinePlayback(): OfflineTtsException? {
        // Multi-role plans are never played through the offline engine, so their availability
        // alone rules offline playback out, as does an unsupported device.
        if (isMultiRoleAvailable() || !OfflineTtsDeviceCapability.isEligible(BaseApp.getInstance())) {
            return OfflineTtsException.ModelUnavailable()
        }
        // The factory is nullable. Without it no offline navigator can be built, even when the
        // voice and model exist.
        if (offlineNavigatorFactory == null) {
            return OfflineTtsException.ModelUnavailable()
        }
        // Any selection that is not an offline voice, including no selection at all, is reported
        // as not ready rather than unavailable.
        val item = selectedVoiceFlow.value as? VoiceItem.OfflineVoiceItem
            ?: return OfflineTtsException.VoiceUnavailable()
        return try {
            // The coordinator has to finish before the catalog snapshot is read. Otherwise the
            // snapshot may not describe the installed model.
            OfflineTtsDownloadCoordinator.getOrCreate(BaseApp.getInstance()).checkModelUpdate()
            val repository = Reader.offlineTtsRepository ?: return OfflineTtsException.ModelUnavailable()
            val model = repository.readCachedCatalog()?.model ?: return OfflineTtsException.ModelUnavailable()
            // The selected voice must still be listed in the current model's catalog. A voice
            // dropped by a model update counts as not ready.
            if (model.voices.none { it.voiceId == item.offlineVoice.voiceId }) {
                return OfflineTtsException.VoiceUnavailable()
            }
            val services = OfflineTtsServices.getOrCreate(BaseApp.getInstance())
            // A null result from preparing the model means the engine cannot load, which is
            // treated as unavailable, not as a voice problem.
            services.modelInstallationManager.restorePreparedModel() ?: return OfflineTtsException.ModelUnavailable()
            // Having the voice in the catalog is not enough. Its asset must also be present on the
            // device.
            services.voiceAssetStore.activeVoice(item.offlineVoice.voiceId)
                ?: return OfflineTtsException.VoiceUnavailable()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // This exact message is the only way an in-progress update is told apart from other
            // state errors. If the message text changes, those updates are reported as
            // Unavailable.
            if (e.message == "Offline model update is in progress") {
                OfflineTtsException.ModelUpdating(e)
            } else {
                OfflineTtsException.ModelUnavailable(e)
            }
        } catch (e: Exception) {
            // Only the class name is logged in the message. The exception itself is passed
            // alongside for the stack trace.
            ReaderLogger.error("TtsViewModel", "Offline playback readiness check failed: " + e.javaClass.simpleName, e)
            OfflineTtsException.ModelUnavailable(e)
        }
    }

    // Ranks of the commonly supported languages, without the given one.
    private fun otherLanguagePriorities(firstLanguage: String): Map<String, Int> {
        // A lower number means a higher rank. Removing the given language leaves gaps, so for "zh"
        // the result starts at "en" to 1 and then "hi" to 3.
        return mapOf(
            "en" to 1,
            "zh" to 2,
            "hi" to 3,
            "es" to 4,
            "ar" to 5,
            "fr" to 6,
            "pt" to 7,
            "ru" to 8,
            "ja" to 9,
            "de" to 10,
            "ko" to 11,
            "it" to 12,
        ).filter { it.key != firstLanguage }
    }

    private fun setMultiRolePreviewLoading(planId: String) {
        ReaderLogger.debug("TtsViewModel", "setMultiRolePreviewLoading planId=$planId")
        // The plan id stands in for the avatar id while the preview loads, which marks this plan
        // as the active one.
        activeAvatarIdState.value = planId
        animationStartedState.value = true
        // A speech rate of 0 marks the preview as loading rather than playing at a real rate.
        speechRateState.value = 0f
    }

    // A multi-role plan speaks its roles through SSML.
    private fun supportsSsmlFeed(): Boolean = selectedPlan.value != null

    private fun chunkFeedMode(): ChunkFeedMode {
        // Whether SSML is supported is checked each time the controller asks, so a plan change
        // takes effect on the next chunk feed.
        return if (supportsSsmlFeed()) ChunkFeedMode.SSML else ChunkFeedMode.PLAIN
    }

    // Native books count the chapters of their online source, or their reading order.
    fun isNativeMode(): Boolean = isAudioBookMode

    internal fun nativeChapterCountForSession(): Int? =
        if (isAudioBookMode) onlineBookSource?.chapterList?.size ?: publication.readingOrder.size else null

    private fun nativeStartIndex(): Int? {
        // A start index exists only in audiobook mode. In all other modes this is null.
        return if (isAudioBookMode) ReadBook.durChapterIndex else null
    }

    private fun normalizeLocale(locale: Locale): Locale {
        return ReaderLanguageResolver.normalizeLocale(locale)
    }

    private fun contentLanguageOf(state: ReaderLanguageResolver.ContentLanguageState): Language? = state.language

    // A newly known content language (e.g. found by OCR) becomes the voice locale unless the user chose one.
    private fun onContentLanguageChanged(language: Language?) {
        if (!isLocaleSelectedByUser) localeState.value = language?.locale
    }

    // Playback resumes at [locator] (the start of the next chapter) when asked to go on.
    private fun resumeAt(locator: Locator) { nextChapterLocator = locator }

    private fun observeContentLanguage() {
        // This collection keeps running until the scope is cancelled.
        scope.launch {
            languageFlow
                .map { contentLanguageOf(it) }
                .distinctUntilChanged()
                .collect { onContentLanguageChanged(it) }
        }
    }

    // True while the observed plan does not yet reflect the pending selection change.
    private fun isPendingSyncUnresolved(pendingSync: MultiRolePlanAction?, observedPlan: MultiRoleVoicePlanSummary?): Boolean {
        if (pendingSync == null) {
            return false
        }
        return when (pendingSync) {
            // A pending clear is resolved only once no plan is observed.
            MultiRolePlanAction.Clear -> observedPlan != null
            is MultiRolePlanAction.Select -> !(
                observedPlan != null &&
                    observedPlan.planType == pendingSync.planType &&
                    observedPlan.planId == pendingSync.planId
                )
        }
    }

    /**
     * 获取当前预览播放进度
     */
    private fun getCurrentProgress(): Double? = previewProgressState.value.toDouble()

    private fun updateCurrentLocator(locator: Locator) {
        currentLocatorState.value = locator
    }

    private fun observeLegacyStopAfterChapter() {
        chapterLocatorFlow.filterNotNull().onEach { locator ->
            val stopChapterId = chunkPlaybackState ?: return@onEach
            // Skipped while not playing, and in REMOTE_CHUNK mode, so this older chapter-end stop
            // only acts on other playback modes.
            if (!playingState.value || playbackMode == TtsPlaybackMode.REMOTE_CHUNK) return@onEach

            // 进入了新的章节时停止朗读
            if (ChunkNavigationUtils.chapterTargetOf(locator) != stopChapterId) {
                // The resume position is recorded before pausing, so a later resume starts at the
                // first locator of the new chapter.
                resumeAt(locator)
                mediaService.pausePlayback()
            }
        }.launchIn(scope)
    }

    private fun observeLoopPlaybackBoundary() {
        searchLocatorFlow.filterNotNull().onEach { current ->
            if (isPlaying) {
                isPaused = false
                updateLoopPlaybackAnchor(current, "manual_navigation")
                return@onEach
            }

            val navigator = loopPlaybackBounds ?: return@onEach
            // Returning to the navigator's start locator during active playback clears the
            // auto-stop suppression flag again.
            if (isPlaybackActive() && isSameLocator(current, navigator.startLocator)) {
                suppressLoopBoundaryAutoStop = false
            } else if (!isPlaybackActive() && navigator.isOutOfBounds(current)) {
                restartLoopPlayback("scope_boundary")
            }
        }.launchIn(scope)
    }

    /**
     * 异步初始化 TTS 引擎并读取系统语音
     */
    private fun startAndroidTtsVoiceInitialization() {
        // Voice loading runs in the view model's scope, so it is cancelled together with that
        // scope.
        scope.launch {
            var tts: BackgroundTextToSpeech? = null
            try {
                val ttsAdapter =
                    BackgroundTextToSpeech.open(BaseApp.getInstance())
                        ?: return@launch

                tts = ttsAdapter
                val systemVoices =
                    ttsAdapter.getVoices()
                ReaderLogger.debug(
                    "TtsViewModel",
                    "startAndroidTtsVoiceInitialization:voices=$systemVoices"
                )
                availableVoices = systemVoices
                initAndroidTtsVoiceList(systemVoices)
                val localDefaultVoice =
                    ttsAdapter.getDefaultVoice()
                // The local default voice is published even when it is null, so observers see the
                // latest value reported by the engine.
                _localDefaultVoiceFlow.value =
                    localDefaultVoice
                // 仅在尚未选中语音时采用晚到的本地默认语音
                if (localDefaultVoice != null && selectedVoice.value == null ) {
                    val languageCode =
                        voiceIdOf(
                            localDefaultVoice,
                            systemVoices
                        )
                    val lateLocalVoiceItem = loadOfflineVoice(
                        voicesItem.value,
                        languageCode,
                        "LocalDefaultLate"
                    )
                    // If no offline voice item matches the derived language code, the selection
                    // and the active state are left unchanged.
                    if (lateLocalVoiceItem != null) {
                        selectedVoice.value = lateLocalVoiceItem
                        setTtsActive(true)
                        ReaderLogger.debug(
                            "TtsViewModel",
                            "currentSelectedVoiceChange lateLocalDefault:$lateLocalVoiceItem"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic Exception handler so coroutine cancellation still
                // propagates instead of being logged as a voice-initialization failure.
                throw e
            } catch (e: Exception) {
                ReaderLogger.error(
                    "TtsViewModel",
                    "startAndroidTtsVoiceInitialization:exception",
                    e
                )
            } finally {
                // The adapter is closed on every exit path: normal completion, a logged exception,
                // or cancellation. It stays null, and nothing is closed, when creation returned
                // null.
                tts?.close()
            }
        }
    }

    /**
     * Idempotent: repeated calls return early, so collectors and the chunk controller attach are
     * set up at most once per instance.
     */
    private fun startObservers() {
        if (observersStarted) {
            return
        }
        observersStarted = true
        observeLegacyStopAfterChapter()
        observeLoopPlaybackBoundary()
        val attachedChunkSession = chunkControllerValue.attachToExistingSessionIfNeeded()
        // Loop bounds are taken from the chunk controller only when a chunk session is still
        // attached; otherwise there is nothing live to resume and the saved mode is restored
        // instead.
        val restoredLoopBounds = if (attachedChunkSession) {
            chunkControllerValue.loopPlaybackBounds
        } else {
            null
        }
        val restoredState: RestoredChapterStopState =
            ChunkNavigationUtils.restoreStopState(attachedChunkSession, chunkControllerValue.playbackControls)
        targetChapter = restoredState.targetChapter
        restoredLocator = restoredState.pendingResumeLocator
        stopAfterChapterEnabled.value = restoredState.enabled
        // Restored state is applied in priority order: a pending stop-after-chapter wins over
        // restored loop bounds, and persisted loop mode is read only when neither was restored.
        if (restoredState.enabled) {
            applyStopAfterChapter()
            chunkControllerValue.attachToExistingSessionIfNeeded()
        } else if (restoredLoopBounds != null) {
            // Marks loop state as restored so the saved mode is not applied again over the bounds
            // taken from the attached session.
            loopStateRestored = true
            loopModeState.value = restoredLoopBounds.mode
            loopPlaybackBounds = restoredLoopBounds
            chunkControllerValue.attachToExistingSessionIfNeeded()
        } else {
            // Attaching happens before restoreLoopPlaybackMode here, while the two branches above
            // set their state first and attach afterwards.
            chunkControllerValue.attachToExistingSessionIfNeeded()
            restoreLoopPlaybackMode()
        }
        AppLog.debug(
            "TtsViewModel",
            "startObservers attachedChunkSession=$attachedChunkSession, bookFilePath=$bookFilePath, publication=${publication.metadata.title}" +
                ", currentSession=${mediaService.session.value?.publication?.metadata?.title}",
        )

        sessionMetadata
            .onEach { metadata -> mediaService.updateSessionMetadata(metadata) }
            .launchIn(scope)

        isServiceActive
            .onEach { active ->
                mediaService.setServiceActive(active)
                TtsServiceState.setServiceActive(active)
            }
            .launchIn(scope)

        scope.launch {
            // drop(1) skips the value the state flow replays on collection, so onLocaleChanged
            // runs only for real changes after observers start.
            getLocaleFlow().drop(1).collect { locale -> onLocaleChanged(locale) }
        }

        scope.launch {
            playbackState.collect { state -> onPlayerStateChanged(state) }
        }

        // flatMapLatest switches to the new session's playback flow and cancels the old one; a
        // missing session or navigator maps to null so the state still updates.
        mediaService.session
            .flatMapLatest { session -> session?.navigator?.playback ?: flowOf(null) }
            .onEach { playback ->
                val previousState = voicePlanState.value
                // Without a session the state falls back to Ended only when playback has finished.
                voicePlanState.value = when {
                    // Branch order matters: Buffering wins over everything, and Ready counts as
                    // Playing only with playWhenReady set; any other non-null playback is treated
                    // as Paused.
                    playback?.state is MediaNavigator.State.Buffering -> PlaybackState.Loading
                    playback != null && playback.playWhenReady && playback.state is MediaNavigator.State.Ready -> PlaybackState.Playing
                    playback?.state is MediaNavigator.State.Ended -> PlaybackState.Completed
                    playback != null -> PlaybackState.Paused
                    // With no playback, a finished run shows Ended rather than Idle so the UI
                    // keeps the completed state after the session goes away.
                    isTtsCompleted -> PlaybackState.Completed
                    else -> PlaybackState.Stopped
                }
                if (previousState != voicePlanState.value) {
                    AppLog.debug("TtsViewModel", "_ttsPlayStateChange when session state:${voicePlanState.value}")
                }
                when (val state = playback?.state) {
                    null, is MediaNavigator.State.Ready -> Unit
                    is MediaNavigator.State.Ended -> {
                        // Both guards keep a repeated Ended emission, or one that arrives while
                        // playback is blocked, from running the stop path twice.
                        if (!isPlaybackBlocked("media_ended") && !hasEndedReason("media_ended")) {
                            // Playback is marked as started before stopping with isEnded, so the
                            // stop is handled as a real end of playback.
                            setPlaybackStarted(true)
                            stopPlayback(isEnded = true)
                            AppLog.debug("TtsViewModel", "ended stop")
                        }
                    }
                    is MediaNavigator.State.Failure -> {
                        (state as? TtsNavigator.State.Failure)?.let { onPlaybackError(it.error) }
                        // Failure always stops playback; the error is reported first only when it
                        // is a TTS navigator failure, other failures stop silently.
                        stopPlayback()
                        AppLog.debug("TtsViewModel", "failure stop")
                    }
                    is MediaNavigator.State.Buffering -> Unit
                }
            }
            .launchIn(scope)

        preferencesEditor.preferences
            .onEach { preferences ->
                AppLog.debug("TtsViewModel", "preference change: android:$navigator")
                // The navigator may not exist yet, so preferences are only pushed when it does;
                // the chunk controller gets the speed on every emission.
                navigator?.submitPreferences(preferences)
                AppLog.debug("TtsViewModel", "preference change update chunk speed:${preferences.speed}")
                chunkControllerValue.updatePlaySpeed(preferences.speed)
            }
            .launchIn(scope)

        scope.launch {
            combine(remoteVoices, localeState) { voices, locale -> voices to locale }
                .collect { (voices, locale) -> onVoicesChanged(voices, locale) }
        }

        scope.launch {
            // The voice list is rebuilt whenever any of the four inputs changes, so the
            // current-voice mark and locale filtering stay in step.
            combine(getAllVoices(), offlineVoices, localeState, getCurrentVoice()) { allVoiceList, offline, locale, current ->
                buildVoiceItems(allVoiceList, offline, locale, current)
            }.collect { items -> _voiceItems.value = items }
        }

        scope.launch {
            combine(getMediaState(), offlineVoiceAvailable, localeState) { mediaState, offlineAvailable, locale ->
                Triple(mediaState, offlineAvailable, locale)
            }.collect { (mediaState, offlineAvailable, locale) -> updateMenuState(mediaState, offlineAvailable, locale) }
        }

        // Multi-role setup needs a book id; the language falls back to the default locale when the
        // publication declares none.
        bookId?.let { currentBookId ->
            val language = bookLocale().language ?: getDefaultLocale().language
            scope.launch {
                multiRoleVoicePanelUseCase.attachBook(MultiRoleVoicePanelUseCase.OpenPanelParams(currentBookId, language))
            }
            // PDFs still load the multi-role panel data but do not observe role selection.
            if (isPdf) {
                AppLog.info("TtsViewModel", "skip multi-role selection observation for PDF bookId=$currentBookId")
            } else {
                startObservingMultiRoleSelection(currentBookId)
            }
        }
    }

    // Restored stop-after-chapter: the chunk session stops at the end of the target chapter again.
    private fun applyStopAfterChapter() {
        chunkPlaybackState = targetChapter
        chunkControllerValue.seekToChapter(targetChapter, restoredLocator)
    }

    private fun onLocaleChanged(locale: Locale) = updateFilteredVoices(locale)

    // Ended guards: the end was handled already (hasEndedReason), or a stop asked for is under way.
    private fun setPlaybackStarted(started: Boolean) { isTtsCompleted = started }
    private fun hasEndedReason(reason: String): Boolean = isTtsCompleted
    private fun isPlaybackBlocked(reason: String): Boolean = isStopRequested

    private val remoteVoices: StateFlow<List<VoiceItem>> get() = _remoteVoiceItems
    private fun onVoicesChanged(voices: List<VoiceItem>, locale: Locale?) = updateFilteredVoices(locale)

    // The voices shown: all voices, the offline ones and the system's, those of [locale] only when one is chosen.
    private fun buildVoiceItems(all: List<VoiceItem>, offline: List<VoiceItem.OfflineVoiceItem>, locale: Locale?, current: VoiceItem): List<VoiceItem> =
        (all + offline.filter { it !in all } + systemVoiceListState.value).filter { locale == null || it !is VoiceItem.BaseVoiceItem || LocaleMatcher.matchesLocale(it.locale, locale) }

    private fun updateMenuState(selection: MultiRoleSelection, offlineAvailable: Boolean, locale: Locale?) = updateFilteredVoices(locale)

    private fun onChunkPlaybackStateChanged(state: PlaybackState) {
        voicePlanState.value = state
        if (state == PlaybackState.Playing && isPlayPending) {
            isPlayPending = false
        }
        if (state == PlaybackState.Playing && autoPlayPending) {
            autoPlayPending = false
        }
        if (state == PlaybackState.Completed && !resumeAfterLoopPolicyChange("chunk_completed")) {
            if (busyState.value) {
                resetPendingResume(true)
            }
            handleLoopPlaybackCompletion("chunk_completed")
        }
        ReaderLogger.debug("TtsViewModel", "chunk playback state=$state")
    }

    private fun startObservingMultiRoleSelection(bookId: String) {
        multiRoleSelectionJob?.cancel()
        previewState.value = null
        multiRoleSelectionJob = scope.launch {
            observeMultiRoleSelection(bookId)
        }
    }

    private fun emitNoReadableContent() {
        eventChannel.trySend(Event.OnNoReadableContent)
    }

    /**
     * Starts TTS playback at the given locator. Returns true only once a session was opened or
     * handed to the chunk controller; every false return leaves voicePlanState at StoppedState or
     * sends an error or no-readable-content event.
     */
    private suspend fun startPlaybackAt(locator: Locator, autoPlay: Boolean): Boolean {
        val mode = resolvePlaybackMode()
        if (mode == TtsPlaybackMode.OFFLINE) {
            val blocked = checkOfflinePlayback()
            if (blocked != null) {
                ReaderLogger.warn("TtsViewModel", "Offline playback blocked: " + blocked.message)
                preparedLocator.value = null
                voicePlanState.value = PlaybackState.Stopped
                eventChannel.trySend(Event.OnError(TtsError.OfflineTtsError(blocked)))
                return false
            }
        }
        active = false
        commitSelectedVoice()
        // Each start takes a new generation, so a started callback left over from an earlier start
        // can be told apart from this one inside updatePlayStateOnStart.
        val generation = ++startGeneration
        mediaService.setOnPlaybackStarted { updatePlayStateOnStart(generation) }
        // Published before the wait below so observers see the pending position while loading;
        // every exit path of the navigator branch clears it again in the finally block.
        preparedLocator.value = locator
        // Waits for any running load to finish, so the loop bounds and navigator state it sets up
        // are in place before they are checked.
        loadJob?.join()
        // With a loop mode on, playback needs bounds; they are rebuilt from this locator and
        // checked again after the restart job ends, since the restart may fail to produce them.
        if (loopModeState.value != TtsLoopPlaybackMode.OFF && activePlayback == null) {
            updateLoopPlaybackAnchor(locator, "playback_start")?.join()
            if (loopModeState.value != TtsLoopPlaybackMode.OFF && activePlayback == null) {
                ReaderLogger.warn("TtsViewModel", "startPlaybackAt: loop bounds unavailable, postpone playback")
                preparedLocator.value = null
                voicePlanState.value = PlaybackState.Stopped
                eventChannel.trySend(Event.OnNoReadableContent)
                return false
            }
        }
        val json = locator.toJSON()
        ReaderLogger.debug(
            "TtsViewModel",
            "PLAY_REBUILD startPlaybackAt autoPlay=$autoPlay playbackMode=$mode locator=$json"
        )
        // The remote chunk mode bypasses the navigator factories and reports success right after
        // handing the locator to the controller.
        if (mode == TtsPlaybackMode.REMOTE_CHUNK) {
            val controller = chunkControllerValue
            controller.open(locator, autoPlay)
            return true
        }
        val navigator = try {
            // Creation is wrapped in a lambda so the offline branch can run it inside the
            // coordinator, while other modes call it directly; a failed factory result becomes
            // null rather than an exception.
            val createAndOpen: suspend () -> TtsNavigator<*, AndroidTtsPreferences, *, *>? = {
                createAndOpenTtsNavigator(locator, mode)
            }
            if (mode == TtsPlaybackMode.OFFLINE) {
                // Offline sessions are opened through the download coordinator so model updates can block them.
                val coordinator = OfflineTtsDownloadCoordinator.getOrCreate(BaseApp.getInstance())
                coordinator.openOfflineSession(createAndOpen)
            } else {
                createAndOpen()
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            ReaderLogger.error("TtsViewModel", "open session exception:" + err.message)
            // This exact message marks an offline model update in progress; it is reported as its
            // own offline error type so it is not shown as a generic open failure.
            val error = if (mode == TtsPlaybackMode.OFFLINE && err.message == "Offline model update is in progress") {
                TtsError.OfflineTtsError(OfflineTtsException.ModelUpdating(err))
            } else {
                TtsError.SessionOpenError(err)
            }
            eventChannel.trySend(Event.OnError(error))
            playbackJob = null
            voicePlanState.value = PlaybackState.Stopped
            return false
        } finally {
            preparedLocator.value = null
        }
        // A null navigator means the factory returned a failure result; no error event is sent for
        // this case, only the state is reset.
        if (navigator == null) {
            voicePlanState.value = PlaybackState.Stopped
            playbackJob = null
            return false
        }
        // Current preferences are submitted before playing, so the new session does not start with
        // stale speed or voice settings.
        val preferences = preferencesEditor.preferences.value
        navigator.submitPreferences(preferences)
        val speed = preferences.speed
        ReaderLogger.debug("TtsViewModel", "sync preferences before playback: mode=$mode, speed=$speed")
        val isInValneTroFlow = ServiceLocator.getService(ValneTroService::class.java).observeCloneEnabled().value
        ReaderLogger.debug("TtsViewModel", "start play autoPlay=$autoPlay isInValneTroFlow=$isInValneTroFlow")
        // Playback starts right away only when autoPlay is asked for and the voice clone flow is
        // not active; otherwise the other navigator call is used.
        if (autoPlay && !isInValneTroFlow) {
            navigator.play()
        } else {
            navigator.pause()
        }
        ReaderLogger.debug("TtsViewModel", "played")
        return true
    }

    private fun getChunkContentSource(): ChapterTarget? = chunkPlaybackState

    /**
     * Maps a navigator failure to a UI event. Engine causes that match no known type are cast to
     * AndroidTtsEngine.Error. The event is sent from a coroutine, so this callback never suspends.
     */
    private fun onPlaybackError(error: TtsNavigator.Error) {
        val event = when (error) {
            is TtsNavigator.Error.ContentError -> Event.OnError(TtsError.TtsNavigatorError(error))
            is TtsNavigator.Error.EngineError<*> -> {
                val event = when (val cause = error.cause) {
                    is AndroidTtsEngine.Error.LanguageMissingData -> Event.OnEngineDataMissing(cause.language)
                    is AndroidTtsEngine.Error.Synthesis -> Event.OnError(TtsError.AndroidEngineError.AndroidEngineFailure(cause))
                    is TtsEngineError.CauseError -> Event.OnError(TtsError.RemoteTtsError.RemoteTtsRequestError(cause))
                    is OfflineTtsException -> Event.OnError(TtsError.OfflineTtsError(cause))
                    is TtsEngineError.DetailError -> Event.OnError(TtsError.RemoteTtsError.RemoteTtsResponseError(cause))
                    else -> Event.OnError(TtsError.AndroidEngineError.AndroidEngineStateError(cause as AndroidTtsEngine.Error))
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

    /**
     * After a preview: restarts the session (with [restartBeforeResume] when given, else only when
     * [autoPlay]); [onStopped] runs when nothing resumed. Waiters on [restartCompleted] are released.
     */
    private suspend fun runPreviewRestart(
        restartBeforeResume: (suspend () -> Boolean)?,
        restartCompleted: CompletableDeferred<Unit>,
        autoPlay: Boolean,
        onStopped: () -> Unit,
    ) {
        try {
            val resumed = restartBeforeResume?.invoke() ?: (autoPlay && restartSession(true, false))
            if (!resumed) onStopped()
        } finally {
            restartCompleted.complete(Unit)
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
        previewVoiceIdState.value = voiceId
        multiRoleEnabledFlow.value = false
        previewProgressState.value = 0f

        previewController.setListener(object : PreviewListener {
            override fun onPlaybackStarted() {
                if (previewGeneration != singleVoicePreviewGeneration) return
                ReaderLogger.debug(TAG, "single voice preview started playing, voiceId=$voiceId, offline=$offline")
            }

            override fun onPlaybackUpdate(isPlaying: Boolean, progress: Float) {
                if (previewGeneration != singleVoicePreviewGeneration) return
                previewProgressState.value = progress
            }

            override fun onPlaybackCompleted() {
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
        val started = previewController.play(PreviewRequest.Url(source))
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
        val locator = chunkControllerValue.applyLoopBounds(null)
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
            mediaService.updateLoopPlaybackMode(ttsSessionKey, mode)
        }
        return locator
    }

    // Loads the book's multi-role panel data (its plans) again.
    private fun loadMultiRolePlans(retry: Boolean) {
        val currentBookId = bookId ?: return
        ReaderLogger.info(TAG, "loadMultiRolePlans: retry=$retry, bookId=$currentBookId")
        scope.launch {
            multiRoleVoicePanelUseCase.attachBook(MultiRoleVoicePanelUseCase.OpenPanelParams(currentBookId, bookLocale().language))
        }
    }

    /**
     * Does nothing without a book id. When the use case accepts the retry, it handles the refresh
     * itself; otherwise the plans are loaded again with the flag set to true.
     */
    private fun onRetryMultiRoleClick() {
        val bookId = bookId ?: return
        if (multiRoleVoicePanelUseCase.retryRefreshPlansIfNeeded(bookId)) {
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
        previewing = false
        isAutoPlayPending = false
        lastLocator = null
        previewVoiceIdState.value = nextSingleVoicePreviewId
        previewController.stop()
        ssmlPreviewController.stopPreview()
        multiRoleEnabledFlow.value = false
        previewProgressState.value = 0f
        if (clearMultiRoleState) {
            clearMultiRolePreviewState()
        }
    }

    /**
     * Only the selection flags and visibility are reset, through copy(), so the other button
     * fields stay as they were. A null locale means no language filter.
     */
    private fun clearVoiceFilters() {
        _endSelectionState.value = _endSelectionState.value.copy(isSelected = false)
        offlineFilterState.value = offlineFilterState.value.copy(isSelected = false)
        filterVisibleState.value = false
        localeState.value = null
    }

    // Each filter button toggles its own list in filteredVoicesList.
    private fun onOnlineFilterClick() {
        onlineFilterState.value = onlineFilterState.value.copy(isSelected = !onlineFilterState.value.isSelected)
    }

    private fun onOfflineFilterClick() {
        offlineFilterState.value = offlineFilterState.value.copy(isSelected = !offlineFilterState.value.isSelected)
    }

    // Back to the initial filters: online voices, no tag or language filter.
    private fun onResetClick() {
        onlineFilterState.value = onlineFilterState.value.copy(isSelected = true)
        offlineFilterState.value = offlineFilterState.value.copy(isSelected = false)
        filterTypeState.value = VoiceFilterSelection()
        localeState.value = null
    }

    fun onVoicePanelShown() {
        val bookId = bookId ?: return
        ReaderLogger.info(TAG, "onVoicePanelShown: bookId=$bookId")
        multiRoleVoicePanelUseCase.setPanelVisible(true)
    }

    fun pause() {
        ReaderLogger.debug(TAG, "pause invoke")
        mediaService.pausePlayback()
    }

    /**
     * A non-null previewVoiceIdState marks an active single-voice preview. Without one this returns
     * without stopping anything, and multi-role preview state is always left in place.
     */
    fun stopSingleVoicePreview() {
        if (previewVoiceIdState.value != null) {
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
        if (!resolvePlaybackMode().isRemote()) {
            audioQualityRestartLocator = null
            switcher.clearPendingSwitch()
            ReaderLogger.debug(TAG, "switchAudioQuality saved without restarting non-remote playback")
            return
        }
        if (!switcher.isSwitchPending()) {
            audioQualityRestartLocator = null
            return
        }
        val locator = resolvePlaybackLocator()?.first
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
        return filterRemoteVoices(localeFlow.value, selection).count { it is VoiceItem.RemoteVoiceItem }
    }

    /**
     * Only runs when offline preview is enabled and the device supports offline TTS; otherwise the
     * call does nothing.
     */
    fun previewOfflineVoice(voiceId: String, source: String) {
        if (!offlinePreviewDisabled && OfflineTtsDeviceCapability.isEligible(BaseApp.getInstance())) {
            // Whether playback was active, and where it stood, must be read before pausing and
            // stopping. Both values are stored again after stopTtsPlayback, so they hold what was
            // captured before the stop.
            val wasPlaying = isAutoPlayPending || isPlaying() || isBuffering()
            // Fallback order: the locator kept from an earlier preview, then the resume locator,
            // then the prepared locator.
            val locator = lastLocator
                ?: resolvePlaybackLocator()?.first
                ?: preparedLocator.value
            if (isPlaying() || isBuffering()) {
                mediaService.pausePlayback()
            }
            stopPlayback()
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
        val hasPrevious = currentTextAwareNavigator?.hasPreviousUtterance()
        ReaderLogger.debug(TAG, "previous: textAwareNavigator:${currentTextAwareNavigator}, hasPrevious:$hasPrevious")
        if (hasPrevious == true) {
            // The flag is set before moving so that the loop logic treats this jump as a user
            // navigation rather than as reaching the loop boundary.
            if (loopModeState.value != TtsLoopPlaybackMode.OFF) {
                loopNavigationRequested = true
            }
            val currentPosition = currentLocatorFlow.value?.toJSON()
            val prepare = preparedLocator.value?.toJSON()
            ReaderLogger.debug(TAG, "PLAY_RESOLVE previous_requested currentPosition=$currentPosition prepare=$prepare")
            currentTextAwareNavigator?.skipToPreviousUtterance()
        }
        return hasPrevious
    }

    fun getEvents(): Flow<Event> = events

    // The offline catalog lives in the reader's repository, set up once the reader starts.
    private fun loadOfflineRepository(): OfflineTtsRepository? = Reader.offlineTtsRepository

    suspend fun refreshOfflineCatalog() {
        // The mutex serialises catalog refreshes so two snapshots cannot be applied out of order.
        mutex.withLock {
            if (offlineTtsSupported.value) {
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

    fun getCurrentVoice(): Flow<VoiceItem> = selectedVoiceFlow.filterNotNull()

    fun getTtsSettingsState(): StateFlow<FilterVoiceBtnUIState> = filterFlow

    fun getCloneVoices(): StateFlow<List<VoiceItem.CloneVoiceItem>> = cloneVoiceItemListFlow

    fun getResumeLocator(): StateFlow<Locator?> = locatorFlow2

    fun isPlaybackActive(): Boolean =
        voicePlanFlow.value == PlaybackState.Stopped || voicePlanFlow.value == PlaybackState.Completed

    /**
     * True only while PlayingState, despite the name.
     */
    fun isPlaybackPaused(): Boolean = voicePlanFlow.value == PlaybackState.Playing

    fun isWaiting(): Boolean = voicePlanFlow.value == PlaybackState.Loading

    private fun isPlaying(): Boolean = voicePlanFlow.value == PlaybackState.Playing

    private fun isBuffering(): Boolean = isWaiting()

    fun getCurrentSelection(): StateFlow<VoiceFilterSelection> = filterTypeState

    fun updateSelection(selection: VoiceFilterSelection) {
        filterTypeState.value = selection
        updateFilteredVoices(localeFlow.value)
    }

    fun updateCurrentVoiceFromServer(
        voiceId: String,
        updateTime: Long,
    ) {
        val baseItem = allVoiceList.value.firstOrNull { item ->
            item is VoiceItem.BaseVoiceItem && item.voiceId == voiceId
        }
        val fp = bookFilePath
        // 只补充比较（不负责排序）：远端时间戳 < 本地时间戳则跳过
        if (fp != null) {
            // A missing or unreadable local timestamp counts as 0, so any server value with
            // updateTime >= 0 passes the check. runBlocking blocks the calling thread until
            // fetchLocalUpdateTime returns.
            val localTime = runCatching { runBlocking { localUpdateTimeOf(fp) } }.getOrDefault(null) ?: 0L
            // Equal timestamps are not skipped; only a strictly older server time is ignored. This
            // check only compares and does not order concurrent updates.
            if (updateTime < localTime) {
                ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer: updateTime=$updateTime is older than localUpdateTime=$localTime, skip update")
                return
            }
        }
        ReaderLogger.debug("TtsViewModel", "updateCurrentVoiceFromServer setSelectedVoice:$baseItem, bookFilePath:$fp allVoiceList.size=${allVoiceList.value.size}")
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
                updateCurrentVoiceFromServer(voiceId, filePath, updateTime)
            }
        }
    }

    fun getAllVoices(): StateFlow<List<VoiceItem>> = allVoiceList

    suspend fun getEnableContext(): MultiRoleEnableContext? = resolveMultiRoleEnableContext()

    fun requestPlayback(request: PlaybackStart) {
        val position = chapterLocatorFlow.value
        val pos = currentLocatorState.value
        val previewActive = hasActiveOverrides()
        // A preview in progress means lastLocator is used as the resume target; otherwise the
        // target is left for startResumePlayback to decide.
        val targetLoc = if (previewActive) lastLocator else null
        // A session is reusable only when no preview overrides are active, because the preview is
        // stopped just below and its navigator must not be reused.
        val hasSession = !previewActive && currentTextAwareNavigator != null

        // 打印传入参数日志（实际播放会话重建开始）
        val reqType = request::class.simpleName
        val targetLocJson = request.getTargetLocator()?.toJSON()
        val fallbackLocJson = request.getFallbackLocator()?.toJSON()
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
            stopAllPreviewPlayback(clearMultiRoleState = true)
        }
        when (request) {
            is PlaybackStart.ResumeOrStart -> {
                if (previewActive) {
                    // Clearing the timestamp after a preview lets the debounce check below pass,
                    // so a resume right after a preview is not swallowed.
                    lastTimestamp = 0L
                }
                // 优先处理：如仍在防抖窗口，则跳过
                if (isWithinDebounceWindow()) {
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart skipped_debounce")
                    return
                }
                // 跨章：播放停止后据下一章作为desiredPosition
                nextChapterLocator?.let { nextLocator ->
                    nextChapterLocator = null
                    ReaderLogger.debug("TtsViewModel", "PLAY_REBUILD type=ResumeOrStart source=nextChapterAfterStop locator=${nextLocator.toJSON()}")
                    ChunkNavigationUtils.navigateAndStartPlayback(nextLocator, onNavigateToLocator = { locator -> handleNextChapterReady(locator) }, onStartPlayback = { locator -> handleNextChapterError(this, locator) })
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
                    reusePlaybackSession()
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
                if (isRepeatedLocatorRequest(desired)) {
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
                updateLoopPlaybackAnchor(desired, "play_from_locator")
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
            AudioQualitySwitcher.persistQuality(false)
        }
    }

    fun getMediaState(): StateFlow<MultiRoleSelection> = mediaState
    @get:JvmName("lazyMediaState")
    private val mediaState: StateFlow<MultiRoleSelection> by lazy { activeTtsSelection.mapStateIn(scope) { it.toMultiRoleSelection() } }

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
    override fun observePlanProgress(planId: String): StateFlow<Float> =
        planProgressCache.getOrPut(planId) {
            combine(
                activeAvatarIdState,
                animationStartedState,
                speechRateState,
                voicePlanFlow,
                activeTtsSelection,
            ) { activeId, started, rate, playState, activeTts ->
                val isRingActive = PlaybackCoordinationPolicy.shouldUseRingAnimation(playState, started)
                // A plan counts as current if it matches either the active avatar id or the active
                // plan of the TTS selection.
                val isPlan = planId == activeId || planId == activeTts.activePlanId
                PlaybackProgressEstimator.rolePlanProgress(isPlan, isRingActive, rate)
            }.stateIn(scope, SharingStarted.Eagerly, 0f)
        }

    override fun observePlanPlaying(planId: String): StateFlow<Boolean> =
        planPlayStateCache.getOrPut(planId) {
            combine(
                activeAvatarIdState,
                animationStartedState,
                voicePlanFlow,
                activeTtsSelection,
            ) { activeId, started, playState, activeTts ->
                val isPlan = planId == activeId || planId == activeTts.activePlanId
                // The ring animation policy decides "playing" here, so a plan can be current yet
                // report false while the animation has not started.
                isPlan && PlaybackCoordinationPolicy.shouldUseRingAnimation(playState, started)
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }

    override fun observeVoicePlaying(voiceItem: VoiceItem): StateFlow<Boolean> {
        // Non-base voice items map to the empty key, so they all share one cached flow keyed by
        // "".
        val voiceId = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return voicePlayStateCache.getOrPut(voiceId) {
            combine(
                voicePlanFlow,
                busyState,
                activeVoiceId,
                activeTtsSelection,
            ) { playState, loading, activeId, activeTts ->
                val isVoice =
                    voiceId == activeId ||
                        voiceId == activeTts.activeVoiceId ||
                        (voiceId == activeTts.activeCloneVoiceId && activeTts.isCloneVoiceType)
                val status =
                    when {
                        isVoice && loading -> VoiceState.LOADING
                        isVoice && (playState == PlaybackState.Playing) -> VoiceState.PLAYING
                        isVoice -> VoiceState.PAUSED
                        else -> VoiceState.IDLE
                    }
                // Only PLAYING maps to true; LOADING and PAUSED both report false.
                status == VoiceState.PLAYING
            }.stateIn(scope, SharingStarted.Eagerly, false)
        }
    }

    /**
     * Like the other getters, the eagerly started flow is cached per voice id and reused on later
     * calls.
     */
    override fun observeVoiceProgress(voiceItem: VoiceItem): StateFlow<Float> {
        val voiceKey = (voiceItem as? VoiceItem.BaseVoiceItem)?.voiceId.orEmpty()
        return voiceProgressCache.getOrPut(voiceKey) { combine(
            voicePlanFlow,
            busyState,
            speechRateState,
            activeVoiceId,
            activeTtsSelection,
        ) { playState, loading, rate, activeId, activeTts ->
            val isVoice =
                voiceKey == activeId ||
                    (voiceKey == activeTts.activeCloneVoiceId && activeTts.isCloneVoiceType)
            val status =
                when {
                    isVoice && loading -> VoiceState.LOADING
                    isVoice && playState == PlaybackState.Playing -> VoiceState.PLAYING
                    isVoice -> VoiceState.PAUSED
                    else -> VoiceState.IDLE
                }
            PlaybackProgressEstimator.voiceProgress(status == VoiceState.PLAYING, rate)
        }.stateIn(scope, SharingStarted.Eagerly, 0f) }
    }

    fun getMultiRolePlanSummary(
        planType: MultiRolePlanType,
        planId: String,
    ): MultiRoleVoicePlanSummary? = findPlanSummary(planType, planId)

    fun onEmotionEnhancementChanged(enabled: Boolean) {
        ReaderLogger.debug("TtsViewModel", "onEmotionEnhancementChanged enabled=$enabled")
        scope.launch {
            // The paused-or-waiting state is captured before the preference is saved, so the check
            // after saving still sees the state from when the toggle was made.
            val wasRemotePaused = playbackMode.isRemote() && (isPlaybackPaused() || isWaiting())
            ReaderPreference.saveEmotionEnhancementEnabled(enabled)
            ToastUtils.showShort(
                if (enabled) {
                    R.string.str_emotion_enhancement_dialogue_enabled
                } else {
                    R.string.str_emotion_enhancement_dialogue_disabled
                },
            )
            // Reapply only if playback was remote and paused or waiting when the toggle happened
            // and is still remote now; active or local playback is left alone.
            if (wasRemotePaused && playbackMode.isRemote()) {
                restartSession(true, true)
            }
        }
    }

    fun skipToNext(): Boolean? {
        val hasNext = currentTextAwareNavigator?.hasNextUtterance()
        ReaderLogger.debug("TtsViewModel", "next: textAwareNavigator:${currentTextAwareNavigator}, hasNext:$hasNext")

        // A null result means no navigator is active and, like false, skips the move; the raw
        // value is still returned so callers can tell the two cases apart.
        if (hasNext == true) {
            // With a loop mode other than OFF, a manual skip marks the session suspended.
            if (loopModeState.value != TtsLoopPlaybackMode.OFF) {
                isSuspended = true
            }
            val currentPosition = chapterLocatorFlow.value?.toJSON()
            val prepare = preparedLocator.value?.toJSON()
            ReaderLogger.debug(
                "TtsViewModel",
                "PLAY_RESOLVE next_requested currentPosition=$currentPosition prepare=$prepare"
            )
            currentTextAwareNavigator?.skipToNextUtterance()
        }
        return hasNext
    }

    fun setSelectedVoice(voice: VoiceItem.BaseVoiceItem, offlinePreviewSource: String?) {
        // Capture these before stopTts runs, since stopping may clear the paused and waiting state
        // they read.
        val shouldAutoPlay = isAutoPlayPending || isPlaybackPaused() || isWaiting()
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
        if (isPlaybackPaused() || isWaiting()) {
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
            scope.launch {
                ReaderPreference.saveBookVoice(bookId, voiceId)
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
                playbackJob = scope.launch { startPlaybackAt(resumeLocator, true) }
            } else if (shouldAutoPlay) {
                ReaderLogger.warn("TtsViewModel", "Selected voice cannot resume: no TTS locator")
            }
        }
        previewing = !previewSource.isNullOrBlank()

        ReaderLogger.debug("TtsViewModel", "set selected voice")
    }

    fun setLoopPlaybackMode(mode: TtsLoopPlaybackMode) {
        // Re-selecting the same mode is a no-op only after a mode change has been made, and only
        // when the mode is OFF or a loop session is already active; otherwise the same mode
        // restarts playback.
        if (mode == loopModeState.value && loopModeChanged && (mode == TtsLoopPlaybackMode.OFF || activePlayback != null)) return
        // The stopped position is kept in currentLocator so a later restart can use it; a null
        // result leaves the old value in place.
        val lastLocator = resetLoopPlayback(clearPendingPolicyResume = false, persistSelection = false)
        lastLocator?.let { currentLocator = it }
        loopModeState.value = mode
        loopModeChanged = true
        loopPlaybackGeneration += 1L
        mediaService.updateLoopPlaybackMode(ttsSessionKey, mode)
        // OFF only stops playback; nothing restarts.
        if (mode == TtsLoopPlaybackMode.OFF) return

        // Loop mode and stop-after-chapter are not combined: a pending chapter stop is reset
        // before the loop restarts.
        if (stopAfterChapterEnabled.value) {
            resetPendingResume(clearPendingResume = true)
            chunkControllerValue.seekToChapter(null)
        }
        // The start position falls back from the live navigator position, to the chapter locator,
        // to the reader's locator, which is never null.
        val startLocator = activeNavigator?.location?.value?.utteranceLocator
            ?: chapterLocatorFlow.value
            ?: locatorFlow.value
        updateLoopPlaybackAnchor(startLocator, "mode_changed")
    }

    fun createPreferencesViewModel(): UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences> =
        UserPreferencesViewModel(scope, preferencesEditor) { preferences ->
            createLocalPreferencesEditor(preferences)
        }

    fun setSelectedLocale(localeState: Locale) {
        isLocaleSelectedByUser = true
        this.localeState.value = localeState
    }

    fun getOfflineVoicesForLanguage(language: String): List<VoiceItem.OfflineVoiceItem> {
        if (!offlineTtsSupported.value) return emptyList()
        if (language !in OfflineLanguages.supportedLanguages) return emptyList()
        return offlineVoicesFlow.value.filter { voice ->
            voice.offlineVoice.lang == language
        }
    }

    fun setStopAfterCurrentChapter(enabled: Boolean) {
        // Setting the current value again does nothing, so repeated toggles don't restart
        // playback.
        if (enabled == stopAfterChapterEnabled.value) return

        if (!enabled) {
            resetPendingResume(clearPendingResume = true)
            val chunkPlaybackReset = chunkControllerValue.seekToChapter(null)
            // The chunk session is restarted only if the chunk reset reports that something
            // changed.
            if (!chunkPlaybackReset) return
            restartChunkSessionForChapterPolicy()
            return
        }

        val resumeLocator = resetLoopPlayback(clearPendingPolicyResume = false) ?: currentLocator
        // The target chapter is taken from the chapter locator, falling back to the reader
        // locator, when the option is turned on.
        chunkPlaybackState = ChunkNavigationUtils.chapterTargetOf(chapterLocatorFlow.value ?: locatorFlow.value)
        nextChapterLocator = null
        stopAfterChapterEnabled.value = true
        // The sleep timer is stopped because stop-after-chapter replaces it.
        timerManager.reset()
        chunkControllerValue.seekToChapter(chunkPlaybackState, resumeLocator)
        // The resume position is kept only if it lies in the target chapter; otherwise
        // currentLocator becomes null and no wait is started.
        currentLocator = resumeLocator
            ?.takeIf { ChunkNavigationUtils.chapterTargetOf(it) == chunkPlaybackState }

        if (currentLocator == null) return
        // The generation is captured now so awaitStopAfterChapter can detect when it has been
        // superseded by a newer change.
        val generation = this@TtsViewModel.generation
        val startLocator = currentLocator ?: return
        scope.launch { awaitStopAfterChapter(generation, startLocator) }
    }

    fun onCleared() {
        val playState = playbackState.value
        val bookId = publication.metadata.identifier
        val sessionPublicationId = mediaService.session.value?.publication?.metadata?.title
        ReaderLogger.debug(
            "TtsViewModel",
            "onCleared playState=$playState, publication=$bookId, session=$sessionPublicationId"
        )
        // The observer is cancelled first so no updates arrive while the controllers below are
        // released.
        observerJob?.cancel()
        filterTypeState.value = VoiceFilterSelection()
        multiRoleVoicePanelUseCase.detachBook()
        chunkControllerValue.close()
        chunkControllerValue.dispose()
        previewController.release()
        ssmlPreviewController.release()
    }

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
        scope.launch {
            val context = resolveMultiRoleEnableContext()
            // A null context means no start position was found; the user is told no text was
            // detected and the panel returns to not enabled.
            if (context == null) {
                ReaderLogger.warn(
                    "TtsViewModel",
                    "onEnableMultiRoleClick ignored: startPosition is null",
                )
                ToastUtils.showShort(R.string.str_multi_role_no_text_detected)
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
                    position = context.position,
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
            timerManager.reset()
        }
    }

    fun handleVoicePanelEvent(event: CalveViaEvent) {
        ReaderLogger.debug(TAG, "onVoicePanelEvent: event=${event::class.simpleName}")
        when (event) {
            CalveViaEvent.PanelShown -> onVoicePanelShown()
            CalveViaEvent.PanelDismissed -> dismissVoicePanel()
            // Passing false starts the enable flow from a panel click rather than a retry, which
            // has its own handler.
            CalveViaEvent.EnableClick -> onEnableMultiRoleClick(false)
            CalveViaEvent.RetryClick -> onRetryMultiRoleClick()
            is CalveViaEvent.SelectPlan -> onSelectMultiRolePlan(
                planType = event.planType,
                planId = event.planId,
            )
            is CalveViaEvent.OpenConfigClick -> Unit
            is CalveViaEvent.PreviewPlanClick -> Unit
        }
    }

    fun selectSingleVoice(voice: VoiceItem.BaseVoiceItem, offlinePreviewSource: String?) {
        // Offline voices are refused while multi-role is available or when the device fails the
        // offline capability check; the call then returns without touching plan or selection
        // state.
        if (
            voice is VoiceItem.OfflineVoiceItem &&
            (
                isMultiRoleAvailable() ||
                    !OfflineTtsDeviceCapability.isEligible(BaseApp.getInstance())
                )
        ) {
            return
        }
        // The book id is read once here so the same value drives both the clear decision and the
        // later sync.
        val currentBookId = bookId
        // A plan must be cleared if one is set or if playback is running, so switching to a single
        // voice never leaves a multi-role plan active.
        val shouldClearPlan = multiRolePlanState.value != null || isPlaying()
        if (shouldClearPlan) {
            previewState.value = MultiRolePlanAction.Clear
            clearMultiRolePlan()
        }
        // The voice is selected only after the plan is cleared, so the new voice is not overridden
        // by the old plan.
        setSelectedVoice(voice = voice, offlinePreviewSource = offlinePreviewSource)
        // The remote selection is reset to NONE with an empty plan id only when something was
        // cleared and the book has an id.
        if (shouldClearPlan && currentBookId != null) {
            syncMultiRoleSelectionAsync(
                currentBookId = currentBookId,
                planType = MultiRolePlanType.NONE,
                planId = "",
                failureLog = "onSelectSingleVoice clear multi role selection failed:",
            )
        }
    }

    fun onSelectMultiRolePlan(planType: MultiRolePlanType, planId: String) {
        // Without a book id there is nothing to attach a plan to, so the selection is ignored,
        // including the preview state.
        val currentBookId = bookId ?: return
        ReaderLogger.info(
            TAG,
            "onSelectMultiRolePlan: bookId=$currentBookId, planType=$planType, planId=$planId"
        )
        previewState.value = MultiRolePlanAction.Select(
            planType = planType,
            planId = planId,
        )
        updateMultiRolePlan(planType = planType, planId = planId)
        // The summary is read right after updatePlanSummary and captured before launching, so the
        // coroutine saves this selection even if the state changes before it runs.
        val summaryToSave = multiRolePlanState.value
        scope.launch {
            savePlanSummary(summaryToSave)
        }
        syncMultiRoleSelectionAsync(
            currentBookId = currentBookId,
            planType = planType,
            planId = planId,
            failureLog = "onSelectMultiRolePlan sync failed:",
        )
    }

    fun clearPlaybackState(
        clearSavedTtsProgress: Boolean,
        keepCompletedState: Boolean,
        clearChapterStopState: Boolean,
        clearLoopState: Boolean,
    ) {
        // Null is passed as the final argument to stopTts.
        stopTts(
            clearSavedTtsProgress,
            keepCompletedState,
            clearChapterStopState,
            clearLoopState,
            null,
        )
    }

    fun getLocaleFlow(): StateFlow<Locale> = localeFlow

    /**
     * This exposes busyFlow under the panel-visible name.
     */
    fun getPanelVisibleFlow(): StateFlow<Boolean> = busyFlow

    fun dismissVoicePanel() {
        ReaderLogger.info(TAG, "onVoicePanelDismissed: stop panel-visible polling")
        multiRoleVoicePanelUseCase.setPanelVisible(false)
    }

    companion object Factory {

        private const val TTS_PREPARE_TIMEOUT_MS = 25_000L
        private const val HIGHLIGHT_ENABLE_DELAY_MS = 60L

        fun create(
            scope: CoroutineScope,
            readerInitData: PublicationHolder,
            menuExpandStateFlow: StateFlow<Boolean>,
            currentPageLocatorFlow: StateFlow<Locator>,
            moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState>,
            bookFilePath: String?,
            initTtsProgressLocatorSource: LocatorSource?,
        ):TtsViewModel? {
            ReaderLogger.error("TtsViewModel","readerInitData: $readerInitData")

            // A view model is created only for a TTS reading source that has TTS init data.
            // Otherwise the cause is logged and null is returned.
            if(readerInitData is TtsReadingSource && readerInitData?.ttsInitData != null){

                val publication = readerInitData.publication
                val bookId = readerInitData.ttsInitData.bookId
                val navigatorFactory = readerInitData.ttsInitData.androidTtsNavigatorFactory
                val mediaService = readerInitData.ttsInitData.mediaServiceFacade
                val remoteNavigatorFactory = readerInitData.ttsInitData.remoteTtsNavigatorFactory
                val offlineNavigatorFactory = readerInitData.ttsInitData.offlineNavigatorFactory
                val preferencesManager = readerInitData.ttsInitData.preferencesManager
                val preferencesEditor = PreferencesEditor(preferencesManager.preferences, scope, preferencesManager::setPreferences)
                val ttsSessionKey = bookId ?: bookFilePath ?: publication.metadata.identifier.orEmpty()

                // Online mode and the prepared-cache flag come from the source's type. The online
                // book source is read only in online mode.
                val isOnlineMode = readerInitData is OnlineReadingSource
                val onlineBookSource = if(isOnlineMode) (readerInitData as OnlineReadingSource).onlineChapterSource else null
                val isPreparedCache = false // no reader state is a prepared-cache source


                val vm= TtsViewModel(
                    scope,
                    publication,
                    bookId,
                    navigatorFactory,
                    remoteNavigatorFactory,
                    offlineNavigatorFactory,
                    mediaService,
                    preferencesEditor,
                    menuExpandStateFlow,
                    currentPageLocatorFlow,
                    moreMenuEmotionEnhancementUiStateFlow,
                    ttsSessionKey,
                    bookFilePath,
                    isPreparedCache,
                    isOnlineMode,
                    onlineBookSource,
                    initTtsProgressLocatorSource,
                )
                // Loop playback is stopped on every new instance before it is returned.
                vm.stopLoopPlayback()
                vm.startObservers()
                vm.startAndroidTtsVoiceInitialization()
                return vm
            }else{
                ReaderLogger.debug("TtsViewModel","readerInitData:null->readerInitData=$readerInitData")
                if (readerInitData is TtsReadingSource) {
                    ReaderLogger.debug("TtsViewModel","readerInitData:null->ttsInitData=${readerInitData.ttsInitData}")
                }

                return null

            }


        }



        private const val TAG = "TtsViewModel"

        private fun createUploadPreparationUseCase(): UploadPreparationUseCase? {
            val bookRepository = Reader.getMediaController()?.bookRepository
                ?: return null
            // Without a book repository there is no upload preparation, and callers must handle
            // null.
            return UploadPreparationUseCase(bookCommunicator = bookRepository)
        }

        private fun createVoicePreviewPlayer(viewModel: TtsViewModel): UrlPreviewPlaybackController {
            return UrlPreviewPlaybackController(
                context = BaseApp.getInstance(),
                coroutineScope = viewModel.scope,
                handleAudioFocusProvider = { isNotBuffering },
            )
        }

        private fun <K : Comparable<K>> entrySortKey(it: Map.Entry<K, *>): K = it.key

        private fun localePriority(languagePriorityByLanguage: Map<String, Int>, it: Map.Entry<String, *>) =
            languagePriorityByLanguage[it.key] ?: Int.MAX_VALUE

        private fun languageSortKey(it: Map.Entry<String, List<Voice>>) = it.key ?: ""

        private fun languagePriority(
            fallbackTtsLocaleLanguage: String,
            it: Map.Entry<String, *>
        ) = when {
            // Matching ignores case, so "EN" and "en" both rank first.
            it.key.equals(fallbackTtsLocaleLanguage, ignoreCase = true) -> 0
            else -> 1
        }

        private fun stopPlayback(viewModel: TtsViewModel) {
            viewModel.stopPlayback()
        }

        private val isNotBuffering
            get() = ReaderRepository.backgroundMusicStore.value.settingsFlow.value.selection !is
                    BackgroundMusicSelection.External

        private fun TtsViewModel.handleNextChapterReady(
            locator: Locator,
        ) {
            // trySend does not suspend, so if locatorChannel cannot take the locator it is
            // dropped.
            locatorChannel.trySend(locator)
        }

        private fun handleNextChapterError(
            viewModel: TtsViewModel,
            locator: Locator,
        ) {
            // After a next-chapter error, playback restarts at the given locator with autoPlay on.
            viewModel.launchPlayback(locator, autoPlay = true)
        }

        private fun isSessionPresent(session: MediaService.Session?): Boolean = session != null
    }
}
