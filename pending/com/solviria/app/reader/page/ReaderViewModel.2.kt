package com.solviria.app.reader.page

import action.ReaderAction
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.TopMenuItemsUiState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.utils.ReaderScopeHolder
import com.solviria.app.reader.widget.JumpResourceHelper
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.reader.widget.ReaderGuideState
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import emotion.EmotionEnhancementUiState
import app.network.api.ErrorItem
import app.reader.highlight.Highlight
import jump.JumpModeData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import app.reader.note.BaseNoteItem
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import app.playback.state.PlaybackState
import app.share.ui.ShowSensitiveCheckDialogUiState

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2, PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2, SearchContentSubViewModel.Listener {

    private var isPrepared = false
    private var lastLocator: Locator? = null

    init {
        // Runs before any property initializer below, so the shared session state is cleared
        // before the flows and use cases built from it are created.
        ReaderRepository.sessionState().reset()
    }

    private val _currentLocatorFlow = MutableStateFlow<Locator?>(null)
    val currentLocatorFlow = _currentLocatorFlow.asStateFlow()
    private val _currentLinkFlow = MutableStateFlow<Link?>(null)
    val currentLinkFlow = _currentLinkFlow.asStateFlow()
    private val _onlineChapterNavigationState = MutableStateFlow<OnlineChapterNavigationState?>(null)
    val onlineChapterNavigationState = _onlineChapterNavigationState.asStateFlow()
    private val locatorHistory: MutableList<Locator> = ArrayList()
    /**
     * The menu starts out visible; pageTopBarVisible exposes this same flow, so changes show up in
     * both.
     */
    internal val isMenuVisibleFlow = MutableStateFlow(true)
    val pageTopBarVisible: StateFlow<Boolean> = isMenuVisibleFlow
    private val jumpData = JumpResourceHelper()
    private val isPagingFlow = MutableStateFlow(false)
    private val searchSubViewModel by lazy { SearchContentSubViewModel(this) }
    private val _isContentReadyFlow = MutableStateFlow(false)
    val isContentReady = _isContentReadyFlow.asStateFlow()
    private val ttsDisplaySettingsState = MutableStateFlow(TtsDisplaySettingsUiState())
    val ttsDisplaySettingsFlow = ttsDisplaySettingsState.asStateFlow()
    internal val bookmarksFlow = MutableStateFlow<List<ReaderBookmark>>(emptyList())
    val bookmarks = bookmarksFlow.asStateFlow()
    private val isBookmarkedFlow = MutableStateFlow(false)
    /**
     * The top menu starts with no items set and both flags false until a state update arrives.
     */
    private val uiState = MutableStateFlow(ReaderTopMenuUiState(TopMenuItemsUiState(null, false, null, false)))
    private val contentState = MutableStateFlow(ErrorBarUiState("", false, false, null, null, false))
    val _fluencyLayoutProgressData = MutableStateFlow(AiLayoutProcessBarUiState("", false))
    val pageInfoLiveData = _fluencyLayoutProgressData.asLiveData()
    private val uploadBarState = MutableStateFlow<ReaderBookUploadBar.UploadState>(ReaderBookUploadBar.UploadState.Idle)
    val bookUploadStatus = uploadBarState.asLiveData()
    private val messageFlow = MutableStateFlow<ReloadReaderEvent?>(null)
    val onReaderMessage = messageFlow.asStateFlow()
    val pageUiState = uiState.asStateFlow()
    val issearchingFlow = MutableStateFlow(false)
    val searchflowUiState = issearchingFlow.asStateFlow()
    private val pendingActionFlow = MutableStateFlow<PlaybackState>(PlaybackState.StoppedState)
    val pendingActionState = pendingActionFlow.asStateFlow()
    private var currentTheme: PlaybackState = PlaybackState.StoppedState
    /**
     * True only while the top menu is shown and no search is running; the upstream is kept alive
     * for 5 seconds after the last subscriber leaves, so a brief rotation does not restart it.
     */
    private val pdfBottomRightConvertBtnUiState: StateFlow<Boolean> =
        combine(pageUiState, searchflowUiState) { topMenuState, isSearching ->
            topMenuState.isShow && !isSearching
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val aiConversationUseCase = AiConversationUseCase(viewModelScope)
    private val emotionEnhancementUseCase by lazy { EmotionEnhancementUseCase(viewModelScope) }
    private val readingModeGuideUseCase by lazy { ReaderEntryGuideUseCase(viewModelScope) }
    private val pageStateLive = contentState
        .asLiveData()
    private val coroutineHelper = ReaderScopeHolder(viewModelScope)

    private val annotationsFlow = MutableStateFlow<List<ErrorItem>>(emptyList())
    private val annotations: StateFlow<List<ErrorItem>> = annotationsFlow.asStateFlow()

    private val availableFonts by lazy { loadAvailableFonts() }

    private val readingModeUseCase = ReadingModeUseCase(viewModelScope)

    private val annotationUseCase by lazy { AnnotationUseCase() }
    private val fontSettingsUseCase by lazy { FontSettingsUseCase(viewModelScope) }
    private val readingModeFlow = readingModeUseCase.readingModeFlow
    private val shouldShowEntryGuideFlow: Flow<Boolean> =
        readerEntryGuideEligibility(readingModeFlow, readingModeUseCase.ttsReadyFlow, searchflowUiState, isPagingFlow)
    private val contentStateFlow =
        readingModeUseCase
            .readingModeBtnUiStateFlow
    val emotionEnhancementState: StateFlow<EmotionEnhancementUiState> = emotionEnhancementUseCase.state

    /**
     * The TTS progress use case receives the top bar visibility flow, so its progress data can
     * react when the menu is shown or hidden.
     */
    private val ttsProgressUseCase = TtsPlaybackProgressUseCase(viewModelScope, pageTopBarVisible)
    val ttsProgressData: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> = ttsProgressUseCase.data

    private val ragUseCase by lazy {
        createRagUseCase(
            navigatorAdapter = ragNavigatorAdapter,
        )
    }
    private val listenReadSyncManager by lazy { ListenReadSyncManager() }
    /**
     * The shared flow is created with a buffer argument of 1, which lets one action be emitted
     * ahead of a slower collector.
     */
    private val _readerActionFlow = createSharedFlow<ReaderAction>(1)
    val readerActionFlow = _readerActionFlow.asSharedFlow()
    private val readerEvents = ReaderRepository.readerEvents()
    /**
     * The channel is buffered, so UI events sent while no collector is active wait in the buffer
     * up to its capacity instead of suspending the sender.
     */
    private val eventChannel = EventChannel<ReaderUiEvent>(Channel(Channel.BUFFERED), viewModelScope)

    init {
        // The voice list is loaded first and readerEvents is collected only after it returns,
        // because collect suspends this coroutine; events emitted while the load is running are
        // not handled here.
        viewModelScope.launch {
            // Items coded "other" are left out of the list.
            annotationsFlow.value = ReaderRepository.loadRemoteVoices()
                .filter { it.code != "other" }
            readerEvents.collect { event -> handleReaderEvent(event) }
        }
        // Every action emitted on readerActionFlow is dispatched from here, so code that emits an
        // action needs no other handler.
        viewModelScope.launch { readerActionFlow.collect { action -> dispatchReaderAction(action) } }
        viewModelScope.launch {
            // With no analytics object or no access flow, the safe calls skip collection entirely
            // and this coroutine ends at once.
            Reader.analytics?.bookAccess?.accessInfoFlow
                ?.collectLatest { bookAccessInfo ->
                    handleSearchStateFromRepo(bookAccessInfo)
                }
        }
        viewModelScope.launch {
            // collectLatest cancels the work for the previous link when a new one arrives, so only
            // the most recent link is applied if the link changes quickly.
            currentLinkFlow.collectLatest { link -> applyLinkFromState(this@launch, link) }
        }
        viewModelScope.launch {
            Reader.analytics?.purchase?.purchaseFlow
                ?.collectLatest { purchaseState ->
                    handlePurchaseStateFromRepo(purchaseState)
                }
        }
        viewModelScope.launch {
            // observeForever is not tied to a lifecycle owner, so this observer stays registered
            // for as long as the search state object lives; a null value only logs and changes
            // nothing.
            searchSubViewModel.searchState.observeForever { searching ->
                when (searching) {
                    true -> {
                        ReaderLogger.debug(
                            "ReaderViewModel",
                            "searchState:true! thread=" + Thread.currentThread().name
                        )
                        searchSubViewModel.setSearching(true)
                        setExpanded(false)
                        interventionManager.setActive(InterventionSource.SEARCH, true)
                    }

                    false -> {
                        ReaderLogger.debug(
                            "ReaderViewModel",
                            "searchState:false! thread=" + Thread.currentThread().name
                        )
                        searchSubViewModel.setSearching(false)
                        setExpanded(true)
                        interventionManager.setActive(InterventionSource.SEARCH, false)
                    }

                    null -> {
                        ReaderLogger.debug(
                            "ReaderViewModel",
                            "searchState:No action thread=" + Thread.currentThread().name
                        )
                    }
                }
            }
        }
    }

    private val _ttsViewModelFlow = MutableStateFlow<TtsViewModel?>(null)
    val ttsViewModelFlow = _ttsViewModelFlow.asStateFlow()
    private val bookmarkUseCase by lazy {
        // The same bookmark flows exposed by this class are handed to the use case, so its updates
        // show up directly in bookmarks.
        BookmarkUseCase(viewModelScope, bookmarksFlow, isBookmarkedFlow)
    }
    private val _highlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    /**
     * Highlights are mapped to note items lazily; with no observer for 5 seconds the mapping
     * stops, and it starts again from an empty list.
     */
    val noteItems: LiveData<List<BaseNoteItem>> = _highlightsFlow
        .map { highlights -> toNoteItems(highlights) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        .asLiveData()
    private val _searchHighlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    private val _ttsHighlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    private var _searchKeywordFlow = MutableStateFlow("")
    private val readerEntryGuideCoordinator by lazy { ReaderEntryGuideCoordinator(this) }
    /**
     * The RAG use case above reads this adapter inside its own lazy block, so the adapter is
     * created only on first access, after construction is done.
     */
    private val ragNavigatorAdapter: RagNavigatorAdapter by lazy { RagNavigatorAdapter(viewModelScope) }

    private val _refreshPageEvent = MutableLiveData<Event<Unit>>()
    val refreshPageEvent: LiveData<Event<Unit>> = _refreshPageEvent
    private val _refreshMenuEvent = MutableLiveData<Event<Unit>>()
    val refreshMenuEvent: LiveData<Event<Unit>> = _refreshMenuEvent
    private val _showSingleNoteDialogEvent = MutableLiveData<Event<ShowSingleNoteDialogUiState>>()
    val showSingleNoteDialogEvent: LiveData<Event<ShowSingleNoteDialogUiState>> = _showSingleNoteDialogEvent
    private val _showEditNoteDialogEvent = MutableLiveData<Event<ShowEditNoteDialogUiState>>()
    val showEditNoteDialogEvent: LiveData<Event<ShowEditNoteDialogUiState>> = _showEditNoteDialogEvent
    private val _menuVisibilityEvent = MutableLiveData<Event<Boolean>>()
    val menuVisibilityEvent: LiveData<Event<Boolean>> = _menuVisibilityEvent
    private val _loadingEvent = MutableLiveData<Event<Boolean>>()
    val loadingEvent: LiveData<Event<Boolean>> = _loadingEvent
    private val _remindDialogEvent = MutableLiveData<Event<RemindDialogUiState>>()
    val remindDialogEvent: LiveData<Event<RemindDialogUiState>> = _remindDialogEvent
    private val _jumpLocatorEvent = MutableLiveData<Event<JumpLocatorUiState>>()
    val jumpLocatorEvent: LiveData<Event<JumpLocatorUiState>> = _jumpLocatorEvent
    private val jumpModeData = MutableLiveData<JumpModeData>()
    private val _jumpBackPromptState = MutableLiveData(JumpBackPromptUiState())
    val jumpBackPromptState: LiveData<JumpBackPromptUiState> = _jumpBackPromptState
    /**
     * The page locator starts from a default locator rather than null, so collectors never have to
     * check for null.
     */
    private val _pageLocatorFlow = MutableStateFlow(Locator.f.a())
    val pageLocatorFlow = _pageLocatorFlow.asStateFlow()
    private val _pageProgressFlow = MutableStateFlow(PageProgressState())

    /**
     * The page info text is rebuilt whenever progress, link, font size, font scale or bookmark
     * state changes. Eager sharing keeps it current even with no subscriber, and it holds an empty
     * string until the first combined value arrives.
     */
    private val currentPageInfoTextFlow = combine(
        _pageProgressFlow,
        currentLinkFlow,
        ReaderPreference.fontSizeFlow(),
        ReaderPreference.fontScaleFlow(),
        isBookmarkedFlow
    ) { progress, link, fontSize, scale, isBookmarked ->
        buildPageInfoText(progress, link, fontSize, scale, isBookmarked)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _dataUpdatedEventFlow =
        MutableSharedFlow<Event<Unit>>()
    val dataUpdatedEventFlow =
        _dataUpdatedEventFlow.asSharedFlow()

    private val clickActionState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    val clickAction: LiveData<Event<ShowSensitiveCheckDialogUiState>> = clickActionState

    init {
        messageEvent = MutableLiveData()
        annotationLiveData = messageEvent
        // observeForever is not tied to a lifecycle owner; every value posted to jumpModeData goes
        // to handleJumpModeData for as long as this object lives.
        jumpModeData.observeForever { data -> handleJumpModeData(data) }
    }

    private val bookUploadController by lazy { ReaderGuideState(viewModelScope) }

    init {
        _isRefreshingFlow = MutableStateFlow(false)
        emptyBookmarks = emptyList()
        cachedDefaultsLazy = lazy { loadDefaults() }
        onPrimaryAction = { handlePrimaryAction(it) }
        onSecondaryAction = { handleSecondaryAction(it) }
    }
}
