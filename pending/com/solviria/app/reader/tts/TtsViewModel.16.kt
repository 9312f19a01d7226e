package com.solviria.app.reader.tts

import android.speech.tts.Voice
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.tts.offline.OfflineTtsDeviceCapability
import com.solviria.app.reader.tts.offline.OfflineTtsException
import com.solviria.app.reader.tts.remotetts.TtsEngineError
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.utils.extensions.mapStateIn
import com.solviria.app.reader.widget.voice.TtsMenuStateListener
import com.solviria.reader.nativ.online.OnlineBookSource
import feature.emotion.EmotionEnhancementState
import eventbus.EventBus
import events.CloneVoiceEvent
import app.tts.filter.FilterVoiceButtonState
import app.tts.filter.ResetIvState
import app.tts.filter.VoiceFilterSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import app.playback.state.PlaybackState
import selection.TtsSelection
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

// Wires up the TTS state of a reader: voice lists and filters, offline model state,
// loop mode, previews and the locators of the current utterance.
@OptIn(ExperimentalCoroutinesApi::class)
class TtsViewModel private constructor(
    private val viewModelScope: CoroutineScope,
    private val publication: Publication,
    private val bookTitle: String,
    private val androidTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val remoteTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, TtsEngineError, AndroidTtsEngine.Voice>,
    private val offlineTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, OfflineTtsException, AndroidTtsEngine.Voice>,
    private val mediaServiceFacade: MediaServiceFacade,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val menuExpandStateFlow: StateFlow<Boolean>,
    private val currentPageLocatorFlow: StateFlow<Locator?>,
    private val moreMenuEmotionEnhancementUiStateFlow: StateFlow<EmotionEnhancementState>,
    private val bookId: String?,
    private val bookFilePath: String?,
    private val isPdfBook: Boolean,
    private val isNativeReader: Boolean,
    private val nativeOnlineChapterSource: OnlineBookSource,
    private val initTtsProgressLocatorSource: LocatorSource?
) : TtsNavigator.Listener, TtsMenuStateListener {

    private var offlineVoicesLoaded = false
    /**
     * 0 means no locator update has been recorded yet.
     */
    private var lastLocatorUpdateTime = 0L
    private var offlineVoiceLoadJob: Job? = null
    private var hasStartedPlayback = false

    private val languageFlow: StateFlow<ReaderLanguageResolver.ContentLanguageState> =
        ReaderLanguageResolver.resolve(publication)

    /**
     * A saved locale wins over the default one. It is read once at construction.
     */
    private var localeState: MutableStateFlow<Locale> = MutableStateFlow(getSavedLocale() ?: getDefaultLocale())
    private val localeFlow: StateFlow<Locale> = localeState.asStateFlow()

    private val timerManager: TimerManager = TimerManager(viewModelScope, menuExpandStateFlow) { onSleepTimerFinished() }

    private val busyState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = busyState.asStateFlow()

    // Falls back to the file path, then the publication identifier, then the first link's URL.
    private val bookIdentifier: String = bookId
        ?: bookFilePath
        ?: publication.o().g()
        ?: publication.r().firstOrNull()?.o().toString()

    private val loopModeState = MutableStateFlow(TtsLoopPlaybackMode.OFF)
    val loopPlaybackMode: StateFlow<TtsLoopPlaybackMode> = loopModeState.asStateFlow()

    /**
     * Lazy, so `this` reaches ChunkController only after construction has finished.
     */
    private val chunkController: ChunkController by lazy { ChunkController(this) }

    private val onlineFilterState = MutableStateFlow(FilterVoiceButtonState(true, true) { onOnlineFilterClick() })
    val onlineFilter: StateFlow<FilterVoiceButtonState> = onlineFilterState.asStateFlow()

    private val offlineFilterState = MutableStateFlow(FilterVoiceButtonState(false, false) { onOfflineFilterClick() })
    val offlineFilter: StateFlow<FilterVoiceButtonState> = offlineFilterState.asStateFlow()

    private val offlineVoicesAvailableState = MutableStateFlow(false)
    private val offlineModelReadyState = MutableStateFlow(false)

    private val offlineDownloadState = MutableStateFlow<OfflineModelDownloadDTO?>(null)
    val offlineModelDownloadDTO: StateFlow<OfflineModelDownloadDTO?> = offlineDownloadState.asStateFlow()

    private val selectionMutex = Mutex()

    private val resetButtonState = MutableStateFlow(ResetIvState(true) { onResetClick() })

    private var playbackStateSource: MutableStateFlow<PlaybackState> = MutableStateFlow(PlaybackState.Idle)
    val playbackState: StateFlow<PlaybackState> = playbackStateSource.asStateFlow()

    val resetButton: StateFlow<ResetIvState> = resetButtonState.asStateFlow()

    private val systemVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private val catalogVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var onlineVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var customVoiceListState = MutableStateFlow<List<VoiceItem>>(emptyList())

    private val offlineVoicesFlow = MutableStateFlow<List<VoiceItem.OfflineVoiceItem>>(emptyList())
    val offlineVoices: StateFlow<List<VoiceItem.OfflineVoiceItem>> = offlineVoicesFlow.asStateFlow()

    /**
     * Offline TTS needs both device support and an available engine. isSupported gives a
     * synchronous start value until both flows have emitted.
     */
    val offlineTtsSupported: StateFlow<Boolean> = combine(
        OfflineTtsDeviceCapability.supportStateFlow(),
        OfflineTtsDeviceCapability.supportsOfflineTts(BaseApp.instance),
    ) { deviceSupported, engineAvailable ->
        deviceSupported && engineAvailable
    }.stateIn(viewModelScope, SharingStarted.Eagerly, OfflineTtsDeviceCapability.isSupported(BaseApp.instance))

    private val filterTypeState = MutableStateFlow(VoiceFilterSelection())
    val filterType: StateFlow<VoiceFilterSelection> = filterTypeState.asStateFlow()

    /**
     * Each event is paired with the list before it, so onCloneVoicesChanged runs only when the
     * clone list really differs. The (empty, empty) seed is emitted first and never triggers it.
     * Collection, and so the callback, stops 5 s after the last subscriber leaves, and restarts
     * from the seed when a new one arrives.
     */
    private val cloneVoiceItemListFlow: StateFlow<List<VoiceItem.CloneVoiceItem>> =
        EventBus.of(CloneVoiceEvent::class.java).stateFlow()
            .scan(Pair(emptyList<VoiceItem.CloneVoiceItem>(), emptyList<VoiceItem.CloneVoiceItem>())) { (_, current), event ->
                current to event.voices
            }
            .onEach { (previous, current) ->
                if (previous != current) onCloneVoicesChanged(current)
            }
            .map { it.second }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000L), emptyList())

    /**
     * The order is online, then custom, then clone voices. Voices are concatenated without
     * removing duplicates.
     */
    val allVoiceList: StateFlow<List<VoiceItem>> =
        combine(onlineVoiceListState, customVoiceListState, cloneVoiceItemListFlow) { online, custom, clones ->
            online + custom + clones
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val activeProductState = MutableStateFlow<VoiceItem?>(null)
    val inUseVoice: StateFlow<VoiceItem?> = activeProductState.asStateFlow()

    private val selectedPlanState = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)
    val selectedPlan: StateFlow<MultiRoleVoicePlanSummary?> = selectedPlanState.asStateFlow()

    private val pendingRequestState = MutableStateFlow<PendingRequest?>(null)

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
            .stateIn(viewModelScope, SharingStarted.Eagerly, TtsSelection.None)

    /**
     * Emits only on a real change of the derived flag, not on every menu state update. It starts
     * false.
     */
    val isEmotionEnhancementEnabled: StateFlow<Boolean> =
        moreMenuEmotionEnhancementUiStateFlow
            .map { state -> isEmotionEnhancementActive(state) }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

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
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val planPlayStateCache: MutableMap<String, StateFlow<Boolean>> = mutableMapOf()
    private val planProgressCache: MutableMap<String, StateFlow<Float>> = mutableMapOf()

    private val voicePreviewPlayer by lazy { createVoicePreviewPlayer() }
    private val planPreviewPlayer by lazy { createPlanPreviewPlayer() }

    private val released = AtomicBoolean(false)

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
        }.launchIn(viewModelScope)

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
                ReaderLogger.i(
                    "TtsViewModel",
                    "Offline voice filter visibility changed: visible=" + visible + ", systemVoices=" + systemVoiceListState.value +
                        ", catalogVoices=" + catalogVoiceListState.value
                )
            }.launchIn(viewModelScope)

        // These run during construction, before the properties declared below are set. Anything
        // they touch synchronously must be declared above this block.
        observeVoiceLists()
        observeMultiRolePlans()
        observePlaybackState()
    }

    private val playbackTracker = PlaybackProgressTracker()

    /**
     * receiveAsFlow hands each event to exactly one collector. With BUFFERED, sends do not suspend
     * until the buffer fills.
     */
    private val eventChannel = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = eventChannel.receiveAsFlow()

    private val seekLocatorChannel = Channel<Locator>(Channel.BUFFERED)
    val seekLocatorEvents: Flow<Locator> = seekLocatorChannel.receiveAsFlow()

    private val sessionController by lazy { createSessionController() }
    private val defaultPreferences by lazy { AndroidTtsPreferences() }
    private val notificationHelper by lazy { createNotificationHelper() }
    private val audioFocusHelper by lazy { createAudioFocusHelper() }

    val isSessionActive: StateFlow<Boolean> =
        mediaServiceFacade.session.mapStateIn(viewModelScope) { session -> session != null }

    /**
     * flatMapLatest drops the old session's locator stream when the session changes. A null
     * session is passed to navigatorLocatorFlow too.
     */
    val navigatorLocator: StateFlow<Locator?> = mediaServiceFacade.session
        .flatMapLatest { session -> navigatorLocatorFlow(session) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val ttsProgressLocator = MutableStateFlow<Locator?>(null)

    init {
        viewModelScope.launch {
            // Loaded asynchronously, so utterance locators may arrive and set this before, or
            // after, the saved progress.
            ttsProgressLocator.value = initTtsProgressLocatorSource?.load(publication)
        }
    }

    private val pendingJumpLocator = MutableStateFlow<Locator?>(null)

    /**
     * This flow is cold and its onEach has side effects: clearing the jump, storing progress and
     * calling onUtteranceLocatorChanged. Each extra collector would run them again. Here it is
     * collected once, eagerly, through utteranceHighlight.
     */
    private val currentUtteranceLocator: Flow<Locator?> = mediaServiceFacade.session
        .flatMapLatest { session -> utteranceLocatorFlow(session) }
        .onEach { locator ->
            // Drop the pending jump once playback has reached it.
            if (locator != null && isSameLocator(locator, pendingJumpLocator.value)) {
                pendingJumpLocator.value = null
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
            pending ?: utterance.takeIf { state !is PlaybackState.Idle }
        }
            .scan(null as Locator?) { previous, current -> current ?: previous }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val playbackLocator: StateFlow<Locator?> = mediaServiceFacade.session
        .flatMapLatest { session -> playbackLocatorFlow(session) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val playbackPositionMs = MutableStateFlow(0L)
}
