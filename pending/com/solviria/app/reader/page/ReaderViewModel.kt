package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.tts.TtsPlaybackProgressManager
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.reader.utils.ReaderScopeHolder
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.reader.widget.ReaderGuideState
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import effect.ReaderEffect
import feature.emotion.EmotionEnhancementState
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import app.livedata.Event
import app.network.api.ErrorItem
import app.reader.note.BaseNoteItem
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import app.playback.state.PlaybackState
import rag.RagProgress
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.ShowSensitiveCheckDialogUiState

/*
 * ReaderViewModel: its companion object, the message type, and the
 * state flows, live data, events and lazily created helpers that it holds.
 * Nested classes used here and declared elsewhere in the class:
 *   class ReloadReaderEvent
 *   class PageProgressState
 */
class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    /**
     * Holds only the fixed set of translation selection and highlight key names; being a set, each
     * name appears at most once and lookups ignore order.
     */
    companion object {
        // Keys of the translation selection and highlight state
        private val translationSelectionKeys = setOf(
            "translationSelectionTargetLanguage",
            "translationSelectionStartParagraph",
            "translationSelectionStartOffset",
            "translationSelectionStartTextHash",
            "translationSelectionEndParagraph",
            "translationSelectionEndOffset",
            "translationSelectionEndTextHash",
            "translationHighlightCoverageMode",
            "translationHighlightStartParagraph",
            "translationHighlightEndParagraph",
            "translationHighlightSourceStartOffset",
            "translationHighlightSourceEndOffset"
        )
    }

    /**
     * Sealed, so a `when` over a Message is exhaustive without an else branch; ShowText is the
     * only case shown, and adding a case makes such `when` expressions fail to compile until they
     * handle it.
     */
    sealed class Message {
        /**
         * Takes a CharSequence rather than a String, so styled text can be carried through
         * unchanged to whatever displays it.
         */
        class ShowText(val text: CharSequence) : Message()
    }

    /**
     * Starts false on every new instance.
     */
    private var readerInitDataLoaded: Boolean = false
    private var isOnlineFromPreview: Boolean = false
    /**
     * Nullable so that no job and a job handle can be told apart; a finished or cancelled job
     * keeps its handle until the field is reassigned.
     */
    private var progressCheckJob: Job? = null
    private var pageMessageJob: Job? = null
    private var topMenuStateManager: ReaderTopMenuStateManager? = null
    private var isTtsActive: Boolean = false
    private var isPaging: Boolean = false
    private var singleChapterReportJob: Job? = null
    /**
     * Declared lateinit, so reading it before assignment throws
     * UninitializedPropertyAccessException rather than yielding an empty id.
     */
    private lateinit var bookId: String
    private var hasRestoredProgress: Boolean = false
    /**
     * Same lateinit rule as bookId: any read before assignment throws.
     */
    private lateinit var openConfig: OpenConfig
    /**
     * Null until a position is assigned.
     */
    private var currentLocator: Locator? = null

    /**
     * Each mutable flow here is paired with a read-only StateFlow field; as with every lateinit
     * field below, both must be assigned before first use or the access throws.
     */
    private lateinit var locatorFlow: MutableStateFlow<Locator?>
    private lateinit var locatorEvents: StateFlow<Locator?>
    private lateinit var linkState: MutableStateFlow<Link?>
    private lateinit var linkState2: StateFlow<Link?>
    private lateinit var chapterNavFlow: MutableStateFlow<OnlineChapterNavigationState>
    private lateinit var chapterNavState: StateFlow<OnlineChapterNavigationState>
    /**
     * Typed as a read-only List, so it can only be replaced as a whole through this field, not
     * appended to.
     */
    private lateinit var locatorHistory: List<Locator>
    private lateinit var _isReady: MutableStateFlow<Boolean>
    private lateinit var isReadyFlow: StateFlow<Boolean>
    private lateinit var guideState: ReaderGuideState
    private lateinit var isPagingFlow: MutableStateFlow<Boolean>
    /**
     * Held as Lazy<*>, so the star projection means get() returns Any?, and a caller must cast to
     * use the helper; the value is built on first access only.
     */
    private lateinit var lazyBookmarkHelper: Lazy<*>
    private lateinit var _isMenuVisible: MutableStateFlow<Boolean>
    private lateinit var isMenuVisible: StateFlow<Boolean>
    private lateinit var _ttsDisplaySettings: MutableStateFlow<TtsDisplaySettingsUiState>
    private lateinit var ttsDisplaySettings: StateFlow<TtsDisplaySettingsUiState>
    private lateinit var _bookmarks: MutableStateFlow<List<ReaderBookmark>>
    private lateinit var bookmarks: StateFlow<List<ReaderBookmark>>
    private lateinit var isCurrentPageBookmarked: MutableStateFlow<Boolean>
    private lateinit var _topMenuState: MutableStateFlow<ReaderTopMenuUiState>
    private lateinit var _errorBarState: MutableStateFlow<ErrorBarUiState>
    private lateinit var _aiLayoutProcessBarState: MutableStateFlow<AiLayoutProcessBarUiState>
    private lateinit var aiLayoutProcessBarLiveData: LiveData<AiLayoutProcessBarUiState>
    private lateinit var _uploadBarState: MutableStateFlow<ReaderBookUploadBar.State>
    private lateinit var uploadBarLiveData: LiveData<ReaderBookUploadBar.State>
    private lateinit var pageProgressText: MutableStateFlow<PageProgressState>
    private lateinit var pageProgressState: StateFlow<PageProgressState>
    private lateinit var topMenuState: StateFlow<ReaderTopMenuUiState>
    private lateinit var _isRagEntryVisible: MutableStateFlow<Boolean>
    private lateinit var isRagEntryVisible: StateFlow<Boolean>
    private lateinit var _ragProgress: MutableStateFlow<RagProgress>
    private lateinit var ragProgress: StateFlow<RagProgress>
    /**
     * Nullable, unlike the ragProgress flows, so it can be read before any progress has been
     * recorded.
     */
    private var lastRagProgress: RagProgress? = null
    private lateinit var isAiConversationAvailable: StateFlow<Boolean>
    private lateinit var aiConversationUseCase: AiConversationUseCase
    private lateinit var lazyAudio: Lazy<*>
    private lateinit var lazyBook: Lazy<*>
    private lateinit var errorBarLiveData: LiveData<ErrorBarUiState>
    private lateinit var readerScopeHolder: ReaderScopeHolder
    private lateinit var _errorItems: MutableStateFlow<List<ErrorItem>>
    private lateinit var errorItems: StateFlow<List<ErrorItem>>
    private lateinit var lazyHighlight: Lazy<*>
    private lateinit var readingModeUseCase: ReadingModeUseCase
    private lateinit var bookRepositoryLazy: Lazy<*>
    private lateinit var bookMetaLazy: Lazy<*>
    private lateinit var readingMode: StateFlow<ReadingMode>
    /**
     * A plain Flow, not a StateFlow, so it carries no current value to read synchronously; a
     * caller has to collect it.
     */
    private lateinit var readingModeEnabled: Flow<Boolean>
    private lateinit var readingModeBtnState: StateFlow<ReadingModeBtnUiState>
    private lateinit var playbackState: StateFlow<PlaybackState>
    private lateinit var ttsPlaybackProgressUseCase: TtsPlaybackProgressUseCase
    private lateinit var ttsProgressData: StateFlow<TtsPlaybackProgressManager.ProgressData>
    private lateinit var lazyHighlightHelper: Lazy<*>
    private lateinit var ttsProgressHelperLazy: Lazy<*>
    /**
     * A SharedFlow keeps no current value by itself, so an effect emitted while nothing collects
     * is not seen by a later collector unless replay or a buffer is set where the flow is created.
     */
    private lateinit var _effect: MutableSharedFlow<ReaderEffect>
    private lateinit var effect: SharedFlow<ReaderEffect>
    private lateinit var uiEvents: SharedFlow<ReaderUiEvent>
    private lateinit var eventChannel: EventChannel<Message>
    private lateinit var _ttsViewModel: MutableStateFlow<TtsViewModel>
    private lateinit var ttsViewModel: StateFlow<TtsViewModel>
    private lateinit var ttsHelperLazy: Lazy<*>
    private lateinit var _colorHighlights: MutableStateFlow<List<Highlight>>
    private lateinit var noteItems: LiveData<List<BaseNoteItem>>
    private lateinit var _annotations: MutableStateFlow<List<Highlight>>
    private lateinit var _ttsAnnotations: MutableStateFlow<List<Highlight>>
    private lateinit var messageFlow: MutableStateFlow<String?>
    private lateinit var highlightStoreLazy: Lazy<*>
    private lateinit var noteStoreLazy: Lazy<*>
    /**
     * Wrapped in Event so an observer that re-subscribes does not act again on a value it already
     * handled; the same holds for the other Event-typed LiveData fields below.
     */
    private lateinit var _dismissMenuEvent: MutableLiveData<Event<Unit>>
    private lateinit var dismissMenuEvent: LiveData<Event<Unit>>
    private lateinit var _closeReaderEvent: MutableLiveData<Event<Unit>>
    private lateinit var closeReaderEvent: LiveData<Event<Unit>>
    private lateinit var _showEditNoteDialog: MutableLiveData<Event<ShowEditNoteDialogUiState>>
    private lateinit var showEditNoteDialog: LiveData<Event<ShowEditNoteDialogUiState>>
    private lateinit var _showSingleNoteDialog: MutableLiveData<Event<ShowSingleNoteDialogUiState>>
    private lateinit var showSingleNoteDialog: LiveData<Event<ShowSingleNoteDialogUiState>>
    private lateinit var _showLoadingEvent: MutableLiveData<Event<Boolean>>
    private lateinit var showLoadingEvent: LiveData<Event<Boolean>>
    private lateinit var _fullScreenEvent: MutableLiveData<Event<Boolean>>
    private lateinit var fullScreenEvent: LiveData<Event<Boolean>>
    private lateinit var _remindDialog: MutableLiveData<Event<RemindDialogUiState>>
    private lateinit var remindDialog: LiveData<Event<RemindDialogUiState>>
    private lateinit var _jumpLocator: MutableLiveData<Event<JumpLocatorUiState>>
    private lateinit var jumpLocator: LiveData<Event<JumpLocatorUiState>>
    /**
     * Not wrapped in Event, unlike its neighbours, so every new observer receives the latest state
     * again.
     */
    private lateinit var emotionEnhancementState: MutableLiveData<EmotionEnhancementState>
    /**
     * Plain state, not an Event, so the prompt value is redelivered to each new observer.
     */
    private lateinit var _jumpBackPrompt: MutableLiveData<JumpBackPromptUiState>
    private lateinit var jumpBackPrompt: LiveData<JumpBackPromptUiState>
    private lateinit var currentLocatorFlow: MutableStateFlow<Locator?>
    private lateinit var currentLocatorState: StateFlow<Locator?>
    private lateinit var _reloadReaderEvent: MutableStateFlow<ReloadReaderEvent>
    private lateinit var chapterTitle: StateFlow<String>
    private lateinit var catalogueRefreshFlow: MutableSharedFlow<Event<Unit>>
    private lateinit var catalogueRefreshEvents: SharedFlow<Event<Unit>>
    private lateinit var _showSensitiveCheckDialog: MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>
    private lateinit var showSensitiveCheckDialog: LiveData<Event<ShowSensitiveCheckDialogUiState>>
    private lateinit var _showGenerateShareDialog: MutableLiveData<Event<ShowGenerateShareDialogUiState>>
    private lateinit var showGenerateShareDialog: LiveData<Event<ShowGenerateShareDialogUiState>>
    private lateinit var shareHelperLazy: Lazy<*>
    private lateinit var isSearchPanelVisible: MutableStateFlow<Boolean>
    /**
     * Nullable rather than lateinit, so its absence is checked with null and reading it never
     * throws.
     */
    private var tableOfContents: List<Link>? = null
    private lateinit var tocHelperLazy: Lazy<*>
    /**
     * Both callbacks take a Highlight despite their chapter names, and being lateinit each must be
     * assigned before it is invoked.
     */
    private lateinit var onChapterSelected: (Highlight) -> Unit
    private lateinit var onChapterDeselected: (Highlight) -> Unit
}
