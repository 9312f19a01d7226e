/*
 * Keeps the state of a book reader screen and turns page, selection and menu events into state
 * flows and one-shot LiveData events that the screen observes. loadReaderInitData opens the book
 * through ReaderRepository, builds the TTS model and the ReaderTopMenuStateManager, and then
 * starts the collectors for locator, TTS, bookmarks, highlights, upload and AI layout; many
 * methods read these objects through null checks, so that method must run first. The navigators
 * report each shown page through onPageChanged or updatePageMetrics into currentLocatorFlow and
 * _pageProgressFlow. From there the page is saved as progress, and the same state drives the
 * footer progress text, bookmark lookup, jump-back tracking and the catalogue selection.
 * Highlights and bookmarks live in repositories reached through Reader.getMediaController(), and
 * this class mirrors them into local flows grouped by style and by book.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.manager.rag.RagStateMapper
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import org.readium.r2.shared.publication.txt.charEndOffsetInChapter
import org.readium.r2.shared.publication.html.packagePath
import org.readium.r2.shared.publication.html.fullCfi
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
import app.theme.isSystemNightMode
import rag.RagProgress
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.ShowSensitiveCheckDialogUiState
import action.ReaderAction
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference
import reader.session.JumpModeData
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import android.net.Uri
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.usecase.EmotionEnhancementUseCase
import com.solviria.app.reader.utils.ReaderLanguageResolver
import org.readium.r2.shared.util.cfi.CFIUtil
import app.reader.service.ReadingIntervalRecord
import selection.EnhancedSelectionData
import app.event.ShowEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.resource.R
import reader.session.TtsReadingSource
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.reader.utils.extensions.mapStateIn
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import app.event.ClickEvent
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.publication.txt.chapterIndex
import org.readium.r2.shared.publication.txt.charOffsetInChapter
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import app.event.ResultEvent
import reader.session.OnlineReadingSource
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.manager.rag.RagUseCase
import kotlin.math.abs
import kotlin.math.roundToInt
import org.readium.r2.shared.publication.services.content.ContentService
import com.blankj.utilcode.util.IntentUtils
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import org.readium.r2.shared.publication.txt.toTxtDocumentLocator
import org.readium.r2.shared.publication.txt.toReadiumLocator
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.translation.LanguageCodes
import com.solviria.app.reader.utils.extensions.fixLocatorTotalProgression
import org.readium.r2.navigator.Decoration
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import kotlin.Lazy
import app.model.ReaderBookFileType as BookOriginType
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.utils.DocumentUriUtils
import org.readium.r2.shared.util.Try
import android.app.Activity
import androidx.core.content.ContextCompat
import com.solviria.app.reader.BookDisplayInfo
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import book.transfer.TaskResult
import com.solviria.app.reader.page.note.SelectionOperateData
import kotlinx.coroutines.CoroutineScope
import com.solviria.app.reader.utils.extensions.findCurChapterLink
import com.solviria.app.reader.utils.extensions.findCurChapterLinkSync
import com.solviria.app.reader.utils.extensions.findLinkByLocator
import com.solviria.app.reader.utils.extensions.findNextChapterLink
import org.readium.r2.navigator.NavigatorFragment
import com.solviria.reader.nativ.legado.model.ReadBook
import app.reader.service.ReaderBookRepository
import com.solviria.app.reader.utils.extensions.findPreChapterLink
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.core.extensions.parseHtml
import com.solviria.app.reader.LocatorSource
import kotlinx.coroutines.delay
import org.readium.r2.navigator.HyperlinkNavigator
import reader.session.PlaceholderReaderState
import reader.session.PublicationHolder
import app.network.api.ErrorCollectionRequest
import com.solviria.app.reader.page.uistate.TranslationButtonUiState
import org.readium.r2.shared.util.Language
import app.model.ReaderTheme
import android.content.Context
import com.solviria.app.reader.data.model.ui.VoiceItemType
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.translation.TranslationConfig
import reader.session.EpubReaderState
import reader.session.PdfReaderState
import reader.session.TxtReaderState
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import android.app.Application
import androidx.lifecycle.SavedStateHandle
import javax.inject.Inject
import com.solviria.reader.nativ.codec.NativeChapterLocations
import com.solviria.app.reader.page.uistate.ConvertEbookUiState

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import org.readium.r2.shared.sdk.ReadiumSdk
import com.solviria.app.reader.widget.note.buildNoteItems
import com.solviria.app.reader.ReadingBookInfo

/*
 * ReaderViewModel: its companion object, the message type, and the
 * state flows, live data, events and lazily created helpers that it holds.
 * Nested classes used here and declared elsewhere in the class:
 *   class ReloadReaderEvent
 *   class PageProgressState
 */
class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener, TxtNavigatorFragment.Listener,
    SearchContentSubViewModel.SearchContentCallback {

    /**
     * translationSelectionKeys is the set of otherLocations keys that marks a locator as a
     * translation annotation. isTranslationAnnotation and hasTrackedLocatorKey test for exactly
     * these keys, and buildTranslationAttributes copies exactly these keys when highlights are
     * merged.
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
            /**
             * Log tag for this class; several methods pass the same text as a literal instead.
             */
            private const val TAG = "ReaderViewModel"
        /** How long the menu stays open before it collapses by itself. */
        private const val AUTO_COLLAPSE_DELAY_MILLIS = 3000L
        /** Characters of context kept on each side of a bookmark's text. */
        private const val BOOKMARK_TEXT_CONTEXT_LIMIT = 24
        /**
         * When there is no media controller or no share repository, this falls back to a LiveData
         * that always holds false, so observers still get a value. Otherwise it converts the share
         * repository's share-state flow with asLiveData, which collects only while the LiveData
         * has active observers.
         */
        private fun observeTtsReady(): LiveData<Boolean> =
            Reader.getMediaController()?.shareRepository?.observeShareState()?.asLiveData()
                ?: MutableLiveData(false)

        /**
         * Joins the relation's match type and the target highlight's complete CFI with a colon,
         * for example EQUAL:<complete cfi>.
         */
        private fun formatCfiRelation(result: CfiRelationAnalyzer.CfiRelationResult): CharSequence =
            "${result.matchType}:${result.target.completeCfi}"

    }

    /**
     * Messages that eventChannel delivers to the screen. handleReaderEvent sends ShowText with the
     * text encoding a TXT book fell back to. shouldFollowInternalLink sends Text with the content
     * of a footnote.
     */
    sealed class Message {
        class ShowText(val text: CharSequence) : Message()
            class Text(val text: CharSequence) : Message()
    }

    /**
     * Set to true at the end of loadReaderInitData and again in onLoadReaderInitDataComplete.
     * delayCollapseMenu does nothing until it is true, so the menu cannot auto-collapse while the
     * book is still opening.
     */
    private var readerInitDataLoaded: Boolean = false
    private var isOnlineFromPreview: Boolean = false
    private var progressCheckJob: Job? = null
    private var pageMessageJob: Job? = null
    /**
     * Created in loadReaderInitData and null before that. Every caller reaches it through ?., so
     * the confirm-dialog callbacks (convert, AI layout, layout switches) do nothing until the book
     * is open.
     */
    private var topMenuStateManager: ReaderTopMenuStateManager? = null
    /**
     * Set by beginTtsPlaybackPreparation and cleared by stopPendingPdfDirectTts. While it is true,
     * refreshTtsPlayState shows Loading on the play control instead of the latest playback state.
     */
    private var isTtsActive: Boolean = false
    private var isPaging: Boolean = false
    private var singleChapterReportJob: Job? = null
    /**
     * setCurrentLink writes a link's href here. prepareJumpBackMode sets it back to null for every
     * trigger source except CATALOG.
     */
    private var bookId: String? = null
    /**
     * Set to true only by restoreReadingPosition, once the opened book provides an initial
     * location.
     */
    private var hasRestoredProgress: Boolean = false
    /**
     * JvmName renames the generated setter so that, on the JVM, it does not clash with the
     * explicit setOpenConfig(OpenConfig?) function declared further down.
     */
    @set:JvmName("assignOpenConfig")
    var openConfig: OpenConfig? = null

    internal var currentLocator: Locator? = null

    /**
     * Backing flow that is exposed twice, as locatorEvents and as locator.
     */
    private val locatorFlow = MutableStateFlow<Locator?>(null)
    val locatorEvents: StateFlow<Locator?> = locatorFlow.asStateFlow()

    /**
     * findCatalogueIndex and applyLinkFromState write the selected catalogue link here.
     */
    private val linkState: MutableStateFlow<Link?> = MutableStateFlow(null)
    /**
     * buildCurrentBookmarkDraft uses this link's title when the locator yields a blank chapter
     * title.
     */
    private val linkState2 = MutableStateFlow<Link?>(null)

    private val locatorHistory: MutableList<Locator> = ArrayList()
    private lateinit var _isReady: MutableStateFlow<Boolean>
    /**
     * The single source of menu visibility. isMenuVisibleFlow, pageTopBarVisible,
     * topMenuVisibleState, menuExpanded and toggleState all point to this same MutableStateFlow,
     * so writing any one of them changes all of them.
     */
    private val expandedFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Ready is true only while the menu is expanded (the expanded value is true).
     * With WhileSubscribed(5000) the flow keeps running for 5 seconds after the last subscriber
     * leaves.
     */
    private val isReadyFlow: StateFlow<Boolean> = expandedFlow.map { isExpanded ->
        isExpanded == true
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val guideState = ReaderGuideState()

    /**
     * readyFlow returns this flow when there is no online session, and it is also one input of the
     * entry-guide eligibility.
     */
    private val isPagingFlow = MutableStateFlow(false)
    /**
     * Novel-judge use case returned by getNovelJudgeUseCase. Its provider looks up the book-state
     * repository again each time it runs, so it sees a repository that is registered later.
     */
    private val lazyBookmarkHelper: Lazy<ReaderBookNovelJudgeUseCase> = lazy {
        ReaderBookNovelJudgeUseCase { getBookStateRepository() }
    }

    private lateinit var _isMenuVisible: MutableStateFlow<Boolean>

    private lateinit var _ttsDisplaySettings: MutableStateFlow<TtsDisplaySettingsUiState>
    private lateinit var ttsDisplaySettings: StateFlow<TtsDisplaySettingsUiState>
    private lateinit var _bookmarks: MutableStateFlow<List<ReaderBookmark>>
    /**
     * Holds only the bookmarks of the open book. loadBookmarkState first writes the repository's
     * whole list and then narrows it with filterBookmarksForCurrentBook.
     */
    internal val bookmarksFlow = MutableStateFlow<List<ReaderBookmark>>(emptyList())
    /**
     * The JvmName keeps this property's getter from clashing on the JVM with the getBookmarks()
     * function that is declared later in the class.
     */
    @get:JvmName("bookmarksState")
    val bookmarks = bookmarksFlow.asStateFlow()
    private lateinit var isCurrentPageBookmarked: MutableStateFlow<Boolean>
    private lateinit var _topMenuState: MutableStateFlow<ReaderTopMenuUiState>
    private lateinit var _errorBarState: MutableStateFlow<ErrorBarUiState>
    private lateinit var _aiLayoutProcessBarState: MutableStateFlow<AiLayoutProcessBarUiState>
    private lateinit var aiLayoutProcessBarLiveData: LiveData<AiLayoutProcessBarUiState>
    private lateinit var _uploadBarState: MutableStateFlow<ReaderBookUploadBar.UploadState>
    private lateinit var uploadBarLiveData: LiveData<ReaderBookUploadBar.UploadState>
    private lateinit var pageProgressText: MutableStateFlow<PageProgressState>
    private lateinit var pageProgressState: StateFlow<PageProgressState>
    private lateinit var topMenuState: StateFlow<ReaderTopMenuUiState>
    private lateinit var _isRagEntryVisible: MutableStateFlow<Boolean>
    private lateinit var isRagEntryVisible: StateFlow<Boolean>
    private lateinit var _ragProgress: MutableStateFlow<RagProgress>
    private lateinit var ragProgress: StateFlow<RagProgress>
    private var lastRagProgress: RagProgress? = null
    private lateinit var isAiConversationAvailable: StateFlow<Boolean>
    /**
     * Built with viewModelScope; getAiConversationUseCase hands out this same instance.
     */
    private val aiConversationUseCase = AiConversationUseCase(viewModelScope)
    private lateinit var lazyAudio: Lazy<*>
    /**
     * The search sub-model. It is created on first access through searchSubViewModel or
     * getSearchSubViewModel, and because this class is its callback, picked results come back
     * through onLocatorSelected and onJumpToLocator. The second init block reads it, so it exists
     * from construction.
     */
    private val lazyBook = lazy { SearchContentSubViewModel(viewModelScope, callback = this@ReaderViewModel) }

    private lateinit var errorBarLiveData: LiveData<ErrorBarUiState>
    private lateinit var readerScopeHolder: ReaderScopeHolder
    private lateinit var _errorItems: MutableStateFlow<List<ErrorItem>>
    private lateinit var errorItems: StateFlow<List<ErrorItem>>
    /**
     * RagUseCase returned by getRagUseCase. Its repository provider calls checkNotNull, which
     * throws IllegalStateException if the provider runs while there is no media controller.
     */
    private val lazyHighlight = lazy { RagUseCase { checkNotNull(Reader.getMediaController()).bookRepository } }

    /**
     * Owns the reading mode (READ or LISTEN), the TTS readiness flag and the state of the
     * reading-mode button.
     */
    private val readingModeUseCase = ReadingModeUseCase(viewModelScope)

    private val bookRepositoryLazy = lazy { Reader.getMediaController()?.bookRepository }
    private lateinit var bookMetaLazy: Lazy<*>
    private val readingMode: StateFlow<ReadingMode> = readingModeUseCase.readingmode

    private lateinit var readingModeEnabled: Flow<Boolean>
    private lateinit var readingModeBtnState: StateFlow<ReadingModeBtnUiState>
    private lateinit var playbackState: StateFlow<PlaybackState>
    private lateinit var ttsPlaybackProgressUseCase: TtsPlaybackProgressUseCase
    /**
     * Another name for expandedFlow; the PDF convert button combines it with the search state.
     */
    internal val isMenuVisibleFlow = expandedFlow
    val pageTopBarVisible: StateFlow<Boolean> = isMenuVisibleFlow
    /**
     * Receives the top-bar visibility flow; ttsProgressData and ttsProgressState both expose its
     * progress.
     */
    private val ttsProgressUseCase = TtsPlaybackProgressUseCase(viewModelScope, pageTopBarVisible)
    val ttsProgressData: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> = ttsProgressUseCase.progress

    /**
     * observeTtsReady runs on the first call to getLazyLiveData, and the same LiveData is returned
     * after that.
     */
    private val lazyHighlightHelper = lazy {
        observeTtsReady()
    }

    private lateinit var ttsProgressHelperLazy: Lazy<*>
    private lateinit var uiEvents: SharedFlow<Message>
    /**
     * Backed by a buffered Channel. handleReaderEvent and shouldFollowInternalLink send to it from
     * ordinary, non-suspending code.
     */
    private val eventChannel = EventChannel<Message>(Channel(Channel.BUFFERED), viewModelScope)

    private lateinit var _ttsViewModel: MutableStateFlow<TtsViewModel>
    /**
     * 当前语音实例
     */
    val ttsViewModel: TtsViewModel?
        get() = ttsViewModelState.value

    private lateinit var ttsHelperLazy: Lazy<*>
    private lateinit var _colorHighlights: MutableStateFlow<List<Highlight>>
    private val _highlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    /**
     * Rebuilds the note list items whenever _highlightsFlow changes. WhileSubscribed(5000) keeps
     * the mapping running for five seconds after the last observer leaves, so a short gap between
     * observers does not restart it, and the last list stays cached.
     */
    val noteItems: LiveData<List<BaseNoteItem>> = _highlightsFlow
        .map { highlights -> toNoteItems(highlights) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
        .asLiveData()
    private lateinit var _annotations: MutableStateFlow<List<Highlight>>
    private lateinit var _ttsAnnotations: MutableStateFlow<List<Highlight>>
    private val messageFlow = MutableStateFlow<ReloadReaderEvent?>(null)
    private lateinit var highlightStoreLazy: Lazy<*>
    private lateinit var noteStoreLazy: Lazy<*>
    private lateinit var _dismissMenuEvent: MutableLiveData<Event<Unit>>
    private lateinit var dismissMenuEvent: LiveData<Event<Unit>>
    private lateinit var _closeReaderEvent: MutableLiveData<Event<Unit>>
    private lateinit var closeReaderEvent: LiveData<Event<Unit>>
    private lateinit var _showEditNoteDialog: MutableLiveData<Event<ShowEditNoteDialogUiState>>
    private lateinit var showEditNoteDialog: LiveData<Event<ShowEditNoteDialogUiState>>
    private lateinit var _showSingleNoteDialog: MutableLiveData<Event<ShowSingleNoteDialogUiState>>
    val showSingleNoteDialog: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()
    private lateinit var _showLoadingEvent: MutableLiveData<Event<Boolean>>
    private lateinit var showLoadingEvent: LiveData<Event<Boolean>>
    private lateinit var _fullScreenEvent: MutableLiveData<Event<Boolean>>
    private lateinit var fullScreenEvent: LiveData<Event<Boolean>>
    private lateinit var _remindDialog: MutableLiveData<Event<RemindDialogUiState>>
    private lateinit var remindDialog: LiveData<Event<RemindDialogUiState>>
    private lateinit var _jumpLocator: MutableLiveData<Event<JumpLocatorUiState>>
    private lateinit var jumpLocator: LiveData<Event<JumpLocatorUiState>>
    /**
     * Built on first access. The book id is read from openConfig once, at that moment, while the
     * other inputs are lambdas that are evaluated each time the use case calls them.
     */
    private val emotionEnhancementUseCase by lazy {
        EmotionEnhancementUseCase(
            viewModelScope, openConfig?.bookId, { Reader.bookStateRepositoryProvider?.invoke() },
            { Reader.multiRoleRepositoryProvider?.invoke() }, { emotionEnhancementCheck() },
            { getBookLanguageCode() }, { getRepositoryInfo() is PdfReaderState }
        )
    }
    /**
     * Reading this property builds the use case. loadReaderInitData reads it when it creates the
     * TTS model, so the use case exists from that point on.
     */
    val emotionEnhancementState: StateFlow<EmotionEnhancementState> by lazy { emotionEnhancementUseCase.moreMenuEmotionEnhancementUiStateFlow }

    private lateinit var _jumpBackPrompt: MutableLiveData<JumpBackPromptUiState>
    private lateinit var jumpBackPrompt: LiveData<JumpBackPromptUiState>
    /**
     * The page being read. updatePageMetrics and restoreReadingPosition write it. observeLocator
     * saves every distinct non-null value as progress, and bookmark, jump, chapter and share
     * lookups read its current value.
     */
    private val _currentLocatorFlow = MutableStateFlow<Locator?>(null)
    val currentLocatorFlow = _currentLocatorFlow.asStateFlow()

    private lateinit var _reloadReaderEvent: MutableStateFlow<ReloadReaderEvent>
    private lateinit var chapterTitle: StateFlow<String>
    /**
     * A SharedFlow with no replay and no buffer. emit drops the event when nobody collects and
     * otherwise suspends until collectors take it, which is why requestCatalogueSelectionRefresh
     * emits from inside a launched coroutine.
     */
    private val catalogueRefreshFlow = MutableSharedFlow<Event<Unit>>()
    private val catalogueRefreshEvents: SharedFlow<Event<Unit>> = catalogueRefreshFlow.asSharedFlow()
    private lateinit var _showSensitiveCheckDialog: MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>
    val showSensitiveCheckDialog: LiveData<Event<ShowSensitiveCheckDialogUiState>> = MutableLiveData()

    internal val showGenerateShareDialogEvent = MutableLiveData<Event<ShowGenerateShareDialogUiState>>()
    val showGenerateShareDialog: LiveData<Event<ShowGenerateShareDialogUiState>> = showGenerateShareDialogEvent
    private lateinit var shareHelperLazy: Lazy<*>
    private lateinit var isSearchPanelVisible: MutableStateFlow<Boolean>
    private var tableOfContents: List<Link>? = null
    private lateinit var tocHelperLazy: Lazy<*>
    /**
     * Jumps to the highlight, which enters jump mode with source OTHER, then fires
     * navigationEvents2 and reports the highlight on highlightClickEvent. The lambda refers to
     * _highlightClickEvent, which is declared below it; this works because the lambda only runs
     * after construction has finished.
     */
    val onChapterSelected: (Highlight) -> Unit = { highlight ->
        jumpToLocator(highlight.locator)
        navigationEvents2.value = Event(Unit)
        _highlightClickEvent.value = Event(highlight)
    }
    /**
     * Removes the highlight from the local list only, using equals, and leaves the repository
     * untouched.
     */
    val onChapterDeselected: (Highlight) -> Unit = { _highlightsFlow.value = _highlightsFlow.value - it }
    private val _highlightClickEvent = MutableLiveData<Event<Highlight>>()
    val highlightClickEvent: LiveData<Event<Highlight>> = _highlightClickEvent

    private var isPrepared = false
    private var lastLocator: Locator? = null

    /**
     * Kotlin runs init blocks and property initializers in source order, so this block runs before
     * every field declared below it is set.
     */
    init {
        ReaderRepository.checkAndClearReaderInitData("")
    }

    private val _currentLinkFlow = MutableStateFlow<Link?>(null)
    val currentLinkFlow = _currentLinkFlow.asStateFlow()
    /**
     * setOnlineFenviRia and updateOnlineChapterNavigationState write this state.
     */
    private val _onlineChapterNavigationState = MutableStateFlow<OnlineChapterNavigationState?>(null)
    val onlineChapterNavigationState = _onlineChapterNavigationState.asStateFlow()
    /**
     * The menu starts out hidden (expandedFlow); pageTopBarVisible exposes this same flow, so
     * changes show up in both.
     */
    internal val searchSubViewModel get() = lazyBook.value
    private val _isContentReadyFlow = MutableStateFlow(false)
    val isContentReady = _isContentReadyFlow.asStateFlow()
    /**
     * loadReaderInitData seeds it from the stored preference, and setTtsDisplaySettings replaces
     * it.
     */
    private val ttsDisplaySettingsState = MutableStateFlow(TtsDisplaySettingsUiState())
    val ttsDisplaySettingsFlow = ttsDisplaySettingsState.asStateFlow()
    /**
     * One input of the footer text combine; a change to it rebuilds the text.
     */
    private val isBookmarkedFlow = MutableStateFlow(false)
    /**
     * Top menu state. ReaderTopMenuStateManager receives this same flow and writes to it, and this
     * class also copies values into it (add to shelf, translation button, upload progress). Each
     * of those updates reads, copies and assigns, and they rely on running one at a time on the
     * main thread.
     */
    private val uiState = MutableStateFlow(ReaderTopMenuUiState(ConvertEbookUiState(null, false, null, false)))
    /**
     * Error-bar state. It is handed to ReaderTopMenuStateManager and exposed as pageStateLive and
     * through getUiState.
     */
    internal val contentState = MutableStateFlow(ErrorBarUiState("", false, false, {}, {}, false))
    /**
     * observeAiLayout copies the manager's AI-layout progress bar into this flow, and the page
     * reads it as pageInfoLiveData or readerUiState.
     */
    val _fluencyLayoutProgressData = MutableStateFlow(AiLayoutProcessBarUiState("", false))
    val pageInfoLiveData = _fluencyLayoutProgressData.asLiveData()
    /**
     * updateUploadProgress and the top menu manager both write it, and the page sees it as
     * bookUploadStatus.
     */
    private val uploadBarState = MutableStateFlow<ReaderBookUploadBar.UploadState>(ReaderBookUploadBar.UploadState.Idle)
    val bookUploadStatus = uploadBarState.asLiveData()
    val onReaderMessage = messageFlow.asStateFlow()
    val pageUiState = uiState.asStateFlow()
    /**
     * The search LiveData observer in the second init block sets it, and isKeyEventBlocked reads
     * it.
     */
    val issearchingFlow = MutableStateFlow(false)
    val searchflowUiState = issearchingFlow.asStateFlow()
    /**
     * The state of the play/pause control. Only refreshTtsPlayState writes it, choosing Loading
     * while PDF TTS is being prepared and otherwise the latest playback state.
     */
    private val pendingActionFlow = MutableStateFlow<PlaybackState>(PlaybackState.Stopped)
    val pendingActionState = pendingActionFlow.asStateFlow()
    /**
     * Latest TTS playback state this class has seen. onCleared uses it to decide whether an online
     * session is kept alive or closed.
     */
    private var currentTheme: PlaybackState = PlaybackState.Stopped
    /**
     * True only while the menu is visible and no search is running; for example, an open menu
     * during a search hides the button.
     */
    internal val pdfBottomRightConvertBtnUiState: StateFlow<Boolean> =
        combine(isMenuVisibleFlow, searchflowUiState) { isShow, isSearching ->
            isShow && !isSearching
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    internal val pageStateLive = contentState
        .asLiveData()
    private val coroutineHelper = ReaderScopeHolder(viewModelScope)

    /**
     * The init block fills it with the reader's error types minus the one coded "other", and it is
     * exposed as tocItems.
     */
    private val annotationsFlow = MutableStateFlow<List<ErrorItem>>(emptyList())
    private val annotations: StateFlow<List<ErrorItem>> = annotationsFlow.asStateFlow()

    /**
     * Takes a snapshot of the font list at first access; fonts added to the repository later are
     * not included.
     */
    internal val availableFonts by lazy { loadAvailableFonts() }

    /** The reader fonts the repository offers (built-in and imported). */
    private fun loadAvailableFonts(): List<ReaderFont> = ReaderRepository.fonts.value


    private val readingModeFlow = readingModeUseCase.readingmode
    // The book's stored reading mode is restored (the listen link's start waits for it).
    val ttsReadyState = readingModeUseCase.ttsReadyState
    /**
     * Combines reading mode, TTS readiness, search state and paging state into whether the entry
     * guide may show.
     */
    private val shouldShowEntryGuideFlow: Flow<Boolean> =
        readerEntryGuideEligibility(readingModeFlow, readingModeUseCase.ttsReadyState, searchflowUiState, isPagingFlow)
    /**
     * The reading-mode button state, exposed through getReadingModeBtnUiState.
     */
    private val contentStateFlow =
        readingModeUseCase
            .readingModeBtnUiState

    internal val listenReadSyncManager by lazy { ListenReadSyncManager() }
    /**
     * Every ReaderAction sent here is collected in the init block below and handled by
     * dispatchReaderAction.
     */
    private val _readerActionFlow = createSharedFlow<ReaderAction>(1)
    val readerActionFlow = _readerActionFlow.asSharedFlow()
    private val readerEvents = ReaderRepository.events
    /**
     * Starts the long-lived collectors; each launch runs until viewModelScope is cancelled when
     * the view model is cleared.
     */
    init {
        // Event collection starts only after the error-type list has loaded, because both run in
        // sequence in this one coroutine.
        viewModelScope.launch {
            // Items coded "other" are left out of the list.
            annotationsFlow.value = ReaderRepository.getReaderErrorTypes()
                .filter { it.code != "other" }
            readerEvents.collect { event -> handleReaderEvent(event) }
        }
        viewModelScope.launch { readerActionFlow.collect { action -> dispatchReaderAction(action) } }
        // Observes only the media controller present when the view model is built; if there is
        // none, this coroutine ends without collecting anything.
        viewModelScope.launch {
            Reader.getMediaController()?.bookRepository?.observeReaderState()
                ?.collectLatest { bookAccessInfo ->
                    handleSearchStateFromRepo(bookAccessInfo)
                }
        }
        // collectLatest cancels the previous handler when a new link arrives, and
        // applyLinkFromState checks isActive before asking for a catalogue refresh.
        viewModelScope.launch {
            currentLinkFlow.collectLatest { link -> applyLinkFromState(this@launch, link) }
        }
        // Each change in membership rebuilds the translation button state.
        viewModelScope.launch {
            Reader.getMediaController()?.shareRepository?.vipFlow
                ?.collectLatest { purchaseState ->
                    handlePurchaseStateFromRepo(purchaseState)
                }
        }
        viewModelScope.launch {
            // observeForever registers the observer with no lifecycle owner, so it stays for as
            // long as the search LiveData does; the launch only runs the registration on the main
            // thread.
            searchSubViewModel.searchingLiveData.observeForever { searching ->
                when (searching) {
                    // Starting a search collapses the menu and tells the listen/read sync manager
                    // that search is intervening.
                    true -> {
                        ReaderLogger.debug(
                            "ReaderViewModel",
                            "searchState:true! thread=" + Thread.currentThread().name
                        )
                        issearchingFlow.value = true
                        setExpanded(false)
                        listenReadSyncManager.updateInterventionSource(InterventionSource.SEARCH, true)
                    }

                    // Ending a search shows the menu again. setExpanded writes the flow directly,
                    // so unlike setMenuExpand it starts no auto-collapse timer.
                    false -> {
                        ReaderLogger.debug(
                            "ReaderViewModel",
                            "searchState:false! thread=" + Thread.currentThread().name
                        )
                        issearchingFlow.value = false
                        setExpanded(true)
                        listenReadSyncManager.updateInterventionSource(InterventionSource.SEARCH, false)
                    }

                    // A null value, meaning no search state has been set, only gets logged.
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

    private val _searchHighlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    private val _ttsHighlightsFlow = MutableStateFlow<List<Highlight>>(emptyList())
    private var _searchKeywordFlow = MutableStateFlow("")



    /**
     * notifyHighlightsChanged fires this event after initNote has loaded the highlights.
     */
    private val _refreshPageEvent = MutableLiveData<Event<Unit>>()
    val refreshPageEvent: LiveData<Event<Unit>> = _refreshPageEvent
    private val _refreshMenuEvent = MutableLiveData<Event<Unit>>()
    val refreshMenuEvent: LiveData<Event<Unit>> = _refreshMenuEvent
    /**
     * clickNoteTextInSelectionMenuPopup fires this event with the note that was clicked.
     */
    private val _showSingleNoteDialogEvent = MutableLiveData<Event<ShowSingleNoteDialogUiState>>()
    val showSingleNoteDialogEvent: LiveData<Event<ShowSingleNoteDialogUiState>> = _showSingleNoteDialogEvent
    /**
     * Every note-editor dialog goes through this LiveData, reached through the dialogStateMutable
     * alias.
     */
    private val _showEditNoteDialogEvent = MutableLiveData<Event<ShowEditNoteDialogUiState>>()
    val showEditNoteDialogEvent: LiveData<Event<ShowEditNoteDialogUiState>> = _showEditNoteDialogEvent
    private val _menuVisibilityEvent = MutableLiveData<Event<Boolean>>()
    val menuVisibilityEvent: LiveData<Event<Boolean>> = _menuVisibilityEvent
    private val _loadingEvent = MutableLiveData<Event<Boolean>>()
    val loadingEvent: LiveData<Event<Boolean>> = _loadingEvent
    /**
     * Confirmation dialogs; _confirmDialogUiState and confirmDialogState are this same object.
     */
    private val _remindDialogEvent = MutableLiveData<Event<RemindDialogUiState>>()
    val remindDialogEvent: LiveData<Event<RemindDialogUiState>> = _remindDialogEvent
    /**
     * Only sendJumpLocatorEvent writes this event.
     */
    private val _jumpLocatorEvent = MutableLiveData<Event<JumpLocatorUiState>>()
    val jumpLocatorEvent: LiveData<Event<JumpLocatorUiState>> = _jumpLocatorEvent
    /**
     * enterJumpLocatorMode writes this jump state. An observer registered in a later init block
     * passes each change to checkAndUpdateBackLocatorByJumpMode. jumpBackState is a separate jump
     * state, and leaveJumpLocatorMode resets both.
     */
    private val jumpModeData = MutableLiveData<JumpModeData>()
    /**
     * updateUiState writes this only when the new value differs, so observers are not called again
     * for the same prompt state.
     */
    private val _jumpBackPromptState = MutableLiveData(JumpBackPromptUiState())
    val jumpBackPromptState: LiveData<JumpBackPromptUiState> = _jumpBackPromptState
    /**
     * Starts from a fixed initial locator until notifyPageChanged copies the current page into it;
     * TtsViewModel.create receives this flow.
     */
    private val _pageLocatorFlow = MutableStateFlow(Locator(Url("")!!, MediaType.BINARY))
    val pageLocatorFlow = _pageLocatorFlow.asStateFlow()
    /**
     * Page numbers and the locator of the shown page; updatePageMetrics and updateProgress replace
     * it as a whole.
     */
    private val _pageProgressFlow = MutableStateFlow(PageProgressState())

    /**
     * setScrollMode sets it; findBookmarkForLocator and the progress text read it.
     */
    private val scrollModeState = MutableStateFlow(false)

    /**
     * Started Eagerly, so the footer text exists before any collector. A change in any of the five
     * inputs re-runs buildPageInfoText, which reads the display range, format and scroll mode
     * afresh on every run.
     */
    private val currentPageInfoTextFlow = combine(
        _pageProgressFlow,
        currentLinkFlow,
        ReaderPreference.getFontSizeFlow(),
        ReaderPreference.getFontScaleFlow(),
        isBookmarkedFlow
    ) { progress, link, fontSize, scale, isBookmarked ->
        buildPageInfoText(progress, link, fontSize, scale, isBookmarked)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _dataUpdatedEventFlow =
        MutableSharedFlow<Event<Unit>>()
    val dataUpdatedEventFlow =
        _dataUpdatedEventFlow.asSharedFlow()

    /**
     * Exposed both as clickAction and as addBookmarkEvents.
     */
    private val clickActionState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    val clickAction: LiveData<Event<ShowSensitiveCheckDialogUiState>> = clickActionState

    /**
     * Registered here because jumpModeData is initialized above; if this block came before that
     * field, it would find the field still null during construction.
     */
    init {
        jumpModeData.observeForever { data -> handleJumpModeData(data) }
    }



    private var isReaderInitialized = false

    private var isLayoutSwitching = false

    /**
     * One input of currentChapterTitleFlow.
     */
    private val currentLink = MutableStateFlow<Link?>(null)

    private val jumpHistory = mutableListOf<Locator>()

    private val searchContentSubViewModel by lazy {
        SearchContentSubViewModel(viewModelScope, this)
    }

    private val bookmarkList = MutableStateFlow<List<ReaderBookmark>>(emptyList())

    private val aiLayoutProcessBarUiState: LiveData<AiLayoutProcessBarUiState> = MutableLiveData()

    private val bookUploadState: LiveData<ReaderBookUploadBar.UploadState> = MutableLiveData()

    private val reloadReaderEvent = MutableStateFlow<ReloadReaderEvent?>(null)

    private var readingRecord: ReadingIntervalRecord? = null

    /**
     * Built on first use. checkNotNull throws IllegalStateException if there is no media
     * controller at that moment.
     */
    private val uploadPreparationUseCase by lazy {
        UploadPreparationUseCase(checkNotNull(Reader.getMediaController()).bookRepository)
    }

    // 按样式分组后的划线列表
    private val underlineHighlights = MutableStateFlow<List<Highlight>>(emptyList())

    // 按样式分组后的笔记列表
    private val noteHighlights = MutableStateFlow<List<Highlight>>(emptyList())

    private val jumpBackPromptUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()

    // 当前页面信息
    private val currentPageInfo = MutableStateFlow<PageProgressState>(PageProgressState())

    /**
     * Backs nothing the class exposes.
     */
    private val shareEvent = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()

    private var tocLinks: List<Link> = emptyList()

    /**
     * Appends to _highlightsFlow directly, so underlineHighlights and noteHighlights keep their
     * old grouping until the next updateHighlights.
     */
    internal val onHighlightAdded: (Highlight) -> Unit = { _highlightsFlow.value = _highlightsFlow.value + it }

    /**
     * Removes the highlight from the repository and from the local lists through deleteHighlight.
     */
    internal val onHighlightRemoved: (Highlight) -> Unit = { deleteHighlight(it) }


    /**
     * Restores the voice stored for the book: the first entry the repository returns gives the
     * voice id and update time, and both go to the TTS model.
     */
    private fun loadBookSetVoice(){
        viewModelScope.launch {
            val bookId = openConfig?.bookId
            // Without a book id there is nothing to look up, so the restore stops here.
            if(bookId.isNullOrEmpty()){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: bookId is empty")
                return@launch
            }
            val tts = ttsViewModel
            // The TTS model exists only after loadReaderInitData succeeded; before that the
            // restore is skipped.
            if(tts == null){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: tts is null")
                return@launch
            }

            val list = Reader.getMediaController()?.bookRepository?.getBookVoice(bookId)
            if(list.isNullOrEmpty()){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: voiceIdList is empty!")
            } else {
                val first = list.firstOrNull()
                val voiceId = first?.value
                // An entry without an update time is passed on as 0.
                val updateTime = first?.updatedAt ?: 0L
                // An entry with a null or empty voice id leaves the current voice unchanged.
                if(voiceId?.isNotEmpty() ==true){
                    ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: found voiceId=$voiceId, updateTime=$updateTime")
                    tts.updateCurrentVoiceFromServer(voiceId, updateTime)
                }
            }
        }
    }

    private fun notifyShelfChanged() {
        Reader.getMediaController()?.bookRepository?.syncBookList()
    }

    /**
     * Setting LiveData.value requires the main thread; the callers run there.
     */
    private fun sendJumpLocatorEvent(jumpLocator: JumpLocatorUiState) {
        ReaderLogger.debug(TAG, "sendJumpLocatorEvent: jumpLocator=$jumpLocator")
        _jumpLocatorEvent.value = Event(jumpLocator)
    }

    /**
     * Chooses one of three share paths in order: the share dialog when sharing is enabled,
     * upload-then-share when the book is downloaded, and otherwise createShare, which hides the
     * loading indicator itself.
     */
    private suspend fun sensitiveCheck() {
        showLoading()

        // Missing reader state fields become empty strings, so the dialog and upload still get
        // non-null values.
        val bookState = Reader.getMediaController()?.bookRepository?.observeReaderState()?.value
        val bookUrl = bookState?.bookCover ?: ""
        val bookId = bookState?.bookId ?: ""
        val bookName = bookState?.title ?: ""
        val bookFilePath = bookState?.localFilePath ?: ""

        val isShareEnabled = Reader.getMediaController()?.shareRepository?.isShareEnabled() ?: false
        // When sharing is enabled the check stops here with the share dialog; the download check
        // below is not reached.
        if (isShareEnabled) {
            hideLoading()
            (showSensitiveCheckDialog as MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>).value = Event(
                ShowSensitiveCheckDialogUiState(ArrayList(), arrayListOf(ShareBook(bookId, bookName, bookUrl)))
            )
            return
        }

        // A downloaded book is uploaded first, and the share continues in UploadStateCollector.
        val isBookInShelf = Reader.getMediaController()?.bookRepository?.isBookDownloaded(bookId) ?: false
        if (isBookInShelf) {
            hideLoading()
            uploadAndShare(bookId, bookFilePath)
            return
        }

        createShare(bookId)
    }

    /**
     * 将书签的CFI规范化，解析失败时返回原值
     */
    private fun getNormalizedCfi(bookmark: ReaderBookmark): String? {
        // A missing or blank CFI gives null, and a CFI that does not parse is returned unchanged.
        // A parsed CFI is rebuilt with its partial path reduced to the start of its range, so a
        // range bookmark and a point bookmark at the same start compare the same.
        val cfi = bookmark.cfi?.takeUnless { it.isBlank() } ?: return null
        val parsed = CFIUtil.parse(cfi) ?: return cfi
        return parsed.parts.copy(partialPath = parsed.partialRange.start.toString()).toCfiString()
    }

    /**
     * Splits highlights by style into underlines and notes. Highlights with UNKNOWN style are
     * logged and left out, so they stay in _highlightsFlow but appear in neither group, and
     * getHighlight and getSelectionCfiRelations never see them.
     */
    private fun groupHighlightListByStyle(list: List<Highlight>) {
        val underlineList = ArrayList<Highlight>()
        val noteList = ArrayList<Highlight>()
        for (highlight in list) {
            val id = highlight.id
            when (highlight.style) {
                HighlightStyle.UNKNOWN -> {
                    ReaderLogger.warn("ReaderViewModel", "groupHighlightListByStyle: unknown style! id=$id")
                }

                HighlightStyle.UNDERLINE -> {
                    underlineList.add(highlight)
                }

                HighlightStyle.NOTE -> {
                    noteList.add(highlight)
                }
            }
        }
        // Both groups are replaced from the same input list, so they always describe the same
        // highlight set.
        underlineHighlights.value = underlineList
        noteHighlights.value = noteList
    }

    /**
     * Asks the screen to reopen [uri] with [newConfig] (the top menu switches between the original
     * file and its converted EPUB this way); ReaderActivity collects it from getStateFlow().
     */
    private fun switchOpenMode(uri: Uri, newConfig: OpenConfig) {
        // ReaderActivity collects messageState through getStateFlow and reopens the book with the
        // new config.
        messageState.value = ReloadReaderEvent(uri, newConfig)
    }

    /** Jumps the reader to [locator], keeping the way back as for other jumps. */
    fun jumpToLocator(locator: Locator) {
        // Enters jump mode with source OTHER, keeps the way back and sends the jump event to the
        // screen.
        enterJumpLocatorMode(JumpLocatorUiState(locator, false), sendJumpLocatorEvent = true, JumpTriggerSource.OTHER)
    }

    /** A search result was picked: jump there, keeping the way back as for other jumps. */
    override fun onLocatorSelected(locator: Locator) {
        // Same jump path as jumpToLocator, for a search result that was picked.
        enterJumpLocatorMode(JumpLocatorUiState(locator, false), sendJumpLocatorEvent = true, JumpTriggerSource.OTHER)
    }

    /**
     * Turns on jump mode. The page to come back to is the existing backToPageLocator if there is
     * one, otherwise the page shown now, so a chain of jumps still returns to the page before the
     * first jump. The jump event is sent only when asked for.
     */
    private fun enterJumpLocatorMode(
        jumpToLocatorUiState: JumpLocatorUiState,
        sendJumpLocatorEvent: Boolean,
        triggerSource: JumpTriggerSource
    ) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "enterJumpLocatorMode: jumpToLocatorUiState=$jumpToLocatorUiState, sendJumpLocatorEvent=$sendJumpLocatorEvent, triggerSource=$triggerSource"
        )
        // With no earlier jump state, a default JumpModeData is the base for the copy.
        val jumpData = jumpModeData.value ?: JumpModeData()
        jumpModeData.postOrSetValue(
            jumpData.copy(
                true,
                jumpData.backToPageLocator ?: currentPageLocatorOf(),
                null,
                triggerSource = triggerSource
            )
        )
        if (sendJumpLocatorEvent) {
            this.sendJumpLocatorEvent(jumpToLocatorUiState)
        }
    }

    /**
     * A null selection saves nothing. The private runIfLoggedIn overload only checks that the
     * selected text is 1 to 3000 characters long; when the text fails that check, the selection UI
     * is hidden instead of saving.
     */
    private fun saveHighlightNote(style: HighlightStyle, newNoteText: String?, selectionData: EnhancedSelectionData?) {
        val selection = selectionData ?: return
        runIfLoggedIn(HighlightHelper.getSelectedText(selection).orEmpty()) {
            saveHighlight(style, newNoteText, selection)
        }
    }
    /**
     * The JvmName keeps the getter from clashing with getUserPreferencesViewModel(). The view
     * model is built from the publication present at first access, so reading this before the book
     * opens builds it from PlaceholderReaderState.
     */
    @get:JvmName("lazyUserPreferencesViewModel")
    val userPreferencesViewModel by lazy {
        UserPreferencesViewModel.create(viewModelScope, getRepositoryInfo())
    }

    private val underlinesFlow = MutableStateFlow<List<Highlight>>(emptyList())

    private var annotationNoteFlow = MutableStateFlow("")

    private val _showNoteDialogState = MutableLiveData<Event<ShowEditNoteDialogUiState>>()

    private val _showNoteDialogBookIdEvent: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()

    /**
     * Another name for _remindDialogEvent, so confirmation dialogs arrive on remindDialogEvent.
     */
    private val _confirmDialogUiState = _remindDialogEvent // the confirmations go out as remindDialogEvent
    private val _jumpAnnotationLocator: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()

    private val _jumpModeData = MutableLiveData<JumpModeData>()
    private val _jumpBackPromptUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()
    private var readerConfig: OpenConfig? = null
    private val _currentPageProgress = MutableStateFlow<PageProgressState?>(null)
    private val _sensitiveCheckDialogUiState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    private var currentPageLocator: Locator? = null

    private var hasPendingSearchContentNeedLocator = false

    /**
     * Merges the translation highlight and selection metadata of the given locators into one attribute map.
     * Returns an empty map when none of the locators is a translation annotation.
     */
    private fun buildTranslationAttributes(locators: List<Locator>): Map<String, Any?> {
        // Returns early, before first() is called on an empty list.
        if (locators.isEmpty()) {
            return emptyMap()
        }

        // The first locator's tracked keys are the defaults; any key not recomputed below keeps
        // the first locator's value.
        val base = locators
            .first()
            .locations
            .otherLocations
            .filterKeys { it in translationSelectionKeys }
            .toMutableMap<String, Any?>()

        // When none of the locators carries a tracked key the result is empty, and the defaults
        // copied above are dropped.
        if (!locators.any(::isTranslationAnnotation)) {
            return emptyMap()
        }
        val hasSourceCoverage = locators.any { CfiRelationAnalyzer.coversSource(it) }
        val hasTranslationCoverage = locators.any { CfiRelationAnalyzer.coversTranslation(it) }
        // For example, one locator that covers the source plus one that covers the translation
        // gives SOURCE_AND_TRANSLATION. Only translation coverage gives TRANSLATION_ONLY, and
        // every other case, including no coverage at all, gives SOURCE_ONLY.
        base["translationHighlightCoverageMode"] = when {
            hasSourceCoverage && hasTranslationCoverage -> "SOURCE_AND_TRANSLATION"
            hasTranslationCoverage -> "TRANSLATION_ONLY"
            else -> "SOURCE_ONLY"
        }

        // Each source-covering locator gives one half-open range. The explicit source offsets win,
        // the native chapter location is the fallback, and a range whose end is not past its start
        // is dropped.
        val sourceRanges = locators
            .filter(CfiRelationAnalyzer::coversSource)
            .mapNotNull { locator ->
                val locations = locator.locations.otherLocations
                val offsetStart = (locations["translationHighlightSourceStartOffset"] as? Number)?.toInt()
                val offsetEnd = (locations["translationHighlightSourceEndOffset"] as? Number)?.toInt()
                if (offsetStart != null && offsetEnd != null && offsetEnd > offsetStart) {
                    offsetStart until offsetEnd
                } else {
                    val position = NativeChapterLocations.read(locator.locations)
                    val startOffset = position?.startOffset
                    val endOffset = position?.endOffset
                    if (startOffset != null && endOffset != null && endOffset > startOffset) {
                        startOffset until endOffset
                    } else {
                        null
                    }
                }
            }
        // The merged range runs from the smallest start to the largest end. For example, 10 until
        // 20 and 15 until 40 give start 10 and end 39 + 1 = 40; the +1 restores the exclusive end
        // that until removed.
        if (sourceRanges.isNotEmpty()) {
            base["translationHighlightSourceStartOffset"] = sourceRanges.minOf { it.first }
            base["translationHighlightSourceEndOffset"] = sourceRanges.maxOf { it.last + 1 }
        }

        // The first target language found is the one selection ranges must match; the match
        // ignores case, so "EN" and "en" merge.
        val normalizedTargetLanguage = locators.firstNotNullOfOrNull { locator ->
            locator.locations.otherLocations["translationSelectionTargetLanguage"] as? String
        }
        // A locator missing any of the seven selection fields, or with a different language,
        // contributes no selection range.
        val selectionRanges = locators.mapNotNull { locator ->
            val locations = locator.locations.otherLocations
            val targetLanguage = locations["translationSelectionTargetLanguage"] as? String
                ?: return@mapNotNull null
            if (normalizedTargetLanguage != null &&
                !targetLanguage.equals(normalizedTargetLanguage, ignoreCase = true)
            ) {
                return@mapNotNull null
            }
            val startParagraph = (locations["translationSelectionStartParagraph"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val startOffset = (locations["translationSelectionStartOffset"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val startTextHash = locations["translationSelectionStartTextHash"] as? String
                ?: return@mapNotNull null
            val endParagraph = (locations["translationSelectionEndParagraph"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val endOffset = (locations["translationSelectionEndOffset"] as? Number)?.toInt()
                ?: return@mapNotNull null
            val endTextHash = locations["translationSelectionEndTextHash"] as? String
                ?: return@mapNotNull null
            TranslationSelectionRangeMetadata(
                language = targetLanguage,
                startParagraph = startParagraph,
                startOffset = startOffset,
                startHash = startTextHash,
                endParagraph = endParagraph,
                endOffset = endOffset,
                endHash = endTextHash
            )
        }
        if (selectionRanges.isNotEmpty()) {
            // The start comes from the range that starts earliest and the end from the range that
            // ends latest. For example, (p2,o5)-(p3,o10) and (p1,o40)-(p2,o0) give start p1,o40
            // and end p3,o10, and the language is taken from the start range.
            val firstRange = selectionRanges.minWith(
                compareBy<TranslationSelectionRangeMetadata> { it.startParagraph }.thenBy { it.startOffset }
            )
            val lastRange = selectionRanges.maxWith(
                compareBy<TranslationSelectionRangeMetadata> { it.endParagraph }.thenBy { it.endOffset }
            )
            base["translationSelectionTargetLanguage"] = firstRange.language
            base["translationSelectionStartParagraph"] = firstRange.startParagraph
            base["translationSelectionStartOffset"] = firstRange.startOffset
            base["translationSelectionStartTextHash"] = firstRange.startHash
            base["translationSelectionEndParagraph"] = lastRange.endParagraph
            base["translationSelectionEndOffset"] = lastRange.endOffset
            base["translationSelectionEndTextHash"] = lastRange.endHash
        }

        // Covered paragraphs combine each locator's explicit highlight paragraphs with the
        // selection ranges' paragraphs, and the smallest start and the largest end are kept.
        val coveredStartParagraphs = locators.mapNotNull {
            (it.locations.otherLocations["translationHighlightStartParagraph"] as? Number)?.toInt()
        }.plus(selectionRanges.map(TranslationSelectionRangeMetadata::startParagraph))
        val coveredEndParagraphs = locators.mapNotNull {
            (it.locations.otherLocations["translationHighlightEndParagraph"] as? Number)?.toInt()
        }.plus(selectionRanges.map(TranslationSelectionRangeMetadata::endParagraph))
        // Both lists must be non-empty, so the min and max written below are never null.
        if (coveredStartParagraphs.isNotEmpty() && coveredEndParagraphs.isNotEmpty()) {
            base["translationHighlightStartParagraph"] = coveredStartParagraphs.minOrNull()
            base["translationHighlightEndParagraph"] = coveredEndParagraphs.maxOrNull()
        }
        return base
    }

    /**
     * Keeps the text before the first "!" (an EPUB CFI's package path) and lets CFIUtil strip it.
     */
    private fun normalizeCfiPath(href: String): String {
        return CFIUtil.stripPackagePath(href.split("!").first())
    }

    // Drops trailing steps 1 and 2 from a position whose offset is 0.
    private fun trimTrailingSteps(position: CFIUtil.CfiPosition): CFIUtil.CfiPosition {
        // A non-zero character offset points inside a text node, so the position is returned as it
        // is.
        if (position.offset != 0) {
            return position
        }
        var currentPosition = position
        // Pops steps 1 and 2 from the end until another step appears. For example, steps
        // [4,10,2,1] with offset 0 become [4,10], and [2,1] becomes an empty list.
        while (currentPosition.steps.isNotEmpty()) {
            val topStep = currentPosition.steps.last()
            if (topStep != 1 && topStep != 2) {
                return currentPosition
            }
            currentPosition = currentPosition.copy(steps = currentPosition.steps.dropLast(1), offset = 0)
        }
        return currentPosition
    }

    /**
     * The dialog's confirm callback passes its Boolean to startAiLayoutOptimization, which hands
     * it with the open config to the top menu manager.
     */
    internal fun showAiLayoutConfirmDialog() {
        AnalyticsUtil.trackShow("rdify_rdify_reader")
        _confirmDialogUiState.value = Event(
            RemindDialogUiState(
                tag = "ai_layout_confirm",
                titleRes = R.string.str_start_ai_layout,
                contentRes = R.string.str_ai_layout_tip,
                sureTxtRes = R.string.str_start,
                { confirmed ->
                    startAiLayoutOptimization(confirmed)
                }
            )
        )
    }

    /**
     * The confirm callback goes to convertToPdf with this view model and the dialog's Boolean as
     * the AI-layout request.
     */
    internal fun showPdfConvertConfirmDialog() {
        Reader.emitAnalytics(ShowEvent("Reader_Show_ConvertConfirm"))
        _confirmDialogUiState.value = Event(
            RemindDialogUiState(
                tag = "pdf_convert_confirm",
                titleRes = R.string.str_ready_to_start_conversion,
                contentRes = R.string.str_convert_progress_tips,
                sureTxtRes = R.string.str_start,
                { confirmed ->
                    convertToPdf(this, confirmed)
                }
            )
        )
    }

    private fun observePdfDirectTtsSupported() {
        // Only PDF sources are observed: other books have no OCR document, which reads as unsupported.
        val holder = getRepositoryInfo() as? PdfReaderState ?: return
        // A blank file path is treated like a missing one; it is logged and nothing is observed.
        val bookFilePath = openConfig?.bookFilePath?.ifBlank { null } ?: run {
            ReaderLogger.warn(
                "ReaderViewModel",
                "observePdfDirectTtsSupported: bookFilePath is empty, skip observe, publication=${holder.publication.metadata.title}"
            )
            return
        }
        // Each emission of the OCR document goes through updateTtsSupported, which ignores
        // unchanged values. refreshReadingState calls this once, from loadReaderInitData.
        viewModelScope.launch {
            pdfDirectTtsSupportedFlow(bookFilePath).collect { supportTts ->
                updateTtsSupported(supportTts)
            }
        }
    }

    /**
     * Does nothing without an open config or before the top menu manager exists.
     */
    private fun startAiLayoutOptimization(confirmed: Boolean) {
        AnalyticsUtil.trackClick("rdify_rdify_reader_aiOptimizationDialog_start")
        val config = openConfig ?: return
        topMenuStateManager?.onAiLayoutConvertConfirm(confirmed, config)
    }

    /**
     * 转换为 PDF 阅读器
     */
    private fun convertToPdf(model: ReaderViewModel, requestAiLayout: Boolean) {
        // Both shown callers pass this view model as model; without an open config only the
        // analytics events are sent.
        Reader.emitAnalytics(
            ClickEvent("Reader_Click_SwitchToPDF")
        )
        AnalyticsUtil.trackClick("rdify_ainvest_reader_formatConvertDialog_startConvertBtn")
        val config = model.openConfig ?: return
        model.topMenuStateManager?.onConvertConfirm(requestAiLayout, config)
    }

    /**
     * Derives the AI-conversation button visibility from the top menu state; lazyFlag builds it on
     * first use.
     */
    private fun mapAiConversionVisibility(model: ReaderViewModel): StateFlow<Boolean> {
        return model.pageUiState
            .mapStateIn(model.viewModelScope) { shouldShowAiConversationButton(model, it) }
    }

    /**
     * Another name for _showEditNoteDialogEvent; every note editor dialog is posted through it.
     */
    private val dialogStateMutable = _showEditNoteDialogEvent
    private val mutableBottomBarLiveData = MutableLiveData<Event<ShowSingleNoteDialogUiState>>()
    val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>> = mutableBottomBarLiveData
    /**
     * Carries true when the top-menu note list button is pressed and false after a note-list item
     * is clicked; it is exposed as addBookmarkEnabledLive.
     */
    private val addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    private lateinit var addBookmarkEnabledEvent: LiveData<Event<Boolean>>

    /** 划线列表缓存 */
    private val chapterListFlow = MutableStateFlow<List<Highlight>>(emptyList())
    /**
     * Another name for _remindDialogEvent, used by the share and layout confirm dialogs.
     */
    private val confirmDialogState: MutableLiveData<Event<RemindDialogUiState>> = _remindDialogEvent
    private val jumpEvents = MutableLiveData<Event<JumpLocatorUiState>>()
    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()
    private val bottomMenuUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()
    private var currentLocator2: Locator? = null

    /**
     * Used by onLoadReaderInitDataComplete. findCatalogueIndex uses the separate
     * lazyBookmarkHelper instance.
     */
    @get:JvmName("lazyNovelJudgeUseCase")
    private val novelJudgeUseCase: ReaderBookNovelJudgeUseCase by lazy {
        ReaderBookNovelJudgeUseCase { getBookStateRepository() }
    }

    private fun shouldShowAiConversationButton(model: ReaderViewModel, topMenuUiState: ReaderTopMenuUiState): Boolean {
        val aiConversationState = topMenuUiState.convertEbookUiState

        // Hidden for a PDF that is shown as the original file, and otherwise shown only if the
        // publication has a ContentService. For example, Pdf with isUseEpub false gives false; Pdf
        // with isUseEpub true and a content service gives true.
        val shouldShow = !(aiConversationState.originalType == BookOriginType.Pdf &&
                !aiConversationState.isUseEpub) && model.isContentServiceAvailable()

        ReaderLogger.debug(
            TAG,
            "aiConversationBtn: originalType=${aiConversationState.originalType}, isUseEpub=${aiConversationState.isUseEpub}, shouldShow=$shouldShow"
        )
        return shouldShow
    }

    private fun resolveTocHrefPair(navigator: Any, searchKeyWord: String): Pair<*, *>? {
        // Any navigator other than NativeNavigatorFragment makes this cast throw
        // ClassCastException.
        val navigatorImpl = navigator as NativeNavigatorFragment
        return navigatorImpl.resolveTocHref(searchKeyWord)
    }

    private fun extractCfiText(it: CfiRelationAnalyzer.CfiRelationResult): CharSequence = it.target.originalText


    /**
     * Collects the position numbers of the chapter's positions and returns first..last; null when
     * none match. Positions come in reading order, so for positions 12 to 18 in the chapter the
     * result is 12..18.
     */
    private suspend fun findChapterPageRange(chapterLink: Link): IntRange? {
        val chapterIndex = chapterLink.properties.chapterIndex


        // 使用Publication.positions() API获取所有页面
        val publication = getRepositoryInfo().publication
        val allLocators = publication.positions()

        // Positions without a position number are skipped and never count as pages.
        val pageToLocatorMap = allLocators.mapNotNull { locator ->
            val pageNumber = locator.locations.position?.toInt()
            pageNumber?.let { it to locator }
        }

        // 根据chapterIndex或href查找章节的所有页面
        val chapterPages = pageToLocatorMap.filter { (_, locator) ->
            if (chapterIndex != null) {
                // A link with a chapter index is matched by index. A link without one is matched
                // by exact href string, since the link's href must equal the position's href.
                locator.locations.chapterIndex == chapterIndex
            } else {
                val chapterHref = chapterLink.href.toString()
                locator.href.toString() == chapterHref
            }
        }

        val pages = chapterPages.map { it.first }
            return pages.firstOrNull()?.let{ startIndex ->
                pages.lastOrNull()?.let { endIndex ->
                    IntRange(startIndex, endIndex)
                }
            }
    }

    /**
     * Same page-range lookup as findChapterPageRange, but the chapter index and href come from the
     * locator instead of a table-of-contents link.
     */
    private suspend fun findCurrentLocatorPageRange(locator: Locator): IntRange? {
        val chapterIndex = locator.locations.chapterIndex
        val chapterHref = locator.href.toString()

        // 使用Publication.positions() API获取所有页面
        val publication = getRepositoryInfo().publication
        val allLocators = publication.positions()

        val pageToLocatorMap = allLocators.mapNotNull { locatorItem ->
            val pageNumber = locatorItem.locations.position?.toInt()
            pageNumber?.let { it to locatorItem }
        }

        // 根据chapterIndex或href查找章节的所有页面
        val chapterPages = pageToLocatorMap.filter { (_, locatorItem) ->
            if (chapterIndex != null) {
                locatorItem.locations.chapterIndex == chapterIndex
            } else {
                locatorItem.href.toString() == chapterHref
            }
        }

        val pages = chapterPages.map { it.first }
            return pages.firstOrNull()?.let{ startIndex ->
                pages.lastOrNull()?.let { endIndex ->
                    IntRange(startIndex, endIndex)
                }
            }
    }

    /**
     * Saves the selection as a note through saveHighlightNote and then shows the saved toast.
     */
    private fun onNoteSaved(model: ReaderViewModel, selectionData: EnhancedSelectionData, newNoteText: String) {
        model.saveHighlightNote(HighlightStyle.NOTE, newNoteText, selectionData)
        ToastUtils.showShort(R.string.str_note_saved)
    }



    /**
     * Deletes from the repository and the local lists, then shows the deleted toast.
     */
    private fun onNoteDeleted(model: ReaderViewModel, highlight: Highlight) {
        model.deleteHighlight(highlight)
        ToastUtils.showShort(R.string.str_note_deleted)
    }

    /**
     * Confirming the share disclaimer goes on to onShareDisclaimerResult with the dialog's
     * Boolean.
     */
    internal fun showShareDisclaimerDialog() {
        confirmDialogState.setValue(Event(
            RemindDialogUiState(
                tag = "share_confirm",
                titleRes = R.string.str_disclaimer,
                contentRes = R.string.str_share_disclaimer_content,
                sureTxtRes = R.string.str_agree_and_continue,
                onSureClick = { requestAiLayout ->
                    onShareDisclaimerResult(this, requestAiLayout)
                }
            )
        ))
    }

    private fun onShareDisclaimerResult(model: ReaderViewModel, needOpenAiReader: Boolean) {
        // Runs convertToPdf inside a coroutine on viewModelScope, on the main thread.
        viewModelScope.launch { model.convertToPdf(model, needOpenAiReader) }
    }


    /**
     * Jumping from the note list counts as leaving the listened position on purpose, so the sync
     * manager is told before the jump starts.
     */
    private fun onClickNoteListItem(model: ReaderViewModel, highlight: Highlight) {
        ReaderLogger.debug(
            TAG,
            "onClickNoteListItemAction: highlight=$highlight"
        )

        model.getListenReadSyncManager().markManualJumpAway("Note list item click")

        model.getListenReadSyncManager().updateInterventionSource(InterventionSource.NAVIGATING, true)

        // 跳转逻辑：定位点没有文本时补上笔记文本
        val locator = if (highlight.locator.text.highlight.isNullOrEmpty() && highlight.originalText.isNotEmpty()) {
            // When the locator has no highlight text of its own, it is given the note's original
            // text, so the jump target carries the note's text.
            highlight.locator.copy(
                text = Locator.Text(highlight = highlight.originalText)
            )
        } else {
            highlight.locator
        }

        // Jumps with source NOTE, which is one of the sources for which
        // checkAndUpdateBackLocatorByJumpMode may offer a jump back.
        model.enterJumpLocatorMode(JumpLocatorUiState(locator, false), sendJumpLocatorEvent = true, JumpTriggerSource.NOTE)

        model.addBookmarkEnabled.value = Event(false)
    }

    /**
     * Confirming forwards the result to the top menu manager; cancelling reports the denial
     * through the top-level reportLayoutConfirmDenied.
     */
    private fun showSwitchToAiLayoutDialog() {
        confirmDialogState.setValue(
            Event(
                RemindDialogUiState(titleRes = R.string.str_switch_to_ai_layout, contentRes = R.string.str_switch_to_ai_layout_tip, sureTxtRes = R.string.str_switch_now,
                    tag = "switch_ai_layout_confirm",
                    onSureClick = { isConfirm -> applyTopMenuVisibility(isConfirm) },
                    onCancelClick = ::reportLayoutConfirmDenied
                )
            )
        )
    }

    /**
     * Any error from the novel judge is logged and does not stop the TTS collection started below.
     */
    private fun onLoadReaderInitDataComplete() {
        readerInitDataLoaded = true
        viewModelScope.launch {
            try {
                val useCase = novelJudgeUseCase
                useCase.onReaderInitialized(getRepositoryInfo(), openConfig?.bookId)
            } catch (e: Throwable) {
                ReaderLogger.error(
                    TAG,
                    "onLoadReaderInitDataComplete: initial novel judge failed", e
                )
            }
        }
        viewModelScope.launch {
            // Does nothing when there is no TTS model; otherwise collection runs until
            // viewModelScope ends.
            ttsViewModel?.playbackState?.collect(TtsStateCollector(this@ReaderViewModel))
        }
    }

    private lateinit var mLocatorFlow: MutableStateFlow<Locator>

    private lateinit var pageProgressUiState: MutableStateFlow<PageProgressState>

    private fun onJumpModeData(model: ReaderViewModel, jumpModeData: JumpModeData?) {
        // The !! throws NullPointerException on null; handleJumpModeData filters null out before
        // calling this.
        model.checkAndUpdateBackLocatorByJumpMode(jumpModeData!!)
    }
    /**
     * Applies only to an online-session config. The new id is written into openConfig only while
     * the repository reports the session active for that id, and the session's file path is
     * recorded first; a null id is stored as an empty string.
     */
    private fun syncOpenConfigBookId(bookId: String?) {
        val config = openConfig ?: return
        val sessionId = config.onlineBookSessionId ?: return
        val currentBookId = openConfig?.bookId.orEmpty()

        val isSessionStillActive = Reader.getMediaController()?.bookRepository?.isSessionActive(
            sessionId = sessionId,
            bookId = bookId.orEmpty()
        ) == true
        if (!isSessionStillActive) {
            return
        }

        Reader.getMediaController()?.bookRepository?.recordSessionFile(sessionId, bookId, config.bookFilePath)
        openConfig = openConfig?.copy(bookId = bookId.orEmpty())
        ReaderLogger.debug(TAG, "syncOpenConfigBookId: $currentBookId -> $bookId")
    }

    // Flattens a link tree (each link followed by its children) into a single list.
    private fun flattenLinks(links: List<Link>?): List<Link> {
        if (links.isNullOrEmpty()) {
            return emptyList()
        }
        // Flattens depth first, each link before its children. For example, [A with children B and
        // C, D] gives [A, B, C, D].
        return links.flatMap { link -> listOf(link) + flattenLinks(link.children) }
    }

    /**
     * Bound to the publication present at first access.
     */
    val fontSelectionUseCase by lazy {
        val publication = getRepositoryInfo().publication
        FontSelectionUseCase(viewModelScope, publication)
    }

    /**
     * Handed to ReaderTopMenuStateManager as the AI-layout progress bar; observeAiLayout mirrors
     * it into _fluencyLayoutProgressData.
     */
    private val dialogState = MutableStateFlow(AiLayoutProcessBarUiState("", false))
    /**
     * True from beginTtsPlaybackPreparation until finishTtsPlaybackPreparation or
     * stopPendingPdfDirectTts clears it.
     */
    private var hasPendingPdfDirectTts: Boolean = false
    private val dialogStateLiveData: LiveData<Event<ShowEditNoteDialogUiState>> = MutableLiveData()
    val addBookmarkEnabledLive: LiveData<Event<Boolean>> = addBookmarkEnabled
    private val aiQaRequest = MutableLiveData<Event<Boolean>>()
    private val sensitiveCheckDialogState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()

    /**
     * Forwards the switch-to-AI-layout dialog result to the manager; does nothing without an open
     * config.
     */
    private fun applyTopMenuVisibility(show: Boolean) {
        val config = openConfig ?: return
        topMenuStateManager?.onSwitch2AiLayoutConfirm(show, config)
    }

    /**
     * The confirm callback forwards its Boolean to applyOrigLayoutSetting.
     */
    private fun showSwitchOrigLayoutConfirm() {
        confirmDialogState.value = Event(
            RemindDialogUiState(
                tag = "switch_orig_layout_confirm",
                titleRes = R.string.str_switch_to_origin_layout,
                contentRes = R.string.str_switch_to_origin_layout_tip,
                sureTxtRes = R.string.str_switch_anyway,
                onSureClick = { showMediaHint ->
                    applyOrigLayoutSetting(doSetting = showMediaHint)
                }
            )
        )
    }

    private fun applyOrigLayoutSetting(doSetting: Boolean) {
        val config = openConfig ?: return
        topMenuStateManager?.onSwitch2OrigLayoutConfirm(doSetting, config)
    }

    private fun applyNoteEdit(modifiedHighlight: Highlight, newNoteText: String) {
        handleModifyNoteAction(newNoteText, modifiedHighlight)
    }

    private suspend fun buildCurrentBookmarkDraft(
        epubReaderInjector: ReaderInjector?
    ): ReaderBookmarkDraft? {
        // Without a book id no draft is built, and toggleCurrentBookmark reports the add as
        // unavailable.
        val bookId = Reader.getMediaController()?.bookRepository?.getBookId().orEmpty()
        if (bookId.isBlank()) return null

        val locator = currentLocatorFlow.value ?: return null
        val readerType = getBookmarkType() ?: return null
        // A blank chapter title from the locator falls back to linkState2's title, then to an
        // empty string.
        val chapterTitle = locator.getChapterTitle(getRepositoryInfo().publication).ifBlank { linkState2.value?.title.orEmpty() }

        return when (readerType) {
            ReaderBookmarkType.EPUB -> {
                // An EPUB bookmark needs the locator's full CFI; without one there is no draft.
                val completeCfi = locator.locations.fullCfi ?: return null
                val textContext = buildEpubBookmarkTextContext(
                    locator = locator,
                    completeCfi = completeCfi,
                    epubReaderInjector = epubReaderInjector
                )
                ReaderBookmarkDraft(
                    bookId = bookId,
                    bookType = readerType,
                    chapter = chapterTitle,
                    cfi = completeCfi,
                    chapterCfiPath = locator.locations.packagePath,
                    content = textContext.content,
                    contentBefore = textContext.contentBefore,
                    contentAfter = textContext.contentAfter
                )
            }

            ReaderBookmarkType.PDF -> {
                // PDF positions count from 1 and the stored page counts from 0. For example,
                // position 1 gives page 0 and content "page:0"; position 0 or a missing one gives
                // no draft.
                val pageNumber = locator.locations.position ?: return null
                val pageIndex = pageNumber - 1
                if (pageIndex < 0) return null
                ReaderBookmarkDraft(
                    bookId = bookId,
                    bookType = readerType,
                    chapter = chapterTitle,
                    page = pageIndex,
                    content = "page:$pageIndex"
                )
            }

            ReaderBookmarkType.TXT -> {
                val documentLocator = locator.toTxtDocumentLocator(getRepositoryInfo().publication) ?: return null
                val isOnlineSource = getRepositoryInfo() is OnlineReadingSource
                // For a local TXT book a missing character index means no draft, while an online
                // source may go on without one.
                val startCharIndex = BookmarkLocationResolver.charIndexFromLocator(
                    publication = getRepositoryInfo().publication,
                    locator = documentLocator
                )
                if (startCharIndex == null && !isOnlineSource) {
                    return null
                }
                // Without an end offset, an online source uses the start offset and a local book
                // gets no draft.
                val endCharOffset = locator.locations.charEndOffsetInChapter
                    ?: if (isOnlineSource) {
                        documentLocator.charOffsetInChapter
                    } else {
                        return null
                    }
                // When the resolver builds no text context, an online source falls back to the
                // locator's own text with an unknown length, and a local book gets no draft.
                val textFragment = BookmarkLocationResolver.buildTxtTextContext(
                    publication = getRepositoryInfo().publication,
                    chapterIndex = documentLocator.chapterIndex,
                    charStartOffsetInChapter = documentLocator.charOffsetInChapter,
                    charEndOffsetInChapter = endCharOffset
                ) ?: BookmarkLocationResolver.BookmarkTextContext(
                    content = locator.text.highlight,
                    contentBefore = locator.text.before,
                    contentAfter = locator.text.after,
                    length = null
                ).takeIf { isOnlineSource }
                ?: return null
                ReaderBookmarkDraft(
                    bookId = bookId,
                    bookType = readerType,
                    chapter = chapterTitle,
                    charIndex = startCharIndex,
                    chapterIndex = documentLocator.chapterIndex,
                    charOffsetInChapter = documentLocator.charOffsetInChapter,
                    length = textFragment.length,
                    content = textFragment.content,
                    contentBefore = textFragment.contentBefore,
                    contentAfter = textFragment.contentAfter
                )
            }
        }
    }

    /**
     * Text from the injector is preferred to the locator's text, and both sides are trimmed to
     * BOOKMARK_TEXT_CONTEXT_LIMIT characters.
     */
    private suspend fun buildEpubBookmarkTextContext(
        locator: Locator,
        completeCfi: String,
        epubReaderInjector: ReaderInjector?
    ): BookmarkTextContext {
        // Text from the injector is used only when it carries any non-blank part.
        val injectedText = epubReaderInjector?.getTextWithBeforeAfterByCompleteCfi(completeCfi)?.takeIf { text ->
            !text.highlight.isNullOrBlank() || !text.before.isNullOrBlank() || !text.after.isNullOrBlank()
        }
        val displayText = injectedText ?: locator.text
        return createBookmarkTextContext(
            before = displayText.before.orEmpty(),
            highlight = displayText.highlight.orEmpty(),
            after = displayText.after.orEmpty(),
            sideContextLimit = BOOKMARK_TEXT_CONTEXT_LIMIT
        )
    }

    private fun createBookmarkTextContext(
        before: String,
        highlight: String,
        after: String,
        sideContextLimit: Int
    ): BookmarkTextContext {
        // Blank parts become null and the highlight is kept whole. For example, with a limit of
        // 24, a 26-character before text keeps only its last 24 characters and the after text
        // keeps its first 24.
        val content = if (highlight.isBlank()) null else highlight
        val trimmedBefore = before.takeLast(sideContextLimit)
        val contentBefore = if (trimmedBefore.isBlank()) null else trimmedBefore
        val trimmedAfter = after.take(sideContextLimit)
        val contentAfter = if (!trimmedAfter.isBlank()) trimmedAfter else null
        return BookmarkTextContext(content, contentBefore, contentAfter)
    }

    /**
     * One-line description of a bookmark for logs, with the raw and normalized CFI side by side.
     */
    private fun describeBookmark(bookmark: ReaderBookmark): String {
        val normalizedCfi = getNormalizedCfi(bookmark)
        return "id=${bookmark.id},chapter=${bookmark.chapter},startCfi=$normalizedCfi," +
            "rawCfi=${bookmark.cfi},packagePath=${bookmark.chapterCfiPath}"
    }

    private fun stopPendingPdfDirectTts() {
        // Without a pending PDF TTS request there is nothing to stop.
        if (!hasPendingPdfDirectTts) {
            ReaderLogger.debug(
                TAG,
                "stopPendingPdfDirectTtsIfNeeded: no pending request"
            )
            return
        }
        // The flags are cleared before refreshTtsPlayState, so the control shows Stopped rather
        // than Loading.
        hasPendingPdfDirectTts = false
        isTtsActive = false
        ttsViewModel?.stop()
        currentTheme = PlaybackState.Stopped
        refreshTtsPlayState()
        // Switches back to READ only if needed, and flags the switch as automatic.
        if (readingModeFlow.value != ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(ReadingMode.READ, isManual = false)
            ReaderLogger.info(
                TAG,
                "stopPendingPdfDirectTtsIfNeeded: switch reading mode to READ"
            )
        }
        showToastResource(R.string.str_pdf_direct_tts_unsupported_convert_first)
        ReaderLogger.info(
            TAG,
            "stopPendingPdfDirectTtsIfNeeded: sample is unsupported, stop direct TTS"
        )
    }

    private var hasInitialized: Boolean = false
    private val _currentLocator = MutableStateFlow<Locator?>(null)

    private val highlightCandidatesState = MutableStateFlow<List<Highlight>>(emptyList())
    private var noteTextFlow = MutableStateFlow("")

    /**
     * Re-filters the underline candidates whenever either input changes; noteTextFlow only acts as
     * a trigger.
     */
    val underlineDecorations: Flow<List<Highlight>> by lazy {
        combine(highlightCandidatesState, noteTextFlow) { highlights, _ ->
            highlights.filter { it.style == HighlightStyle.UNDERLINE }
        }
    }

    private val _addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    private val _confirmDialogState = MutableLiveData<Event<RemindDialogUiState>>()
    private val jumpBackState = MutableLiveData<JumpModeData>()

    private val _jumpLocatorLocator = MutableStateFlow<Locator?>(null)
    val jumpLocatorLocator: StateFlow<Locator?> = _jumpLocatorLocator

    /**
     * Deletes the highlight from the repository only; the local lists follow once the repository's
     * flow emits.
     */
    private val onHighlightDeleted: (Highlight) -> Unit = { handleDeleteHighlight(it) }
    private val onHighlightUpdated: (Highlight) -> Unit = {
        Reader.getMediaController()?.highlightRepository?.updateHighlight(it)
    }

    private fun getNovelJudgeUseCase(): ReaderBookNovelJudgeUseCase {
        return lazyBookmarkHelper.value
    }

    /**
     * Looked up again on every call through the provider registered on Reader.
     */
    private fun getBookStateRepository(): ReaderBookStateRepository? {
        return Reader.bookStateRepositoryProvider?.invoke()

    }

    /**
     * In jump mode, the first page shown after the jump becomes jumpToPageLocator and then stays.
     * currentPageLocator is replaced with the page shown now on every call, and outside jump mode
     * jumpToPageLocator keeps whatever it held.
     */
    private fun checkAndFillJumpToPageLocator(pageIndex: Int, totalPages: Int, currentLocator: Locator) {
        val jumpData = jumpBackState.value ?: JumpModeData()
        var jumpToLocator = jumpData.jumpToPageLocator
        if (jumpData.inJumpMode && jumpToLocator == null) {
            ReaderLogger.debug(
                TAG,
                "checkAndFillJumpToPageLocator: fill jumpToLocator=$currentLocator"
            )
            jumpToLocator = JumpModeData.PageLocator(pageIndex, totalPages, currentLocator)
        }

        val backLocator = JumpModeData.PageLocator(pageIndex, totalPages, currentLocator)
        jumpBackState.value = jumpData.copy(jumpToPageLocator = jumpToLocator, currentPageLocator = backLocator)
    }

    private fun checkAndUpdateBackLocatorByJumpMode(jumpData: JumpModeData) {
        ReaderLogger.debug(TAG, "checkAndUpdateBackLocatorByJumpMode: jumpModeData=$jumpData")

        // While TTS playback is paused, the jump state is neither checked nor changed.
        if (ttsViewModel?.isPlaybackPaused() == true) {
            ReaderLogger.warn(TAG, "checkAndUpdateBackLocatorByJumpMode: isPlaying, no need to update")
            return
        }

        val isActiveJumpMode = jumpData.inJumpMode
        // Only jumps from the catalogue, a bookmark or a note may offer the way back; progress-bar
        // and OTHER jumps never do.
        val isSourceNotJumpToLocator = (jumpData.triggerSource == JumpTriggerSource.CATALOG ||
                jumpData.triggerSource == JumpTriggerSource.BOOKMARK ||
                jumpData.triggerSource == JumpTriggerSource.NOTE)
        val currentWithBackDiff = jumpData.getCurrentWithBackPositionDiff()
        val backWithJumpToDiff = jumpData.getBackWithJumpToPositionAtLeastDiff()
        val currentWithJumpToDiff = jumpData.getCurrentWithJumpToPositionDiff()
        // The prompt needs both end points, a current page that differs from the back page, and a
        // back-to-target gap of more than 3. For example, a backWithJumpToDiff of 40 with a
        // currentWithBackDiff of -40 shows it, while a gap of 2 does not.
        val shouldShowBackHint = isActiveJumpMode &&
                isSourceNotJumpToLocator &&
                jumpData.backToPageLocator != null &&
                jumpData.jumpToPageLocator != null &&
                currentWithBackDiff != 0 &&
                abs(backWithJumpToDiff) > 3

        ReaderLogger.debug(
            TAG,
            "checkAndUpdateBackLocatorByJumpMode: shouldShow=$shouldShowBackHint" +
                    ", currentWithBackPositionDiff=$currentWithBackDiff" +
                    ", backWithJumpToPositionDiff=$backWithJumpToDiff" +
                    ", triggerSource=${jumpData.triggerSource}"
        )

        if (shouldShowBackHint) {
            updateUiState(
                JumpBackPromptUiState(isVisible = true)
            )
        }

        // Moving more than 3 away from the jump target ends jump mode, whether or not the prompt
        // was shown; a diff of 4 leaves it, a diff of 3 stays.
        if (abs(currentWithJumpToDiff) > 3) {
            leaveJumpLocatorMode()
        }
    }

    /**
     * Null or empty text and text over 3000 characters are refused with a toast. For example, 3000
     * characters pass and 3001 are refused.
     */
    private fun checkAndToastTextValidity(text: String?): Boolean {
        val textLength = text?.length ?: 0
        if (textLength == 0) {
            ReaderLogger.warn(TAG, "checkAndToastOriginalTextValidate: text length is 0")
            ToastUtils.showShort(R.string.str_please_select_valid_text)
            return false
        } else if (textLength > 3000) { // 超过最大长度
            ReaderLogger.warn(TAG, "checkAndToastOriginalTextValidate: text length=$textLength")
            ToastUtils.showShort(R.string.str_exceeded_character_limit)
            return false
        }
        return true
    }

    private suspend fun buildProgressInfoText(
        progressState: PageProgressState, chapterLink: Link?, displayRange: Int, infoFormat: Int, isScrollMode: Boolean
    ): String {
        // Format 2 shows no progress text at all.
        if (infoFormat == 2) {
            return ""
        }

        // Display range 1 measures within the chapter, and any other value measures over the whole
        // book.
        val progressScope = when (displayRange) {
            1 -> resolveChapterProgressScope(progressState, chapterLink, isScrollMode)
            else -> resolveFullBookProgressScope(progressState, isScrollMode)
        }

        // Format 1 shows pages such as "3/12", and any other format shows a percentage.
        return when (infoFormat) {
            1 -> formatPageText(progressScope)
            else -> formatPercentText(progressScope)
        }
    }

    /**
     * Gives "3/12" for page 3 of 12, and an empty string when the page is unknown or the total is
     * 0 or less.
     */
    private fun formatPageText(progressScope: PageProgress): String {
        val currentPage = progressScope.currentIndex ?: return ""
        val totalPages = progressScope.totalPages
        if (totalPages <= 0) {
            return ""
        }
        return "$currentPage/$totalPages"
    }

    private fun formatPercentText(progressScope: PageProgress): String {
        val progressPercent = progressScope.progression ?: return ""
        // For example, 0.456 gives 45.6, which rounds to 46 and shows "46%"; values outside 0..100
        // are clamped.
        val percent = (progressPercent * 100.0)
        val roundedPercent = percent.roundToInt().coerceIn(0, 100)
        return "$roundedPercent%"
    }

    /**
     * For example, page 3 of 12 gives 0.25; a total of 0 or less gives null, and the result is
     * clamped to 0..1.
     */
    private fun computeProgressFraction(currentIndex: Int, totalPages: Int): Double? {
        if (totalPages <= 0) {
            return null
        }
        return (currentIndex.toDouble() / totalPages.toDouble()).coerceIn(0.0, 1.0)
    }

    private fun progressionToPageNumber(progression: Double, totalIndex: Int): Int? {
        if (totalIndex <= 0) {
            return null
        }
        // Rounds up and clamps to 1..total. For example, 0.26 of 12 is 3.12, which gives page 4,
        // and progression 0 gives page 1 rather than 0.
        val raw = kotlin.math.ceil(progression.coerceIn(0.0, 1.0) * totalIndex.toDouble()).toInt()
        return raw.coerceIn(1, totalIndex)
    }

    private val _isAvailableForHighlight = MutableStateFlow(false)

    private fun getRepositoryHighlights(): List<Highlight?> = _highlightsFlow.value

    /**
     * Turns an underline into a note that keeps the underline's range.
     */
    private fun handleConvertUnderlineToNoteAction(noteText: String, underline: Highlight) {
        // Without a highlight repository the conversion is only logged.
        val highlightCommunicator = Reader.getMediaController()?.highlightRepository
        if (highlightCommunicator == null) {
            ReaderLogger.error(
                TAG,
                "handleConvertUnderlineToNoteAction: noteCommunicator is null, underlineId=${underline.id}"
            )
            return
        }
        // copy keeps the underline's id and locator, so the note occupies exactly the underline's
        // range and is marked unsynced with a new update time.
        val note = underline.copy(
            style = HighlightStyle.NOTE, note = noteText, synced = false, updatedAt = System.currentTimeMillis()
        )
        ReaderLogger.debug(
            TAG,
            "handleConvertUnderlineToNoteAction: preserve underline range, underlineId=${underline.id}" +
                    ", noteId=${note.id}, completeCfi=${underline.completeCfi}"
        )
        // The note replaces the underline in one repository call, not as a separate delete and
        // add.
        highlightCommunicator.replaceHighlights(note, listOf(underline))
    }

    private fun handleDeleteHighlight(deletedHighlight: Highlight) {
        Reader.getMediaController()?.highlightRepository?.deleteHighlight(deletedHighlight)
    }

    /**
     * True only when the open publication offers a ContentService.
     */
    private fun isContentServiceAvailable(): Boolean {
        return getRepositoryInfo().publication.findService(ContentService::class) != null
    }

    internal suspend fun handleMergeHighlightAction(
        style: HighlightStyle,
        mergedParsedCfi: CFIUtil.ParsedCfi,
        deletedHighlightList: List<Highlight>,
        injector: HighlightInjector,
        noteText: String? = null,
        selectionLocator: Locator? = null
    ) {
        // The merged CFI string is logged and used to build the highlight.
        val completeCfi = mergedParsedCfi.toString()
        ReaderLogger.debug(TAG, "handleMergeHighlightAction: completeCfi=$completeCfi")
        // An injector that is not a ReaderInjector, a missing selection locator, or a merged
        // locator that fails to resolve returns without saving.
        val locator = createMergedHighlightLocator(mergedParsedCfi, deletedHighlightList, injector as? ReaderInjector ?: return, selectionLocator ?: return)
            ?: return
        val selectedText = locator.text.highlight ?: ""
        // Merged text that is empty or over 3000 characters is refused with a toast, and the
        // covered highlights stay.
        if (checkAndToastTextValidity(selectedText)) {
            // The merged highlight replaces the highlights it covers
            val highlight = HighlightHelper.createHighlight(
                style, noteText, selectedText, completeCfi, mergedParsedCfi, locator,
                getRepositoryInfo().publication
            ) ?: return
            // The merged highlight replaces all covered highlights in one repository call.
            Reader.getMediaController()?.highlightRepository?.replaceHighlights(highlight, deletedHighlightList)
        }
    }

    private suspend fun syncGetLocalHighlightList(): List<Highlight> {
        val highlightCommunicator = Reader.getMediaController()?.highlightRepository ?: return emptyList()
        return highlightCommunicator.syncGetLocalHighlightList()
    }

    /**
     * Uses the chapter title from the bookmark's CFI, else the title found by its path.
     */
    private fun getBookmarkChapterTitle(bookmark: ReaderBookmark): String {
        // A title found through the bookmark's CFI wins; a blank or missing one falls back to the
        // chapter found by the bookmark's package path.
        val cfi = bookmark.cfi?.takeUnless { it.isBlank() }
        val chapterTitle = cfi?.let { CFIUtil.createLocatorByCfi(getRepositoryInfo().publication, it) }
            ?.getChapterTitle(getRepositoryInfo().publication)
        if (chapterTitle != null && !chapterTitle.isBlank()) {
            return chapterTitle
        }
        return getChapterTitleByPath(bookmark.chapterCfiPath ?: "")
    }

    private fun handleModifyNoteAction(newNoteText: String, modifiedHighlight: Highlight) {
        // Marks the note unsynced with a new update time before writing it back.
        val updatedHighlight = modifiedHighlight.copy(
            synced = false,
            updatedAt = System.currentTimeMillis(),
            note = newNoteText
        )
        Reader.getMediaController()?.highlightRepository?.updateHighlight(updatedHighlight)
        ToastUtils.showShort(R.string.str_note_saved)
        Reader.emitAnalytics(ResultEvent("Reader_Result_AddNote"))

    }

    private var internalLinkJob: Job? = null
    private var backgroundJob: Job? = null

    private val outlinesFlow = MutableStateFlow<List<ErrorItem>>(emptyList())
    val locator = locatorFlow.asStateFlow()

    private val navigatorCommandsMutable = MutableLiveData<Event<Unit>>()
    private val navigationEvents2 = MutableLiveData<Event<Unit>>()
    private val uiStateLive = MutableLiveData<JumpBackPromptUiState>(JumpBackPromptUiState())
    private val currentPageInfoState = MutableStateFlow(PageProgressState())
    val addBookmarkEvents: LiveData<Event<ShowSensitiveCheckDialogUiState>> = clickActionState

    private val isFocusedFlow = MutableStateFlow(false)
    private val isFocusedState = isFocusedFlow.asStateFlow()

    private val bookmarkState =
        MutableStateFlow(false)
    private val bookIdFlow: StateFlow<String> = MutableStateFlow("")
    /**
     * Acts only while the timeout job is active. When the timeout coroutine calls this on itself,
     * cancel only marks it cancelled; the following lines do not suspend, so they still run and
     * the intervention source is cleared.
     */
    private fun clearInternalLinkNavigating(reason: String) {
        if (internalLinkJob?.isActive != true) {
            return
        }
        internalLinkJob?.cancel()
        internalLinkJob = null
        ReaderLogger.debug("ReaderViewModel", "clearInternalLinkNavigatingState: $reason")
        getListenReadSyncManager().updateInterventionSource(InterventionSource.INTERNAL_LINK_NAVIGATING, false)
    }

    /**
     * True when the locator carries any of the translation selection or highlight keys.
     */
    private fun hasTrackedLocatorKey(locator: Locator): Boolean {
        return locator.locations.otherLocations.keys.any { it in translationSelectionKeys }
    }

    /**
     * Highlights without a chapter get one from their locator; the result feeds chapterListFlow
     * and both style groups.
     */
    private fun fillEmptyTitles(list: List<Highlight>) {
        val updated = list.map { highlight ->
            if (highlight.chapter.isEmpty()) {
                highlight.copy(chapter = highlight.locator.getChapterTitle(getRepositoryInfo().publication))
            } else {
                highlight
            }
        }
        chapterListFlow.value = updated
        groupHighlightListByStyle(updated)
    }

    /**
     * Fires both navigator events that close the selection UI.
     */
    private fun hideSelectionUi() {
        ReaderLogger.debug("ReaderViewModel", "hideSelectionUI")
        navigationEvents2.value = Event(Unit)
        navigatorCommandsMutable.value = Event(Unit)
    }

    private fun refreshTtsPlayState() {
        // Loading wins while PDF TTS is being prepared; otherwise the control shows the last
        // playback state.
        val target = if (isTtsActive) {
            PlaybackState.Loading
        } else {
            currentTheme
        }
        ReaderLogger.debug("ReaderViewModel", "refreshTtsControlPlayState: preparing=${isTtsActive}, latest=${currentTheme}, target=$target")
        pendingActionFlow.value = target
    }

    /**
     * Loads the bookmarks and then asks the repository to sync the list of the open book's type.
     */
    private fun initBookmarks() {
        ReaderLogger.debug("ReaderViewModel", "initBookmark")
        loadBookmarkState()
        deleteBookmark()
    }

    private fun requestCatalogueSelectionRefresh() {
        viewModelScope.launch {
            catalogueRefreshFlow.emit(Event(Unit))
        }
    }

    /**
     * Wraps compareBookmarks so maxWithOrNull can pick the last bookmark in reading order.
     */
    private fun bookmarkComparator() = Comparator<ReaderBookmark> { left, right ->
        compareBookmarks(left, right)
    }

    /**
     * Order: bookmarks with a CFI before those without, by normalized CFI, then by client
     * operation time, then by id. For example, two bookmarks at the same CFI are ordered by the
     * time they were made.
     */
    private fun compareBookmarks(left: ReaderBookmark, right: ReaderBookmark): Int {
        val leftCfi = getNormalizedCfi(left)
        val rightCfi = getNormalizedCfi(right)
        return when {
            leftCfi != null && rightCfi != null -> {
                val cfiCompare = CFIUtil.compareCfi(leftCfi, rightCfi)
                if (cfiCompare != 0) {
                    cfiCompare
                } else {
                    val timeCompare = left.clientOperationTime.compareTo(right.clientOperationTime)
                    if (timeCompare != 0) timeCompare else left.id.compareTo(right.id)
                }
            }

            leftCfi != null -> -1
            rightCfi != null -> 1
            else -> {
                val timeCompare = left.clientOperationTime.compareTo(right.clientOperationTime)
                if (timeCompare != 0) timeCompare else left.id.compareTo(right.id)
            }
        }
    }

    private suspend fun resolveChapterProgressScope(
        progressState: PageProgressState,
        chapterLink: Link?,
        isScrollMode: Boolean
    ): PageProgress {
        // Page numbers supplied by the navigator win when both are present and the total is
        // positive. The current page is clamped, so chapter page 0 of 5 shows as 1 of 5.
        if (progressState.useProvidedPageMetrics) {
            val providedChapterCurrentPage = progressState.chapterCurrentPage
            val providedChapterTotalPages = progressState.chapterTotalPages
            if (providedChapterCurrentPage != null &&
                providedChapterTotalPages != null &&
                providedChapterTotalPages > 0
            ) {
                val clampedCurrentPage =
                    providedChapterCurrentPage.coerceIn(1, providedChapterTotalPages)
                return PageProgress(
                    currentPage = clampedCurrentPage,
                    totalPages = providedChapterTotalPages,
                    progression = computeProgressFraction(clampedCurrentPage, providedChapterTotalPages)
                )
            }
        }
        // Without a current page, or without a page range for the locator or chapter, the
        // book-wide progress is shown instead.
        val currentPage = progressState.currentPage
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        val pageRange = progressState.locator?.let { findCurrentLocatorPageRange(it) }
            ?: chapterLink?.let { findChapterPageRange(it) }
            ?: return resolveFullBookProgressScope(progressState, isScrollMode)
        // For example, book page 45 in a chapter range 40..49 gives 10 chapter pages, with page 45
        // shown as page 6.
        val chapterTotalPages = (pageRange.last - pageRange.first + 1).coerceAtLeast(1)
        val chapterCurrentPage = (currentPage - pageRange.first + 1).coerceIn(1, chapterTotalPages)
        return PageProgress(
            currentPage = chapterCurrentPage,
            totalPages = chapterTotalPages,
            progression = computeProgressFraction(chapterCurrentPage, chapterTotalPages)
        )
    }

    /** 统一拆分初始化逻辑：按规则重建 Bookmark、TTS 与 UI 状态 */
    private fun refreshReadingState() {
        // Bookmarks are offered for every source except an online one.
        bookmarkState.value = (getRepositoryInfo() !is OnlineReadingSource)
        // isFocusedFlow starts as content-service availability, and for a PDF the OCR observer
        // started below may later overwrite it through updateTtsSupported.
        isFocusedFlow.value = isContentServiceAvailable()
        readingModeUseCase.applyParams(ReadingModeUseCase.Params(isFocusedState.value))

        observePdfDirectTtsSupported()
    }


    private suspend fun resolveFullBookProgressScope(
        progressState: PageProgressState,
        isScrollMode: Boolean
    ): PageProgress {
        // Without provided metrics, the total comes from the publication's positions, with the
        // progress state's total as fallback when that count is 0.
        val totalPages = if (progressState.useProvidedPageMetrics) {
            progressState.totalPages
        } else {
            resolveFullBookTotalPages()
                .takeIf { it > 0 }
                ?: progressState.totalPages
        }
        // Non-finite progression values such as NaN are treated as missing.
        val progression =
            progressState.locator?.locations?.progression?.takeIf { it.isFinite() }
        val pageProgression =
            progressState.currentPage?.let { computeProgressFraction(it, totalPages) }
        // In scroll mode without provided page metrics, the locator's progression takes precedence.
        val displayProgress = if (isScrollMode && !progressState.useProvidedPageMetrics) {
            // In scroll mode without provided metrics the locator's progression is shown;
            // otherwise the page fraction is.
            progression ?: pageProgression
        } else {
            pageProgression ?: progression
        }
        val currentPage = when {
            // For example, scroll progression 0.5 of 200 pages gives page 100; a paged reader on
            // page 30 of 200 shows fraction 0.15.
            isScrollMode && !progressState.useProvidedPageMetrics && progression != null -> {
                progressionToPageNumber(progression, totalPages)
            }

            totalPages > 0 -> {
                // The current page is clamped into 1..total whenever a total is known.
                progressState.currentPage?.coerceIn(1, totalPages)
            }

            else -> {
                progressState.currentPage
            }
        }
        return PageProgress(
            currentPage = currentPage,
            totalPages = totalPages,
            progression = displayProgress
        )
    }
    /**
     * Writes only a changed value, so the jump-back prompt observers are not called again for the
     * same state.
     */
    private fun updateUiState(value: JumpBackPromptUiState) {
        if (_jumpBackPromptState.value != value) {
            _jumpBackPromptState.value = value
        }
    }

    /**
     * Only an open online session updates the add-to-shelf button, which is disabled with the
     * "already added" text once the book is in the shelf.
     */
    private fun updateWebBookState() {
        val session = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        if (session == null || !session.isOpen()) {
            return
        }
        val inBookshelf = session.isAvailable()
        // Syncs the book id first, so openConfig follows the session's book before the button
        // state is built.
        session.getBookIdOrEmpty().let(::syncOpenConfigBookId)
        uiState.value = uiState.value.copy(
            showAddToShelf = true,
            addToShelfEnabled = !inBookshelf,
            addToShelfTextRes = if (inBookshelf) {
                R.string.str_reader_add_webbook_already
            } else {
                R.string.str_reader_add_webbook
            }
        )
    }

    private suspend fun resolveFullBookTotalPages(): Int {
        val publication = getRepositoryInfo().publication
        val positions = publication.positions()
        // The last position's number is the page count; for positions without numbers the list
        // size is used, and an empty list gives 0.
        return positions.lastOrNull()?.locations?.position ?: positions.size
    }

    /**********************************event**********************************/
    internal val navigationEvents = MutableSharedFlow<RagProgress>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /*****************************书籍的sensitiveCheck及点击处理*****************************/
    val aiQaRequests: LiveData<Event<Boolean>> = aiQaRequest
    /**
     * Backing LiveData of messageEvent.
     */
    private val annotationLiveData: MutableLiveData<Event<ShowGenerateShareDialogUiState>> = MutableLiveData()

    private val messageEvent: LiveData<Event<ShowGenerateShareDialogUiState>> = annotationLiveData

    /**
     * 书签添加失败原因。
     */
    private enum class BookmarkAddFailureReason {
        /**
         * Returned by checkBookmarkAddFailure; BOOKMARK_DRAFT_UNAVAILABLE also stands for a
         * missing current locator and is logged when the draft cannot be built.
         */
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE,
    }

    /**
     * Clamps to 0..100, so 150 shows as 100 and -5 as 0. Null clears both the translation button's
     * progress and the upload bar.
     */
    private fun updateUploadProgress(progress: Int?) {
        val normalized = progress?.coerceIn(0, 100)
        uiState.value =
            uiState.value.copy(
                translationButtonUiState =
                    uiState.value.translationButtonUiState.copy(
                        uploadProgress = normalized,
                    ),
            )
        uploadBarState.value =
            if (normalized == null) {
                ReaderBookUploadBar.UploadState.Idle
            } else {
                // A non-null value shows the upload bar as uploading, with the translation
                // message.
                ReaderBookUploadBar.UploadState.Uploading(normalized, ConversionUploadMessage.Translation)
            }
    }

    /**
     * 判断收藏项是否属于当前打开的书籍。
     * 同时比较bookId和bookType，避免同ID但不同类型（如EPUB ID=1和PDF ID=1）的误判。
     */
    private fun isBookmarkForCurrentBook(
        bookmark: ReaderBookmark,
        currentBookId: String,
        currentBookType: ReaderBookmarkType,
    ): Boolean = bookmark.bookId == currentBookId && bookmark.bookType == currentBookType

    /**
     * Returns a constant int that setDayNightMode passes as the PDF selection color value.
     */
    private fun getRequestCode(): Int = 855669759

    /**
     * Writes the flow and informs the reading-mode use case only when the value actually changes.
     */
    private fun updateTtsSupported(supportTts: Boolean) {
        val oldValue = isFocusedFlow.value
        if (oldValue == supportTts) {
            ReaderLogger.debug(
                "ReaderViewModel",
                "updateTtsSupported: unchanged, supportTts=$supportTts",
            )
            return
        }
        ReaderLogger.info(
            "ReaderViewModel",
            "updateTtsSupported: $oldValue -> $supportTts",
        )
        isFocusedFlow.value = supportTts
        readingModeUseCase.updateSupportTts(supportTts)
    }

    private suspend fun createMergedHighlightLocator(
        mergedParsedCfi: CFIUtil.ParsedCfi,
        deletedHighlightList: List<Highlight>,
        injector: ReaderInjector,
        selectionLocator: Locator,
    ): Locator? {
        val mergedCfi = mergedParsedCfi.toString()
        // A merged CFI that the injector cannot resolve gives no locator, and nothing is saved.
        val mergedLocator = injector.resolveLocator(mergedCfi) ?: return null
        // Translation attributes are gathered from the new selection and every highlight being
        // replaced, so the merged highlight keeps their translation coverage.
        val overlappedAttrs =
            buildTranslationAttributes(
                listOf(selectionLocator) + deletedHighlightList.map { it.locator },
            )
        // Null attribute values are dropped before the merge into otherLocations, whose values
        // must not be null.
        val locatorWithAttrs =
            mergedLocator.copy(
                locations =
                    mergedLocator.locations.copy(
                        otherLocations =
                            mergedLocator.locations.otherLocations + overlappedAttrs.filterValues { it != null }.mapValues { it.value!! },
                    ),
            )
        val mergedText =
            injector.getTextWithBeforeAfterByLocator(
                locatorWithAttrs,
                mergedCfi,
            )
        // Without merged text the merge is dropped and handleMergeHighlightAction returns without
        // saving.
        if (mergedText == null || mergedText.highlight.isNullOrEmpty()) {
            ReaderLogger.warn("ReaderViewModel", "createMergedHighlightLocator: merged text unavailable, cfi=$mergedCfi")
            return null
        }
        return locatorWithAttrs.copy(text = mergedText)
    }

    /**
     * 判断 EPUB 书签是否处于当前页可见范围内。
     * 使用 normalizeCfiPath 消除 CFI 路径格式差异导致的误判。
     */
    private fun isEpubBookmarkRangeInCurrentPage(
        bookmark: ReaderBookmark,
        currentPageParsedCfi: CFIUtil.ParsedCfi,
        currentPageLocator: Locator,
    ): Boolean {
        // A bookmark without a usable CFI never matches.
        val bookmarkCfi = bookmark.cfi?.takeUnless { it.isBlank() } ?: return false
        val bookmarkParsedCfi = CFIUtil.parse(bookmarkCfi) ?: return false

        // 先验证 spine 一致性
        if (bookmarkParsedCfi.normalizedPackagePath !=
            currentPageParsedCfi.normalizedPackagePath
        ) {
            // A bookmark in another spine item (chapter document) never matches.
            return false
        }

        var bookmarkStart = bookmarkParsedCfi.partialRange.start
        val pageRange = currentPageParsedCfi.partialRange

        // 归一化后进行比较，消除 CFI 路径格式差异
        val normalizedBookmarkStart = trimTrailingSteps(bookmarkStart)
        // Both starts are trimmed the same way, so positions that differ only by trailing steps 1
        // or 2 at offset 0 compare equal.
        val normalizedPageStart = trimTrailingSteps(pageRange.start)
        ReaderLogger.debug(
            "ReaderViewModel",
            "isEpubBookmarkRangeInCurrentPage: normalizedBookmarkStart=" +
                "$normalizedBookmarkStart, normalizedPageStart=$normalizedPageStart",
        )

        // 在线阅读源：书签位于章节首页锚点时直接视为命中当前页
        if (getRepositoryInfo() is OnlineReadingSource) {
            // For online sources, a bookmark at the chapter's first-page anchor counts as on the
            // page even outside the CFI range.
            val chapterAnchor =
                NativeChapterLocations.read(currentPageLocator.locations)

            if (TocLinkResolver.isBookmarkAtChapterStart(bookmarkStart, chapterAnchor?.startOffset)) {
                ReaderLogger.debug("ReaderViewModel", "isEpubBookmarkRangeInCurrentPage: matched Native first-page anchor")
                return true
            }
        }

        // A page given as a single point matches only a bookmark at that same position.
        if (pageRange.isPoint) {
            return normalizedBookmarkStart == normalizedPageStart
        }

        // A bookmark path deeper than the page range's shorter end is cut to that depth with
        // offset 0. For example, page steps [4,2,6] to [4,10] and bookmark [4,8,2,1] give [4,8],
        // which falls inside.
        val commonDepth = pageRange.start.steps.size.coerceAtMost(pageRange.end.steps.size)
        if (bookmarkStart.steps.size > commonDepth) {
            bookmarkStart = CFIUtil.CfiPosition(bookmarkStart.steps.take(commonDepth), 0)
        }
        // The page range is half-open, so a bookmark exactly at the page end belongs to the next
        // page.
        return (pageRange.start <= bookmarkStart && bookmarkStart < pageRange.end) ||
            normalizedBookmarkStart == normalizedPageStart
    }

    /**
     * After a login, the highlights and bookmarks are fetched again for the logged-in account.
     */
    private fun executeAfterLogin() {
        ReaderLogger.debug("ReaderViewModel", "execute action after logged in")
        refreshUserData()
        refreshReaderData()
    }

    private fun uploadAndShare(
        bookId: String,
        bookFilePath: String,
    ) {
        // Upload progress and the result go to UploadStateCollector, which shares the book once
        // the upload finishes.
        viewModelScope.launch {
            uploadPreparationUseCase
                .upload(bookId, bookFilePath)
                .collect(UploadStateCollector(this@ReaderViewModel))
        }
    }

    private suspend fun createShare(bookId: String) {
        val reader = Reader
        val onlineSource = reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        // An online book shares its title as text without a server call, and a blank title shows
        // the failure toast.
        if (onlineSource != null) {
            // 在线书：直接使用在线会话提供的文本发起分享
            hideLoading()
            val message = onlineSource.getBookTitle()
            if (message.isNotBlank()) {
                val shareIntent = IntentUtils.getShareTextIntent(message)
                BaseApp.getInstance().startActivity(shareIntent)
            } else {
                showToastResource(R.string.str_generate_share_failed)
            }
            return
        }
        val result = reader.getMediaController()?.shareRepository?.getShareInfo(bookId)
        ReaderLogger.debug(
            tag,
            "createShare: result=$result",
        )
        // Loading is hidden before the result is used, so the indicator closes on both success and
        // failure.
        hideLoading()
        if (result is Result.Success) {
            val shareInfo = result.data
            val shareIntent = IntentUtils.getShareTextIntent(shareInfo.url)
            BaseApp.getInstance().startActivity(shareIntent)
        } else {
            showToastResource(R.string.str_generate_share_failed)
        }
    }

    /**
     * Checks run in order and the first failure wins: no bookmark repository, no book id, no
     * current locator, then the checks for the book type.
     */
    private fun checkBookmarkAddFailure(): BookmarkAddFailureReason? {
        val reader = Reader
        val communicator = reader.getMediaController()
        if (communicator?.bookmarkRepository == null) {
            return BookmarkAddFailureReason.BOOKMARK_COMMUNICATOR_UNAVAILABLE
        }
        val currentBookId = reader.getMediaController()?.bookRepository?.getBookId().orEmpty()
        if (currentBookId.isBlank()) return BookmarkAddFailureReason.BOOK_ID_EMPTY

        val currentLocator = currentLocatorFlow.value ?: return BookmarkAddFailureReason.BOOKMARK_DRAFT_UNAVAILABLE
        val reason =
            when (getBookmarkType()) {
                ReaderBookmarkType.EPUB -> {
                    val epubCfi = currentLocator.locations.fullCfi
                    if (epubCfi.isNullOrBlank()) BookmarkAddFailureReason.EPUB_CFI_UNAVAILABLE else null
                }
                ReaderBookmarkType.TXT -> {
                    val txtLocator = currentLocator.toTxtDocumentLocator(getRepositoryInfo().publication)
                    if (txtLocator == null) {
                        return BookmarkAddFailureReason.TXT_LOCATOR_UNAVAILABLE
                    }
                    val charEndOffset = currentLocator.locations.charEndOffsetInChapter
                    // A TXT page needs an end offset; one that lies before the start offset also
                    // counts as unavailable.
                    if (charEndOffset == null) {
                        return BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                    }
                    if (charEndOffset < txtLocator.charOffsetInChapter) {
                        BookmarkAddFailureReason.TXT_CHAR_END_UNAVAILABLE
                    } else {
                        null
                    }
                }
                ReaderBookmarkType.PDF -> {
                    val pdfPage = currentLocator.locations.position ?: return BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                    // PDF positions start at 1, so only position 1 or higher can be bookmarked.
                    if (pdfPage - 1 < 0) {
                        BookmarkAddFailureReason.PDF_PAGE_UNAVAILABLE
                    } else {
                        null
                    }
                }
                null -> BookmarkAddFailureReason.BOOK_TYPE_UNAVAILABLE
            }
        return reason
    }

    /**
     * 判断书签是否处于当前阅读范围内。
     */
    private fun isBookmarkWithinRange(
        bookmark: ReaderBookmark,
        currentPageRangeCfi: String,
    ): Boolean {
        // A bookmark counts as in range when its CFI intersects the page's CFI; without a CFI it
        // never matches.
        val bookmarkCfi = bookmark.cfi?.takeUnless { it.isBlank() }
        if (bookmarkCfi != null) {
            return CFIUtil.intersects(bookmarkCfi, currentPageRangeCfi)
        }
        return false
    }

    /**
     * This overload only checks the text length and runs the action inline; the login check is the
     * public overload that takes a Context.
     */
    private inline fun runIfLoggedIn(
        text: String,
        action: () -> Unit,
    ) {
        if (checkAndToastTextValidity(text)) {
            action()
        } else {
            hideSelectionUi()
        }
    }
    private var ttsPlaybackPreparationPending = false

    /**
     * The last locator seen during search mode; stayCurrentSearch saves it as progress.
     */
    private var searchModeLocator: Locator? = null




    /**
     * 语音播放进度管理
     */
    val ttsProgressState: StateFlow<TtsPlaybackProgressManager.TtsPlaybackProgressData> = ttsProgressUseCase.progress



    private val ttsViewModelState = MutableStateFlow<TtsViewModel?>(null)

    /**
     * Every highlight becomes one or more navigator decorations, rebuilt whenever the highlight
     * list changes.
     */
    private val decorationsLazy: Lazy<Flow<List<Decoration>>> = lazy {
        _highlightsFlow.map { list -> list.flatMap { it.getDecorations(BaseApp.getInstance(), false) } }
    }

    private val jumpLocatorState: MutableStateFlow<Locator> = MutableStateFlow(Locator(Url("")!!, MediaType.BINARY))

    val jumpLocatorFlow: StateFlow<Locator> = jumpLocatorState.asStateFlow()


    /**
     * Falls back to page 0 of 0 at jumpLocatorState when there is no jump state.
     */
    private fun currentJumpPoint(): JumpModeData.PageLocator =
        jumpBackState.value?.currentPageLocator ?: JumpModeData.PageLocator(0, 0, jumpLocatorState.value)

    // Sample status 3 marks a finished OCR sample.
    private fun PdfOcrDocumentEntity?.isOcrNotFinished(): Boolean = !(this != null && sampleStatus == 3)

    /**
     * Deleting a single bookmark goes through the same repository call as a list.
     */
    fun deleteBookmark(bookmark: ReaderBookmark) = deleteBookmarks(listOf(bookmark))

    fun deleteBookmarks(bookmarks: List<ReaderBookmark>) {
        Reader.getMediaController()?.bookmarkRepository?.deleteBookmarks(bookmarks)
    }

    /**
     * True while the top menu manager reports a conversion in progress.
     */
    fun hasPendingUiAction() = topMenuStateManager?.isConverting == true

    suspend fun saveProgression(locator: Locator) {
        // Progress is not saved in search mode; only the locator is kept.
        if (searchSubViewModel.isSearching()) {
            // During search the locator is only kept, and stayCurrentSearch saves it later.
            ReaderLogger.warn("ReaderViewModel", "saveProgression: not save progress in search mode!")
            searchModeLocator = locator
            return
        }
        // Otherwise the search sub-model receives the locator as pending before it is saved.
        searchSubViewModel.setPendingLocator(locator)

        // Local books get their total progression recomputed from the publication; online sessions
        // keep the locator unchanged.
        val fixedLocator = if (Reader.getOnlineBookSession(openConfig?.onlineBookSessionId) == null) getRepositoryInfo().publication.fixLocatorTotalProgression(locator) else locator
        ReaderLogger.error(TAG, "Saving reader Progress:$fixedLocator")
        Reader.emitManualLocator(fixedLocator)
    }

    /**
     * 是否正在执行朗读准备
     */
    fun isTtsPlaybackPreparationPending() = ttsPlaybackPreparationPending.also {
        ReaderLogger.debug("ReaderViewModel", "isTtsPlaybackPreparationPending: $it")
    }

    /**
     * The font is stored per book language, and nothing is saved when the language cannot be
     * resolved.
     */
    fun saveReaderFontPreference(font: ReaderFont) {
        viewModelScope.launch {
            val key = getBookLanguageCode()
            if (key != null) {
                ReaderPreference.saveFontPreference(key, font.fontFamily)
            }
        }
    }

    fun dismissJumpBackPrompt() {
        ReaderLogger.debug("ReaderViewModel", "dismissJumpBackPrompt")
        leaveJumpLocatorMode()
    }

    /**
     * 当前是否正在播放或暂停语音
     */
    fun isTtsActive() = ttsViewModel?.let { it.playbackState.value == PlaybackState.Playing || it.playbackState.value == PlaybackState.Paused } ?: false

    /**
     * Searches the open publication; results come back through the sub-model's callbacks.
     */
    fun searchContent(query: String) {
        searchSubViewModel.search(getRepositoryInfo(), query)
    }

    /**
     * Only jumps from the progress bar end here; catalogue, bookmark and note jumps stay.
     */
    fun dismissProgressJumpModeIfNeeded() {
        val currentJumpModeData = jumpBackState.value
        if (currentJumpModeData?.triggerSource == JumpTriggerSource.PROGRESS) {
            ReaderLogger.debug("ReaderViewModel", "dismissProgressJumpModeIfNeeded")
            leaveJumpLocatorMode()
        }
    }

    /**
     * Takes the book id and the book's language code into the effective translation config.
     */
    suspend fun getTranslationConfig() = ReaderPreference.getEffectiveBookTranslationConfig(getCurrentBookId(), getBookLanguageCode(), BaseApp.getInstance())

    /**
     * Clears jump mode in both jumpBackState and jumpModeData and hides the jump-back prompt.
     */
    fun leaveJumpLocatorMode() {
        ReaderLogger.debug("ReaderViewModel", "leaveJumpLocatorMode")
        val leftJumpMode = { data: JumpModeData ->
            data.copy(
                inJumpMode = false,
                jumpToPageLocator = null,
                backToPageLocator = null,
                triggerSource = JumpTriggerSource.OTHER
            )
        }
        jumpBackState.value?.let { jumpBackState.postOrSetValue(leftJumpMode(it)) }
        // jumpModeData is written only while it is still in jump mode. Its observer leads to
        // checkAndUpdateBackLocatorByJumpMode, which can call this method again, and the second
        // call then finds jump mode off and writes nothing.
        jumpModeData.value?.takeIf { it.inJumpMode }?.let { jumpModeData.postOrSetValue(leftJumpMode(it)) }
        updateUiState(JumpBackPromptUiState())
    }

    /**
     * A native navigator's own table of contents wins when it is non-empty; otherwise the
     * publication's is used.
     */
    fun getTableOfContents(visualNavigator: VisualNavigator): List<Link> {
        if (visualNavigator is NativeNavigatorFragment) {
            val nativeTableOfContents = visualNavigator.nativeTableOfContents
            if (nativeTableOfContents.isNotEmpty()) {
                return nativeTableOfContents
            }
        }
        return getRepositoryInfo().publication.tableOfContents
    }

    /**
     * Null when no content language resolves; otherwise the code normalized as a language tag.
     */
    fun getBookLanguageCode(): String? {
        val language = ReaderLanguageResolver.resolveContentLanguage(getRepositoryInfo().publication) ?: return null
        val code = language.code
        return LanguageCodes.normalizeLanguageTag(code)
    }

    /**
     * Reports only for the base voice types; play_status reflects the state at the time of the
     * click.
     */
    fun trackPlayButtonClick() {
        val voice = ttsViewModel?.inUseVoice?.value
        if (voice is VoiceItem.BaseVoiceItem) {
            val voiceType = when (voice) {
                is VoiceItem.LocalVoiceItem -> "builtin"
                is VoiceItem.RemoteVoiceItem -> "ai_model"
                is VoiceItem.CloneVoiceItem -> "private"
                else -> "unknown"
            }
            val params = mapOf(
                "play_status" to if (ttsViewModel?.playbackState?.value == PlaybackState.Playing) "play" else "pause",
                "voice_type" to voiceType,
                "voice_name" to voice.voiceName,
                "language" to voice.locale.language
            )
            Reader.emitAnalytics(ClickEvent("Reader_Click_Play", params))
        }
    }

    /**
     * Any editor that is not an EPUB editor counts as slide mode, and the format is always
     * reported as epub.
     */
    fun trackShowPage() {
        val editor = userPreferencesViewModel?.editor?.value as? EpubPreferencesEditor
        val isScroll = editor?.scroll?.value == true
        val params = mapOf("page_mode" to if (isScroll) "scroll" else "slide", "format" to "epub")
        Reader.emitAnalytics(ShowEvent("Reader_Show_Page", params))
    }

    val decorations: Flow<List<Decoration>>
        get() = decorationsLazy.value
    /**
     * setTopMenuPinned records the pin state here.
     */
    private var isTopMenuPinned: Boolean = false

    private var autoHideJob: Job? = null

    /**
     * While it is true, collapsing is refused and the menu is kept open (setMenuExpand,
     * delayCollapseMenu).
     */
    private var hasPendingSearch: Boolean = false

    private val topMenuVisibleState: MutableStateFlow<Boolean> = isMenuVisibleFlow

    private val topMenuVisible: StateFlow<Boolean> = pageTopBarVisible


    private val annotationFlow: StateFlow<EmotionEnhancementState> get() = emotionEnhancementState

    private val progressUseCase: TtsPlaybackProgressUseCase = ttsProgressUseCase


    private val locatorStateFlow: StateFlow<Locator?> = currentLocatorFlow

    var emptyBookmarks: List<Link> = emptyList()

    /**
     * Opens the book: it picks the original or the converted EPUB, opens through ReaderRepository,
     * then builds TTS and the top menu manager and starts the state collectors. On open failure it
     * returns the failure before any of that setup.
     */
    suspend fun loadReaderInitData(
        uri: Uri,
        pdfPassword: String?
    ): Try<PublicationHolder, PublicationOpenException> {
        // The stored TTS display settings are loaded before the book opens.
        val ttsDisplaySettings = ReaderPreference.getTtsDisplaySettings()
        ttsDisplaySettingsState.value = ttsDisplaySettings.copy(
            customHighlightColor = ttsDisplaySettings.customHighlightColor

        )
        // A PDF URI is treated as a PDF regardless of the type the reading book info reports, and
        // its page count feeds the initial menu.
        val isPdf = DocumentUriUtils.isPdf(uri)
        var initialOpenMediaType: BookOriginType? =
            ReaderRepository.getReadingBookInfoFlow()?.value?.type
        var pdfPageCount = 0
        if (isPdf) {
            initialOpenMediaType = BookOriginType.Pdf
            pdfPageCount = DocumentUriUtils.getPdfPageCount(uri)
        }

        // PDF / TXT 可能已有转换好的 EPUB，可改用 EPUB 打开
        val needsEpubConversion =
            initialOpenMediaType == BookOriginType.Pdf || initialOpenMediaType == BookOriginType.Txt
        // PDF and TXT books may open a converted EPUB instead of the original file.
        var useConvertedEpub = false
        var openUri = uri
        if (needsEpubConversion) {
            // A missing path or a missing file both count as "no converted EPUB".
            val convertedEpubExists = ReaderRepository.convertUri(uri).path?.let { java.io.File(it).exists() } == true
            // With a converted file, the stored open mode decides; without one, the stored open
            // mode and the conversion flags are reset so the menu does not offer a missing file.
            useConvertedEpub = if (convertedEpubExists) {
                ReaderPreference.getBookOpenMode(uri.toString())
            } else {
                // 转换产物不存在，重置转换相关记录
                ReaderPreference.saveBookOpenMode(uri.toString(), false)
                ReaderPreference.savePdfConvertFinishTipShown(uri.toString(), false)
                ReaderPreference.setPdfConvertedFlag(uri.toString(), false)
                false
            }
            ReaderLogger.info(
                "ReaderViewModel",
                "resolveConvertedOpenMode: bookId=${openConfig?.bookId}, uriHash=" +
                    "${uri.toString().hashCode().toUInt().toString(16)}, originType=$initialOpenMediaType" +
                    ", convertedEpubExists=$convertedEpubExists, finalUseEpub=$useConvertedEpub"
            )
            if (useConvertedEpub) {
                openUri = ReaderRepository.convertUri(uri)
            }
        }

        // An MD5 that cannot be computed is stored as an empty string, and opening continues.
        val fileMd5 = try {
            with(UriFileUtils) { BaseApp.instance.computeMd5(openUri) }
        } catch (e: Exception) {
            ReaderLogger.error("ReaderViewModel", "计算 MD5 失败: ${e.message}")
            ""
        }
        openConfig = openConfig?.copy(md5 = fileMd5)
        var config = openConfig
        // The converted file path swaps the extension, for example /books/a.pdf becomes
        // /books/a.epub; a path without a dot stays unchanged.
        if (useConvertedEpub) {
            // 打开转换产物时使用 .epub 后缀的路径
            val epubFilePath = config?.bookFilePath?.replaceAfterLast(".", "epub")
            config = openConfig?.copy(bookFilePath = epubFilePath ?: openConfig?.bookFilePath ?: "")
        }
        val openResult = ReaderRepository.open(openUri, config ?: OpenConfig(), pdfPassword)

        // When the converted EPUB fails to open, the open mode is reset and the converted file
        // deleted, so the next open uses the original; this call still returns the failure.
        if (needsEpubConversion && useConvertedEpub && openResult.isFailure) {
            ReaderLogger.warn(
                "ReaderViewModel",
                "openConvertedEpubFailed: bookId=${openConfig?.bookId}, uriHash=" +
                    uri.toString().hashCode().toUInt().toString(16) +
                    "；将回退原文件模式并删除转换产物"
            )
            ReaderPreference.saveBookOpenMode(uri.toString(), false)
            DocumentUriUtils.deleteUri(ReaderRepository.convertUri(uri))
        }
        if (openResult.isFailure) {
            ReaderLogger.warn(
                "ReaderViewModel",
                "loadReaderInitData: open failed, skip TTS initialization bookId=${openConfig?.bookId}"
            )
            return openResult
        }

        // The extended menu is shown only for a PDF opened with a non-empty password.
        var showExtendedMenu = false
        if (openResult is Try.Success) {
            val initData = openResult.value
            showExtendedMenu = initData is PdfReaderState && !pdfPassword.isNullOrEmpty()
            // The TTS model must exist before the manager and observeTtsPlayback below, which both
            // read ttsViewModel.
            ttsViewModelState.value = TtsViewModel.create(
                viewModelScope,
                initData,
                topMenuVisible,
                pageLocatorFlow,
                emotionEnhancementState,
                openConfig?.bookFilePath,
                openConfig?.initTtsProgressLocatorSource
            )
            ReaderLogger.info(
                "ReaderViewModel",
                "loadReaderInitData: TTS initialized bookId=${openConfig?.bookId}" +
                    ", readerType=${initData.javaClass.simpleName}, hasTts=${ttsViewModel != null}"
            )
        }

        // The manager receives the shared menu, error, upload and progress flows plus callbacks
        // for toasts and dialogs; the reopen callback always uses the original URI.
        val manager = ReaderTopMenuStateManager(
            viewModelScope,
            BaseApp.instance,
            { newConfig -> switchOpenMode(uri, newConfig) },
            uiState,
            contentState,
            uploadBarState,
            dialogState,
            ttsViewModel,
            showExtendedMenu,
            ::showToastResource,
            ::postDialogSpec,
            ::postDialog,
            ::showPdfConvertConfirmDialog,
            ::showAiLayoutConfirmDialog,
            ::showSwitchToAiLayoutDialog,
            ::showSwitchOrigLayoutConfirm
        )
        topMenuStateManager = manager
        // Without an open config the menu keeps its default state and the translation button does
        // not follow it.
        openConfig?.let { currentConfig ->
            uiState.value = manager.createInitialMenuState(

                uri,
                currentConfig,
                initialOpenMediaType,
                useConvertedEpub,
                pdfPageCount
            )
            observeTopMenuState()
        }
        // restoreReadingPosition sets the initial locator, and observeLocator saves it as progress
        // like any later page.
        restoreReadingPosition()
        observeLocator()
        observeTtsPlayback()
        refreshReadingState()
        initBookmarks()
        loadHighlightState()
        progressUseCase.init()
        observeUploadBar()
        observeAiLayout()
        // Set last, so the auto-collapse in delayCollapseMenu starts only after all setup above
        // has run.
        readerInitDataLoaded = true
        return openResult
    }

    /**
     * Pinning cancels auto-hide and shows the menu; unpinning changes nothing at once.
     */
    fun setTopMenuPinned(pinned: Boolean) {
        isTopMenuPinned = pinned
        if (pinned) {
            // 固定后不再自动隐藏
            autoHideJob?.cancel()
            topMenuVisibleState.value = true
        }
    }

    /***********************************toc**********************************/
    val tocItems: StateFlow<List<ErrorItem>> = annotations

    /***********************************expand**********************************/
    fun setMenuExpand(expand: Boolean) {
        // While a search is pending, a collapse request cancels auto-hide and keeps the menu open
        // instead.
        if (!expand && hasPendingSearch) {
            autoHideJob?.cancel()
            expandedFlow.value = true
            return
        }
        // In search mode the editing flag is the inverse of the request, and the menu value below
        // is still written.
        if (getSearchSubViewModel().isSearching()) {
            ReaderLogger.warn("ReaderViewModel", "setMenuExpand: not show menu when search mode!")
            getSearchSubViewModel().setEditing(!expand)
        }
        expandedFlow.value = expand
        // Every expand starts the delayed collapse, which only schedules itself while TTS is
        // paused.
        if (expand) {
            delayCollapseMenu()
        }

    }

    private val colorModeEvents: LiveData<Event<RemindDialogUiState>> = MutableLiveData()
    /**
     * Only EPUB books have package paths. A null path returns all of the open book's bookmarks;
     * otherwise a bookmark's stripped chapterCfiPath must equal the path.
     */
    fun findBookmarksByPackagePath(normalizedPackagePath: String?): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        if (currentBookId.isBlank() || currentBookType != ReaderBookmarkType.EPUB) {
            return emptyList()
        }
        return bookmarks.value.filter { bookmark ->
            isBookmarkForCurrentBook(
                bookmark = bookmark,
                currentBookId = currentBookId,
                currentBookType = currentBookType
            ) &&
                    (normalizedPackagePath == null || resolveBookmarkTitle(bookmark) == normalizedPackagePath)
        }
    }

    /**
     * The preferences view model is created before the activity null check, even when nothing is
     * set.
     */
    fun setDayNightMode(activity: Activity?, colorMode: ReaderTheme) {
        val preferencesViewModel = getUserPreferencesViewModel()
        if (activity == null) {
            return
        }
        val backgroundColor = org.readium.r2.navigator.preferences.Color(ContextCompat.getColor(activity, colorMode.colorRes))
        val textColor = org.readium.r2.navigator.preferences.Color(ContextCompat.getColor(activity, colorMode.textColorRes))
        val selectionColor =
            org.readium.r2.navigator.preferences.Color(ContextCompat.getColor(activity, R.color.reader_selection_background_color))
        val pdfColor = getRequestCode()
        // EPUB and TXT editors get background, text and selection colors. The PDF editor gets the
        // theme's PDF background and the int from getRequestCode as its selection color, and no
        // text color.
        when (val editor = preferencesViewModel?.editor?.value) {
            is org.readium.r2.navigator.epub.EpubPreferencesEditor -> {
                editor.backgroundColor.set(backgroundColor)
                editor.textColor.set(textColor)
                editor.selectionBackgroundColor.set(selectionColor)
            }

            is org.readium.adapter.txtlegado.navigator.LegadoTxtNavigatorInput -> {
                editor.backgroundColor.set(backgroundColor)
                editor.textColor.set(textColor)
                editor.selectionBackgroundColor.set(selectionColor)
            }

            is PdfiumPreferencesEditor -> {
                editor.backgroundColor.set(
                    org.readium.r2.navigator.preferences.Color(ContextCompat.getColor(activity, colorMode.pdfColorMode.backgroundColorRes))
                )
                editor.selectionBackgroundColor.set(org.readium.r2.navigator.preferences.Color(pdfColor))
            }
        }
        ReaderLogger.debug("ReaderViewModel", "setDayNightMode:设置日夜模式:colorMode=$colorMode")
        // Nothing reaches the navigator until commit.
        preferencesViewModel?.commit()
    }

    fun setOpenConfig(config: OpenConfig?) {
        openConfig = config
    }

    /**
     * Returns every bookmark on the shown page, matched by CFI for EPUB, by page index for PDF,
     * and by chapter character offsets for TXT; an empty list when the book id or type is unknown.
     */
    fun findBookmarkForLocator(locator: Locator): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        if (currentBookId.isBlank() || currentBookType == null) {
            return emptyList()
        }
        return when (currentBookType) {
            ReaderBookmarkType.EPUB -> {
                // The locator's full CFI stands for the page range in both scroll and paged mode.
                val packagePath = locator.locations.fullCfi
                    ?: return emptyList()
                val locatorParsedCfi = CFIUtil.parse(packagePath) ?: return emptyList()
                val candidateBookmarks = findBookmarksByPackagePath(locatorParsedCfi.normalizedPackagePath)
                val scrollMode = scrollModeState.value
                // Scroll mode matches by CFI intersection, and paged mode by the bookmark start
                // falling inside the page.
                val matchedBookmarks = candidateBookmarks.filter { bookmark ->
                    if (scrollMode) {
                        isBookmarkWithinRange(
                            bookmark = bookmark,
                            currentPageRangeCfi = packagePath
                        )
                    } else {
                        isEpubBookmarkRangeInCurrentPage(
                            bookmark = bookmark,
                            currentPageParsedCfi = locatorParsedCfi,
                            currentPageLocator = locator
                        )
                    }
                }
                // The selected bookmark only appears in the log; all matched bookmarks are
                // returned.
                val selectedBookmark = matchedBookmarks.maxWithOrNull(bookmarkComparator())
                val currentHref = locator.href.toString()
                val currentPackagePathFromHref =
                    locator.locations.packagePath
                val currentPackagePath = locatorParsedCfi.normalizedPackagePath
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "findBookmarkForLocator[EPUB]: visible page range match, " +
                            "scrollMode=$scrollMode, " +
                            "bookId=$currentBookId, " +
                            "href=$currentHref, " +
                            "packagePath=$currentPackagePathFromHref, " +
                            "normalizedPackagePath=$currentPackagePath, " +
                            "currentPageRangeCfi=$packagePath, " +
                            "candidateCount=${candidateBookmarks.size}, " +
                            "matchedCount=${matchedBookmarks.size}, " +
                            "selected=${selectedBookmark?.let(::describeBookmark)}, " +
                            "candidates=${candidateBookmarks.take(5).joinToString(prefix = "[", postfix = "]") { bookmark -> describeBookmark(bookmark) }}, " +
                            "matched=${matchedBookmarks.take(5).joinToString(prefix = "[", postfix = "]") { bookmark -> describeBookmark(bookmark) }}"
                )
                matchedBookmarks
            }

            ReaderBookmarkType.PDF -> {
                // Converts the 1-based position to a 0-based page; position 3 matches bookmarks
                // stored with page 2.
                val bookmarkPageIndex = locator.locations.position?.minus(1)
                    ?: return emptyList()
                if (bookmarkPageIndex < 0) {
                    return emptyList()
                }
                bookmarks.value.asSequence().filter { bookmark ->
                    matchesBookmarkPage(currentBookId, currentBookType, bookmarkPageIndex, bookmark)
                }.toList()
            }

            ReaderBookmarkType.TXT -> {
                val txtLocator =
                    locator.toTxtDocumentLocator(getRepositoryInfo().publication) ?: return emptyList()
                val chapterIndex = txtLocator.chapterIndex
                val pageStartCharOffsetInChapter = txtLocator.charOffsetInChapter
                // The end is kept at least one past the start, so a page with start 500 and end
                // 500 still matches a bookmark at offset 500.
                val pageEndCharOffsetInChapter =
                    locator.locations.charEndOffsetInChapter
                        ?.coerceAtLeast(pageStartCharOffsetInChapter + 1)
                if (pageEndCharOffsetInChapter != null) {
                    ReaderLogger.debug(
                        "ReaderViewModel",
                        "findBookmarkForLocator[TXT]: visible range match, " +
                                "chapterIndex=$chapterIndex, " +
                                "pageStartCharOffsetInChapter=$pageStartCharOffsetInChapter, " +
                                "pageEndCharOffsetInChapter=$pageEndCharOffsetInChapter, " +
                                "locator=${locator.toJSON()}"
                    )
                }
                bookmarks.value.asSequence().filter { bookmark ->
                    isBookmarkInRange(
                        currentBookId,
                        currentBookType,
                        pageEndCharOffsetInChapter,
                        chapterIndex,
                        pageStartCharOffsetInChapter,
                        bookmark
                    )
                }.toList()
            }
        }
    }

    /**
     * Online session metadata alone is returned when the config has no MD5. Otherwise each field
     * prefers the repository's reader state, used only when it belongs to this book or the book is
     * not online, then the session, then an empty string.
     */
    fun resolveBookDisplayInfo(): BookDisplayInfo {
        val onlineSession = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        val sessionInfo = onlineSession?.getMetadata()?.let { BookDisplayInfo(it.title, it.author, it.coverUrl) }
        if (sessionInfo != null && openConfig?.md5.isNullOrBlank()) {
            return sessionInfo
        }
        val state = Reader.getMediaController()?.bookRepository?.observeReaderState()?.value
            ?.takeIf { onlineSession == null || it.bookId == openConfig?.bookId }
        val bookName = state?.title?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.bookName
            ?: ""
        val author = state?.author?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.author
            ?: ""
        val coverUrl = state?.bookCover?.takeIf { it.isNotBlank() }
            ?: sessionInfo?.coverUrl
            ?: ""
        return BookDisplayInfo(bookName, author, coverUrl)
    }

    /**
     * True only for books without an online session whose publication offers a ContentService.
     */
    fun isFeatureAvailable(): Boolean {
        return !hasOpenBookSession() && isFeatureEnabled()
    }

    /**
     * Returns the MD5 key once the book's upload is complete, uploading first if needed; null when
     * there is no controller, no reader state, no key, no file path, or the upload fails.
     */
    suspend fun ensureCurrentBookUploadedForTranslation(): String? {
        val readerDeps = Reader.getMediaController() ?: return null
        val bookRepository = readerDeps.bookRepository
        val state = bookRepository.observeReaderState().value ?: return null
        // The key is the MD5 from the open config, or the book id when there is no MD5.
        val bookMd5 = openConfig?.md5?.takeIf { it.isNotBlank() }
            ?: getCurrentBookId().takeIf { it.isNotBlank() }
            ?: return null
        if (uploadPreparationUseCase.isUploadComplete(bookMd5)) {
            return bookMd5
        }
        val filePath = state.localFilePath?.takeIf { it.isNotBlank() }
            ?: openConfig?.bookFilePath?.takeIf { it.isNotBlank() }
            ?: return null
        // The translation button and the upload bar show progress from 0 until the upload ends.
        updateUploadProgress(0)
        return try {
            // Progress results update the bar and are skipped, and the first other result ends the
            // collection.
            val result = uploadPreparationUseCase
                .upload(bookMd5, filePath)
                .first { taskResult ->
                    when (taskResult) {
                        is TaskResult.Progress -> {
                            updateUploadProgress(taskResult.percent)
                            false
                        }

                        else -> true
                    }
                }
            when (result) {
                is TaskResult.Success -> result.data
                is TaskResult.Failure, is TaskResult.Progress -> null
            }
        } finally {
            // Runs on success, failure and cancellation, so the bar never stays stuck on a
            // percentage.
            updateUploadProgress(null)
        }
    }

    val unitEvent: LiveData<Event<Unit>> = MutableLiveData()
    /**
     * Decides in order: a clicked note opens its editor; a clicked underline opens the editor for
     * converting it; a selection equal to the only intersecting note edits that note; no
     * intersecting highlight opens a new-note editor; anything else merges into one note.
     */
    fun handleClickAddOrModifyNoteMenu(data: SelectionOperateData, injector: ReaderInjector) {
        ReaderLogger.debug(tag, "handleClickAddOrModifyNoteMenu")
        val highlight = data.clickedHighlight
        if (highlight != null) {
            val style = highlight.style
            if (style == HighlightStyle.NOTE) {
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: click note highlight then click modify note, direct show edit note dialog"
                )
                dialogStateMutable.value = Event(
                    ShowEditNoteDialogUiState(
                        true,
                        highlight.note,
                        highlight.originalText,
                        highlight.chapter.ifEmpty { highlight.locator.getChapterTitle(getRepositoryInfo().publication) },
                        highlight.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> handleModifyNoteAction(newNoteText, highlight) }
                    )
                )
                return
            }
            if (style == HighlightStyle.UNDERLINE) {
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: convert clicked underline directly, id=${highlight.id}, completeCfi=${highlight.completeCfi}"
                )
                dialogStateMutable.value = Event(
                    ShowEditNoteDialogUiState(
                        true,
                        null,
                        highlight.originalText,
                        highlight.chapter.ifEmpty { highlight.locator.getChapterTitle(getRepositoryInfo().publication) },
                        highlight.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> handleConvertUnderlineToNoteAction(newNoteText, highlight) }
                    )
                )
                return
            }
        }
        val relationMap = data.groupedRelations
        val noteRelations = CfiRelationAnalyzer.flattenRelations(
            relationMap, CFIUtil.CfiCompareResult.getIntersectingResults(), HighlightStyle.NOTE
        )
        // Editing in place needs exactly one intersecting note with an EQUAL match; a contained or
        // overlapping note goes to the merge below.
        if (noteRelations.size == 1) {
            val relation = noteRelations[0]
            if (relation.matchType == CFIUtil.CfiCompareResult.EQUAL) {
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: selection is equals to a note, editing this note"
                )
                val note = relation.target
                dialogStateMutable.value = Event(
                    ShowEditNoteDialogUiState(
                        true,
                        note.note,
                        note.originalText,
                        note.chapter.ifEmpty { note.locator.getChapterTitle(getRepositoryInfo().publication) },
                        note.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> handleModifyNoteAction(newNoteText, note) }
                    )
                )
                return
            }
        }
        val selectionData = data.selectionData
        val underlineRelations = CfiRelationAnalyzer.flattenRelations(
            relationMap, CFIUtil.CfiCompareResult.getIntersectingResults(), HighlightStyle.UNDERLINE
        )
        val allRelations = noteRelations + underlineRelations
        // With no intersecting note or underline, the selection becomes a fresh note after the
        // length check.
        if (allRelations.isEmpty()) {
            ReaderLogger.debug(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: not exist any intersecting highlight, direct show edit note dialog"
            )
            val text = HighlightHelper.getSelectedText(selectionData)
            runIfLoggedIn(text.orEmpty()) { showNoteEditDialog(this, text.orEmpty(), selectionData) }
            return
        }
        val parsedCfi = data.selectionData.parsedCfi
        // A selection in a special location only merges with highlights that are in such a location too.
        val onlySpecial = CfiRelationAnalyzer.coversTranslation(data.selectionData.locator)
        val noteCfis = noteRelations
            .filter { !onlySpecial || CfiRelationAnalyzer.coversTranslation(it.target.locator) }
            .map { it.target.parsedCfi }
        val underlineCfis = underlineRelations
            .filter { !onlySpecial || CfiRelationAnalyzer.coversTranslation(it.target.locator) }
            .map { it.target.parsedCfi }
        // Merges the selection with every kept note and underline range; null means the ranges
        // could not be merged, and nothing happens.
        val mergedParsedCfi = CFIUtil.merge(listOf(parsedCfi) + noteCfis + underlineCfis)
        if (mergedParsedCfi == null) {
            ReaderLogger.error("ReaderViewModel", "handleClickAddOrModifyNoteMenu: mergedParsedCfi failed!!")
            return
        }
        ReaderLogger.debug("ReaderViewModel", "handleClickAddOrModifyNoteMenu: resolve note range after submit new note text")
        // The old note text is offered only when exactly one note intersects; with several, the
        // editor starts empty.
        val oldNote = if (noteRelations.size == 1) noteRelations[0].target.note else null
        viewModelScope.launch {
            resolveNoteRange(allRelations, this, mergedParsedCfi, injector, selectionData, oldNote)
        }
    }

    private fun resolveNoteRange(intersectNoteList: List<CfiRelationAnalyzer.CfiRelationResult>, context: CoroutineScope, mergedParsedCfi: CFIUtil.ParsedCfi, injector: ReaderInjector, event: EnhancedSelectionData, oldNote: String?) {
        // An empty list opens no dialog, though the caller only reaches this with at least one
        // relation.
        if (intersectNoteList.isEmpty()) return
        // The merged note replaces every highlight it absorbs; the old note text (only when exactly
        // one note intersected) is offered for editing.
        val absorbedHighlights = intersectNoteList.map { it.target }
        dialogStateMutable.value = Event(
            ShowEditNoteDialogUiState(
                true,
                oldNote,
                HighlightHelper.getSelectedText(event).orEmpty(),
                event.locator.getChapterTitle(getRepositoryInfo().publication),
                event.locator.locations.position,
                actionAfterClickSubmitBtn = { newNoteText ->
                    // A blank or whitespace-only note closes without saving.
                    if (newNoteText.trim().isEmpty()) return@ShowEditNoteDialogUiState
                    context.launch {
                        // Runs in the scope passed in by the caller, which is viewModelScope, so
                        // the merge survives the dialog closing.
                        handleMergeHighlightAction(
                            HighlightStyle.NOTE, mergedParsedCfi, absorbedHighlights, injector,
                            noteText = newNoteText, selectionLocator = event.locator
                        )
                    }
                }
            )
        )
    }

    /**
     * Hands the stored color mode for the current system night mode to the controller's color-mode
     * listener, when both exist.
     */
    fun reportCurrentBook() {
        val readerTheme = ReaderPreference.getColorModeSync(isNightMode(BaseApp.getInstance()))
        if (readerTheme != null) {
            val onApply = Reader.getMediaController()?.colorModeListener
            if (onApply != null) {
                onApply.onColorModeChangeInReader(readerTheme)
            }
        }
    }

    /**
     * Works only when the add-to-shelf button is shown and enabled and an online session with an
     * id is open.
     */
    fun addOnlineBookToShelf(chapterIndex: Int) {
        val currentState = this.uiState.value
        if (!currentState.showAddToShelf || !currentState.addToShelfEnabled) return
        val source = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId) ?: return
        val book = this.openConfig
        if (book != null) {
            val sessionId = book.onlineBookSessionId
            if (sessionId != null) {
                // The button is disabled before the request, so a second tap cannot start another
                // one.
                this.uiState.value = currentState.copy(
                    addToShelfEnabled = false
                )
                viewModelScope.launch {
                    showLoading()
                    val result = try {
                        // Any failure while fetching the chapter or the book id becomes a null
                        // result, and loading is hidden either way.
                        runCatching { source.getChapterContent(chapterIndex); source.getBookIdOrEmpty() }.getOrNull()
                    } finally {
                        hideLoading()
                    }
                    val uiState = openConfig
                    // The result is applied only if the same session is still open after the
                    // request.
                    if (uiState?.onlineBookSessionId == sessionId) {
                        if (result != null) {
                            syncOpenConfigBookId(result)
                            val bootstrapInfo = this@ReaderViewModel.uiState.value
                            this@ReaderViewModel.uiState.value = bootstrapInfo.copy(
                                addToShelfEnabled = false, addToShelfTextRes = R.string.str_reader_add_webbook_already
                            )
                            showToastResource(R.string.str_added_to_library)
                        } else {
                            this@ReaderViewModel.uiState.value = this@ReaderViewModel.uiState.value.copy(
                                addToShelfEnabled = true, addToShelfTextRes = R.string.str_reader_add_webbook
                            )
                            showToastResource(R.string.str_request_failed_please_try_again)
                        }
                    }
                }
            }
        }
    }

    fun onAskAiClicked() {
        Reader.emitAnalytics(ClickEvent("Reader_Click_AIQAButton"))
        AnalyticsUtil.trackClick("rdify_ainvest_reader_floatActionBar_askAI")
        // Signals true on aiQaRequests, which the screen observes to open the AI Q&A.
        this.aiQaRequest.value = Event(true)
    }
    /**
     * findCatalogueIndex clears it when the href it resolves to lies outside the visible page
     * range.
     */
    private var preferredTocHref: String? = null
    private val listenReadSyncManagerLazy: Lazy<ListenReadSyncManager> = lazy { listenReadSyncManager }

    /**
     * Chooses the catalogue link for the current page, in a way that depends on the navigator
     * type, and writes it to linkState; does nothing without a current locator.
     */
    suspend fun findCatalogueIndex(visualNavigator: VisualNavigator) {
        val currentPageLocator = currentLocatorFlow.value ?: return
        ReaderLogger.debug(tag, "findCatalogueIndex: currentPageLocator=${currentPageLocator.toJSON()}")

        when (visualNavigator) {
            is EpubNavigatorFragment -> {
                linkState.value = getRepositoryInfo().publication.findCurChapterLink(
                    currentPageLocator,
                    visualNavigator
                )
            }
            is TxtNavigatorFragment<*, *> -> {
                val value = getRepositoryInfo().publication.findCurChapterLinkSync(
                    currentPageLocator
                )
                ReaderLogger.debug(
                    tag,
                    "findCatalogueIndex: locator.locations.chapterIndex=${currentPageLocator.locations.chapterIndex}, value=$value"
                )
                linkState.value = value
            }
            is NativeNavigatorFragment -> {
                // TocLinkResolver reconciles the locator's chapter index with the engine's current
                // chapter index.
                val chapterIndex = TocLinkResolver.resolveChapterIndex(
                    currentPageLocator.locations.chapterIndex,
                    ReadBook.durChapterIndex
                )
                val chapterPos = currentPageLocator.locations.charOffsetInChapter ?: 0
                // The visible page range is used only when it lies in the resolved chapter;
                // otherwise the character position stands for both ends.
                val visiblePageRange = visualNavigator.currentVisiblePageRange()
                    ?.takeIf { it.chapterIndex == chapterIndex }
                val tocLinks = getTableOfContents(visualNavigator)
                try {
                    // Errors from the novel judge are logged so the link lookup still runs.
                    getNovelJudgeUseCase().onTableOfContentsLoaded(
                        getRepositoryInfo(),
                        tocLinks,
                        Reader.getMediaController()?.bookRepository?.getBookId()
                    )
                } catch (e: Throwable) {
                    ReaderLogger.error(tag, "findCatalogueIndex: Native novel judge failed", e)
                }
                val preferredHref = preferredTocHref
                // Novel books map chapter index to TOC entry one to one; other books resolve the
                // link by position within the chapter.
                val value = if (isNovelBook()) {
                    tocLinks.getOrNull(chapterIndex)
                } else {
                    TocLinkResolver.findTocLink(
                        tocLinks = tocLinks,
                        chapterIndex = chapterIndex,
                        pageStart = visiblePageRange?.charStart ?: chapterPos,
                        pageEndInclusive = visiblePageRange?.charEndInclusive ?: chapterPos,
                        preferredHref = preferredHref,
                        resolve = { href -> visualNavigator.resolveTocHref(href) }
                    )
                }
                // 首选目录链接不在当前可见范围内时清除
                preferredHref?.let { href ->
                    val resolved = visualNavigator.resolveTocHref(href)
                    // A preferred href that cannot be resolved, or a missing page range, leaves it
                    // set; one that resolves outside the page clears it.
                    when {
                        resolved == null || visiblePageRange == null -> Unit
                        resolved.first == visiblePageRange.chapterIndex &&
                            resolved.second in visiblePageRange.charStart..visiblePageRange.charEndInclusive -> Unit
                        else -> preferredTocHref = null
                    }
                }
                ReaderLogger.debug(
                    tag,
                    "findCatalogueIndex[Native]: locatorChapterIndex=${currentPageLocator.locations.chapterIndex}, engineChapterIndex=${ReadBook.durChapterIndex}, resolvedChapterIndex=${chapterIndex}, chapterPos=${chapterPos}, visiblePageRange=${visiblePageRange}, preferredHref=${preferredHref}, selected=${value?.title}"
                )
                // Without a match, a TOC entry whose trimmed title equals the locator's or the
                // chapter's title is used, and otherwise null.
                linkState.value = value ?: run {
                    val fallbackTitle = currentPageLocator.title
                        ?: visualNavigator.chapterTitleAt(chapterIndex).takeIf { it.isNotBlank() }
                    fallbackTitle?.trim()?.let { titleText ->
                        tocLinks.firstOrNull { link ->
                            link.title?.trim() == titleText
                        }
                    }
                }
                return
            }
            else -> {
                // EPUB uses the navigator, TXT a synchronous lookup, and other navigators the
                // publication's link for the locator.
                linkState.value = currentPageLocator.findLinkByLocator(
                    getRepositoryInfo().publication,
                )
            }
        }

    }

    fun getAnnotationStateLiveData(): LiveData<Event<JumpLocatorUiState>> {
        return annotationStateLiveData
    }

    fun getListenReadSyncManager(): ListenReadSyncManager = listenReadSyncManagerLazy.value

    /** The cover shown while the reader opens with a shared-element transition: its url and size (0 = unknown). */
    data class SharedElementInfo(val url: String, val width: Int, val height: Int)

    /** The open book's cover for the opening transition; null when it has none. */
    fun getSharedElementInfo(): SharedElementInfo? =
        ReaderRepository.getReadingBookInfoFlow()?.value?.bookCover?.takeIf { it.isNotBlank() }
            ?.let { SharedElementInfo(url = it, width = 0, height = 0) }

    /**
     * Searches all local highlights, not only one style group.
     */
    fun findHighlightById(id: String): Highlight? =
        _highlightsFlow.value.find { it.id == id }

    /** A highlight drawn in the translated text: its decoration id starts with the highlight's id. */
    fun findTranslationHighlight(id: String): Highlight? =
        _highlightsFlow.value.firstOrNull {
            // Translation decorations carry ids that start with a highlight's id; only highlights
            // with a coverage mode qualify.
            id.startsWith(it.id) && it.locator.locations.otherLocations.containsKey("translationHighlightCoverageMode")
        }

    fun updateOnlineChapterNavigationState(state: OnlineChapterNavigationState) = setOnlineFenviRia(state)

    /** The native reader turned a page. */
    fun onPageTurned() {
        (pageTurnEvents as MutableLiveData<Event<Boolean>>).value = Event(true)
    }

    /** The native reader's table of contents changed (online chapters loaded): the catalogue selection follows. */
    fun onTableOfContentsChanged() = refreshCatalogueSelection()

    suspend fun loadTranslationConfig(): TranslationConfig = getTranslationConfig()

    /** Marks where the next jump comes from (progress bar, bookmark...), so it can be jumped back from. */
    fun setJumpTriggerSource(source: JumpTriggerSource) = prepareJumpBackMode(source)

    /**
     * Started Eagerly, with 1 (chapter range) until the preference emits.
     */
    private val progressDisplayRangeState: StateFlow<Int> =
        ReaderPreference.getProgressDisplayRangeFlow().stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    /** Whether the progress bar shows the chapter's pages (display range 1) rather than the book's. */
    fun isChapterProgressMode(): Boolean = progressDisplayRangeState.value == 1

    /**
     * Page progress reported by a reader that counts its own pages: [total] is the page shown now
     * in the book ("-" when unknown), [current] the book's page count, [pageIndex]/[pageTotal] the
     * page in the chapter and the chapter's page count.
     */
    fun updateProgress(
        total: String,
        current: Int,
        locator: Locator,
        pageIndex: Int? = null,
        pageTotal: Int? = null,
        isPrecise: Boolean = false,
    ) {
        // For example, total "12" with current 300 stores page 12 of 300; a total such as "-"
        // stores an unknown page.
        _pageProgressFlow.value = PageProgressState(
            currentPage = total.toIntOrNull(),
            totalPages = current,
            locator = locator,
            chapterCurrentPage = pageIndex,
            chapterTotalPages = pageTotal,
            useProvidedPageMetrics = isPrecise,
        )
    }



    /**
     * 点击添加下划线
     */
    fun handleClickAddUnderline(
        data: SelectionOperateData,
        injector: HighlightInjector,
    ) {
        // Refuses when the selection touches any note, adds directly when no underline intersects,
        // and otherwise merges the selection with the intersecting underlines.
        ReaderLogger.debug(TAG, "handleClickAddUnderline")

        //交叉重叠的单独笔记 文字中添加下划线 禁止操作
        val relationMap = data.groupedRelations
        val intersectingNotes = CfiRelationAnalyzer.flattenRelations(
            groupedRelations = relationMap,
            resultList = CFIUtil.CfiCompareResult.getIntersectingResults(),
            style = HighlightStyle.NOTE
        )
        // Underlining across a note is refused with a toast, and nothing is saved.
        if (intersectingNotes.isNotEmpty()) {
            val idList = intersectingNotes.joinToString(
                separator = ", ",
                prefix = "[",
                postfix = "]"
            ) { it.target.id }

            val rangeList = intersectingNotes.joinToString { it.target.completeCfi }

            ReaderLogger.warn(
                TAG,
                "handleClickAddUnderline: exist intersecting note, " +
                        "selectionCfi=${data.selectionData.completeCfi}, noteRanges=[$rangeList], idList=${idList}"
            )
            showToastResource(R.string.str_unable_to_continue_underlining_text_in_notes)
            return
        }

        //获取已经添加的文字下划线
        val intersectingUnderlines = CfiRelationAnalyzer.flattenRelations(
            groupedRelations = relationMap,
            resultList = CFIUtil.CfiCompareResult.getIntersectingResults(),
            style = HighlightStyle.UNDERLINE
        )

        //没有相交的下划线
        if (intersectingUnderlines.isEmpty()) {
            // No intersecting underline: the selection is saved as a new underline after the
            // length check.
            ReaderLogger.debug(TAG, "handleClickAddUnderline: no any intersecting underline, direct add")
            saveHighlight(HighlightStyle.UNDERLINE, selectionData = data.selectionData)
        } else {
            val selectionData = data.selectionData
            val selectionParsedCfi = selectionData.parsedCfi
            val selectionCoversSource =
                CfiRelationAnalyzer.coversSource(selectionData.locator)
            // When the selection covers source text, underlines that do not cover source are left
            // out of the merged range.
            val handledIntersectingUnderlines = intersectingUnderlines.filterNot {
                selectionCoversSource &&
                        !CfiRelationAnalyzer.coversSource(it.target.locator)
            }
            val intersectingParsedCfi = handledIntersectingUnderlines.map { it.target.parsedCfi }

            val mergedParsedCfi =
                CFIUtil.merge(
                    listOf(selectionParsedCfi, *intersectingParsedCfi.toTypedArray())
                )
            // A failed merge is logged and nothing is saved.
            if (mergedParsedCfi == null) {
                ReaderLogger.error(TAG, "handleClickAddUnderline: mergedParsedCfi failed!!")
                return
            }
            viewModelScope.launch {
                saveMergedHighlight(
                    HighlightStyle.UNDERLINE,
                    mergedParsedCfi,
                    intersectingUnderlines.map { it.target },
                    injector,
                    data.selectionData.completeCfi,
                    data.selectionData.locator
                )
            }
        }
    }


    /**
     * A custom highlight color forces the preset color choice to AUTO.
     */
    fun setTtsDisplaySettings(state: TtsDisplaySettingsUiState) {
        ttsDisplaySettingsState.value = state.copy(
            highlightColor = if (state.customHighlightColor != null) TtsHighlightColor.AUTO else state.highlightColor
        )
    }

    fun getAnnotationState(): StateFlow<EmotionEnhancementState> = annotationFlow


    /**
     * Only a PDF reader waits for OCR; marking the request pending shows Loading on the play
     * control.
     */
    fun beginTtsPlaybackPreparation() {

        if (getRepositoryInfo() !is PdfReaderState) {
            ReaderLogger.warn(TAG, "beginTtsPlaybackPreparation: ignore non-PDF reader")
            return
        }
        hasPendingPdfDirectTts = true
        isTtsActive = true
        refreshTtsPlayState()
        ReaderLogger.debug(TAG, "beginTtsPlaybackPreparation: PDF OCR pending")
    }

    /**
     * For a native navigator with a chapter index, the TOC entry at the character position wins,
     * with the publication link as fallback.
     */
    fun findTtsCatalogueLink(locator: Locator, visualNavigator: VisualNavigator): Link? {
        val chapterIndex = locator.locations.chapterIndex
        if (chapterIndex != null && visualNavigator is NativeNavigatorFragment) {
            val tocLinks = getTableOfContents(visualNavigator)
            val chapterPos = locator.locations.charOffsetInChapter
            return TocLinkResolver.findTocLinkAtPosition(
                tocLinks = tocLinks,
                chapterIndex = chapterIndex,
                chapterPos = chapterPos ?: 0,
                resolve = visualNavigator::resolveTocHref
            ) ?: locator.findLinkByLocator(getRepositoryInfo().publication)
        }
        return locator.findLinkByLocator(getRepositoryInfo().publication)
    }

    /**
     * Null for non-fragment navigators, without a current locator, or at the last chapter.
     */
    suspend fun getNextChapter(visualNavigator: VisualNavigator): Locator? {
        val publication = getRepositoryInfo().publication
        if (visualNavigator !is NavigatorFragment) return null
        return publication.findNextChapterLink(
            currentLocatorFlow.value ?: return null,
            visualNavigator
        )?.let { link ->
            publication.locatorFromLink(link)
        }
    }

    /**
     * Publishes the online chapter navigation state as it is.
     */
    fun setOnlineFenviRia(state: OnlineChapterNavigationState) {
        _onlineChapterNavigationState.value = state
    }

    /**
     * Clears the pending flag only; refreshTtsPlayState then shows Loading only while isTtsActive
     * stays true.
     */
    fun finishTtsPlaybackPreparation() {
        if (!hasPendingPdfDirectTts) {
            ReaderLogger.debug(TAG, "finishTtsPlaybackPreparation: no pending preparation")
            return
        }
        hasPendingPdfDirectTts = false
        refreshTtsPlayState()
        ReaderLogger.debug(TAG, "finishTtsPlaybackPreparation")
    }

    /**
     * 获取高亮数量
     */
    fun getHighlightCount(): Int {
        // The book's highlights, the entries its note list shows.
        return _highlightsFlow.value.size
    }

    /**
     * 点击取消下划线
     */
    fun handleClickCancelUnderline(data: SelectionOperateData) {
        // A clicked underline wins; otherwise the first underline that equals or contains the
        // selection is removed.
        val canceledUnderline = data.clickedHighlight ?: CfiRelationAnalyzer.flattenRelations(
            groupedRelations = data.groupedRelations,
            resultList = listOf(
                CFIUtil.CfiCompareResult.EQUAL,
                CFIUtil.CfiCompareResult.B_CONTAINS_A
            ),
            style = HighlightStyle.UNDERLINE
        ).let {
            if (it.isNotEmpty()) {
                it[0].target
            } else {
                ReaderLogger.error(TAG, "handleClickCancelUnderline: not find any canceled underline")
                null
            }
        }
        ReaderLogger.debug(TAG, "handleClickCancelUnderline: canceledUnderline=${canceledUnderline}")
        canceledUnderline?.let {
            deleteHighlight(it)
        }
    }

    /**
     *  页面变化回调
     */
    fun onPageChanged(
        pageIndex: Int,
        totalPages: Int,
        locator: Locator,
        chapterCurrentPage: Int?,
        chapterTotalPages: Int?,
        useProvidedPageMetrics: Boolean
    ) {
        // Each page change updates the page metrics, the catalogue selection, the TTS page locator
        // and analytics.
        ReaderLogger.debug(
            TAG,
            "onPageChanged: pageIndex=${pageIndex}, totalPages=${totalPages}, locator=${locator.toJSON()}"
        )
        // A page change ends an internal-link navigation early, before its 2500 ms timeout.
        if (internalLinkJob?.isActive == true) {
            clearInternalLinkNavigating("onPageChanged")
        }
        // pageIndex counts from 0, so index 0 is stored as page "1"; a negative index also becomes
        // "1".
        updatePageMetrics(
            (pageIndex + 1).coerceAtLeast(1).toString(),
            totalPages,
            locator,
            chapterCurrentPage,
            chapterTotalPages,
            useProvidedPageMetrics
        )
        // Runs after the metrics update, so the catalogue refresh and notifyPageChanged read the
        // new locator.
        onCurrentPageUpdated()
        trackShowPage()
        notifyPageChanged()
    }

    fun getDecorations2(): Flow<List<Decoration>> = decorationsLazy.value


    val isSearching: StateFlow<Boolean> = searchflowUiState


    private val _shareDialogState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()

    /**
     * Opens the note editor for a note from the single-note dialog; submitting goes through
     * applyNoteEdit.
     */
    fun handleClickEditNoteInSingleNoteDialog(modifiedHighlight: Highlight) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "handleClickEditNoteInSingleNoteDialog: id=${modifiedHighlight.id}"
        )
        val chapterTitle = modifiedHighlight.chapter
        dialogStateMutable.value = Event(
            ShowEditNoteDialogUiState(
                true,
                modifiedHighlight.originalText,
                modifiedHighlight.note,
                if (chapterTitle.isEmpty()) {
                    modifiedHighlight.locator.getChapterTitle(getRepositoryInfo().publication)
                } else {
                    chapterTitle
                },
                modifiedHighlight.locator.locations.position,
                actionAfterClickSubmitBtn = { newNoteText -> applyNoteEdit(modifiedHighlight, newNoteText) }
            )
        )
    }

    /**
     * Asks the convert button's handler to play, then reports the click.
     */
    fun handleClickPlayPdf() {
        uiState.value.convertEbookUiState.onClick?.invoke(true, true)
        Reader.emitAnalytics(ClickEvent("Reader_Click_PlayPDF"))
        AnalyticsUtil.trackClick("rdify_ainvest_reader_bottomBar_playPdfBtn")
    }

    /**
     * An online session's ready flow wins; local books use isPagingFlow.
     */
    fun readyFlow(): StateFlow<Boolean> {
        val sessionId = openConfig?.onlineBookSessionId
        return Reader.getOnlineBookSession(sessionId)?.observeReady()
            ?: isPagingFlow
    }

    fun refreshCatalogueSelection() {
        requestCatalogueSelectionRefresh()
    }

    /**
     * Switches READ to LISTEN, marked as a manual change, then starts playback and shows the menu.
     */
    fun handleClickPlayThis(targetLocator: Locator?) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "handleClickPlayThis: targetLocator=${targetLocator?.toJSON()}"
        )
        Reader.emitAnalytics(ClickEvent("ReaderBubble_Click_PlayThis"))
        if (readingModeFlow.value == ReadingMode.READ) {
            readingModeUseCase.updateReadingMode(ReadingMode.LISTEN, true)
        }
        playFromTargetLocator(targetLocator)
        setMenuExpand(true)
    }

    /**
     * Null without an online session; chapters whose URL cannot be parsed into a Url are left out.
     */
    val chapterLinks: List<Link>?
        get() {
            val bookSource = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
                ?: return null
            return bookSource.getChapters().mapNotNull { chapter ->
                Url(chapter.url)?.let { href ->
                    Link(
                        href = href,
                        title = chapter.title
                    )
                }
            }
        }

    /**
     * Leaves search where the user is: the results are cleared, the search cancelled, and the
     * locator kept during search saved as progress.
     */
    fun stayCurrentSearch() {
        AnalyticsUtil.trackStay("rdify_ainvest_reader_searchBar_stay")
        searchSubViewModel.clearResultState()
        searchSubViewModel.cancelSearch()
        searchModeLocator?.let { location ->
            viewModelScope.launch {
                saveProgression(location)
            }
        }
    }

    /**
     * Sends true, which the screen uses to open the note list.
     */
    fun handleClickTopMenuNoteListBtn() {
        ReaderLogger.debug("ReaderViewModel", "handleClickTopMenuNoteListBtn")
        addBookmarkEnabled.value = Event(true)
    }

    /**
     * Records in preferences that the reader entry guide was completed.
     */
    fun persistEntryGuideCompletion() {
        viewModelScope.launch {
            ReaderPreference.completeReaderEntryGuide()
        }
    }

    /**
     * A jump asked for by the search sub-model, recorded like other jumps with source OTHER.
     */
    override fun onJumpToLocator(locator: Locator) {
        enterJumpLocatorMode(
            JumpLocatorUiState(locator, false),
            true, JumpTriggerSource.OTHER
        )
    }

    /**
     * Does nothing unless sharing is enabled. Example books are refused, online books share
     * directly, and other books go through the sensitive check.
     */
    fun handleClickTopMenuShareBtn() {
        ReaderLogger.debug("ReaderViewModel", "handleClickTopMenuShareBtn")
        if (Reader.getMediaController()?.shareRepository?.isShareEnabled() == true) {
            viewModelScope.launch {
                val bookId = Reader.getMediaController()?.bookRepository?.getBookId() ?: ""
                val isExampleBook = Reader.getMediaController()?.bookRepository?.isExampleBook(bookId) ?: false
                if (isExampleBook) {
                    showToastResource(R.string.str_sample_books_cannot_share)
                    return@launch
                }
                if (hasOpenBookSession()) {
                    createShare(bookId)
                    return@launch
                }
                if (Reader.getMediaController()?.shareRepository?.isShareEnabled() == true) {
                    sensitiveCheck()
                } else {
                    createShare(bookId)
                }
            }
        }
    }

    /**
     * Without a locator or a TTS model nothing plays; the jump counts as manual for listen/read
     * sync.
     */
    fun playFromTargetLocator(targetLocator: Locator?) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "playFromTargetLocator: targetLocator=${targetLocator?.toJSON()}"
        )
        if (targetLocator == null) return
        val model = ttsViewModel ?: return
        listenReadSyncManager.markManualJumpAway("playFromTargetLocator")
        model.requestPlayback(TtsViewModel.PlaybackStart.PlayFromLocator(targetLocator))
    }

    /**
     * Stops TTS and, when asked, clears its saved progress.
     */
    fun stopTtsPlayback(clearSavedTtsProgress: Boolean) {
        ttsViewModel?.stop(clearSavedTtsProgress)
    }

    // External links are not opened from the reader
    override fun onExternalLinkActivated(url: AbsoluteUrl) {
    }

    /**
     * Null for non-fragment navigators, without a current locator, or at the first chapter.
     */
    suspend fun getPreChapter(
        visualNavigator: VisualNavigator,
    ): Locator? {
        val pub: Publication = getRepositoryInfo().publication
        if (visualNavigator !is NavigatorFragment) return null

        val link = pub.findPreChapterLink(currentLocatorFlow.value ?: return null, visualNavigator)
            ?: return null
        return pub.locatorFromLink(link)
    }

    /**
     * Keeps an existing back locator, so repeated jumps return to the first page; the chapter page
     * numbers default to 0.
     */
    fun prepareJumpBackMode(source: JumpTriggerSource) {
        ReaderLogger.debug("ReaderViewModel", "prepareJumpBackMode: source=$source")
        if (source != JumpTriggerSource.CATALOG) {
            bookId = null
        }
        val currentPageLocator = currentLocatorFlow.value
        // Without a current page there is nothing to come back to, so jump mode is not entered.
        if (currentPageLocator == null) {
            ReaderLogger.warn("ReaderViewModel", "prepareJumpBackMode: currentPageLocator is null")
            return
        }
        val value = jumpBackState.value ?: JumpModeData()
        jumpBackState.postOrSetValue(
            value.copy(
                inJumpMode = true,
                backToPageLocator = value.backToPageLocator ?: JumpModeData.PageLocator(
                    _pageProgressFlow.value.chapterCurrentPage ?: 0, _pageProgressFlow.value.chapterTotalPages ?: 0, currentPageLocator
                ),
                jumpToPageLocator = null,
                triggerSource = source
            )
        )
    }

    private var ragInitJob: Job? = null


    /**
     * Built on the first getLazyFlagState call from the top menu state.
     */
    private val lazyFlag: Lazy<StateFlow<Boolean>> = lazy { mapAiConversionVisibility(this) }
    internal val readerUiState: LiveData<AiLayoutProcessBarUiState> = pageInfoLiveData

    /**
     * replay = 1 gives the latest RAG progress to collectors that subscribe later.
     */
    private val ragStateChannel: MutableSharedFlow<RagProgress> = MutableSharedFlow<RagProgress>(replay = 1)
    private val navigationEventsFlow: SharedFlow<RagProgress> = ragStateChannel.asSharedFlow()

    /**
     * Makes checkSecondaryLocator run once per view model.
     */
    private var isDisplayReady: Boolean = false

    private suspend fun checkAndJumpToSecondaryLocator(secondaryLocatorSource: LocatorSource) {


    }

    /**
     * 提交错误报告。
     *
     * @param error 错误类型
     * @param errorDetail 错误描述
     * @param data 选中内容的数据
     */
    suspend fun submitReaderErrorCollection(
        error: String, errorDetail: String, locator: Locator
    ) {
        // 显示加载状态
        showLoading()
        // The reported text is the highlighted part; the context is before, highlight and after
        // joined together.
        val text = locator.text
        val contentText = text.highlight ?: ""
        val contextText = text.toContextString()
        try {
            val bookRepository = Reader.getMediaController()?.bookRepository
            // The book id is sent only for a downloaded book; otherwise it is null.
            val bookId = bookRepository?.let { repository ->
                val id = repository.getBookId() ?: ""
                id.takeIf { repository.isBookDownloaded(it) }
            }

            // 获取语音信息
            val ttsViewModel = ttsViewModel
            // The voice in use is reported by id, or as an empty string when it is not a base
            // voice.
            val selectedVoice =
                (ttsViewModel?.inUseVoice?.value as? VoiceItem.BaseVoiceItem)?.voiceId ?: ""

            // 构建请求
            val request = ErrorCollectionRequest(
                error = error,
                errorDetail = errorDetail,
                text = contentText,
                relevantText = contextText,
                audioModel = selectedVoice,
                bookId = bookId
            )

            // 发送请求
            when (ReaderRepository.submitReaderErrorCollection(request)) {
                is com.solviria.app.core.model.Result.Success -> {
                    // 成功处理
                    postToast(app.image.source.ToastMessage.ResourceMessage(R.string.str_submit_success))
                }

                else -> {
                    // 错误处理
                    postToast(app.image.source.ToastMessage.ResourceMessage(R.string.str_submit_failed))
                }
            }
        } catch (e: Exception) {
            // Any exception shows the failure toast, and finally still hides loading.
            ReaderLogger.error("ReaderViewModel", "提交错误报告失败", e)
            postToast(app.image.source.ToastMessage.ResourceMessage(R.string.str_submit_failed))
        } finally {
            // 隐藏加载状态
            hideLoading()
        }
    }

    fun getLazyFlagState(): StateFlow<Boolean> {
        return lazyFlag.value
    }

    fun getRagProgressFlow(): SharedFlow<RagProgress> {
        return navigationEventsFlow
    }

    /**
     * Copies the text and confirms with a toast.
     */
    fun handleCopySelectionText(textContent: String) {
        ReaderLogger.info("ReaderViewModel", "handleCopySelectionText: textContent=$textContent")
        ClipboardUtils.copyText(textContent)
        showToastResource(R.string.str_copied_suc)
    }

    /**
     * Stores the link's href in bookId.
     */
    fun setCurrentLink(link: Link) {
        bookId = link.href.toString()
    }

    fun isFocused(): Boolean {
        return isFocusedState.value
    }

    override fun shouldFollowInternalLink(
        link: Link,
        context: HyperlinkNavigator.LinkContext?,
    ): Boolean {
        // A footnote is shown as a message instead of being followed; HTML notes are parsed to
        // text first.
        if (context is HyperlinkNavigator.FootnoteContext) {
            try {
                eventChannel.send(Message.Text((if (link.mediaType?.isHtml == true) context.noteContent.parseHtml() else context.noteContent)))
            } catch (e: Throwable) {
                ReaderLogger.error("ReaderViewModel", "shouldFollowInternalLink: e=", e)
            }
            return false
        }

        // A followed link marks internal navigation and restarts a 2500 ms timeout, which a page
        // change clears earlier.
        listenReadSyncManager.updateInterventionSource(
            InterventionSource.INTERNAL_LINK_NAVIGATING,
            true
        )
        internalLinkJob?.cancel()
        internalLinkJob = viewModelScope.launch {
            // 2500 毫秒后仍在等待时按超时处理
            delay(2500L)
            clearInternalLinkNavigating("internal link timeout")
        }
        return true
    }

    /**
     * True for local books, or once the online session has metadata.
     */
    fun isSessionReady(): Boolean {
        val reader = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        return reader == null || reader.getMetadata() != null
    }

    fun getAiConversationUseCase(): AiConversationUseCase {
        return aiConversationUseCase
    }

    fun getRagUseCase(): RagUseCase {
        return lazyHighlight.value
    }

    /**
     * True when checkBookmarkAddFailure finds nothing in the way of adding a bookmark here.
     */
    fun hasNoBookmark(): Boolean {
        return checkBookmarkAddFailure() == null
    }

    fun getReaderUiState(): LiveData<AiLayoutProcessBarUiState> {

        return readerUiState
    }

    fun startRagInit() {

        // Any earlier init is cancelled, so only the newest init reports progress.
        ragInitJob?.cancel()

        // Books shown as original PDF report Completed at once, with no RAG init.
        if (!hasCustomReaderStyle()) {
            ragStateChannel.tryEmit(RagProgress.Completed)
            return
        }

        ragInitJob = viewModelScope.launch {
            val config = openConfig ?: return@launch

            // collectLatest maps each progress value to a task state and replays the newest one to
            // subscribers.
            getRagUseCase()
                .init(config)
                .collectLatest { progress ->
                    ragStateChannel.emit(RagStateMapper.toTaskState(progress))
                }
        }
    }

    fun deleteBookmark() {
        // Asks the repository to sync the bookmark list for the type's value; does nothing when
        // the book type is unknown.
        val type = getBookmarkType()?.value ?: return

        Reader.getMediaController()?.bookmarkRepository?.run {
            syncBookmarkList(type)

        }
    }


    fun getLazyLiveData(): LiveData<Boolean> {
        return lazyHighlightHelper.value
    }

    /**
     * Same gate as startRagInit; otherwise it triggers RAG for the open config without tracking
     * the job.
     */
    fun triggerRag() {


        if (!hasCustomReaderStyle()) {
            ragStateChannel.tryEmit(RagProgress.Completed)
            return
        }

        viewModelScope.launch {
            val config = openConfig ?: return@launch
            getRagUseCase().trigger(config)
        }
    }

    /**
     * Runs only the first time; later calls return at once.
     */
    fun checkSecondaryLocator() {
        if (isDisplayReady) {
            return
        }

        isDisplayReady = true


        val secondaryLocatorSource = openConfig?.secondaryLocatorSource
        ReaderLogger.info(
            "ReaderViewModel",
            "checkAndJumpToSecondaryLocator: secondaryLocatorSource=$secondaryLocatorSource"
        )
        secondaryLocatorSource?.let {
            viewModelScope.launch {
                checkAndJumpToSecondaryLocator(secondaryLocatorSource)
            }
        }
    }


    fun getBookmarks(): StateFlow<List<ReaderBookmark>> {
        return bookmarks
    }
    /**
     * Any exception, including the IllegalStateException from checkNotNull on a null publication,
     * gives PlaceholderReaderState.
     */
    fun getRepositoryInfo(): PublicationHolder {
        return try {
            checkNotNull(ReaderRepository.getPublication())
        } catch (e: Exception) {
            PlaceholderReaderState()
        }
    }

    /**
     * Clears the highlight repository's highlights for the closed reader.
     */
    fun closeReaderSession() {
        Reader.getMediaController()?.highlightRepository?.clearHighlights()
    }

    fun getTopMenuUiState(): StateFlow<ReaderTopMenuUiState> {
        return pageUiState
    }


    /** 书签操作结果 */
    enum class BookmarkActionResult {
        ADDED,              // 本次触发后当前位置已有书签
        DELETED,            // 本次触发后当前位置已无书签
        ADD_UNAVAILABLE,    // add 失败
        NONE                // delete 失败
    }

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    /**
     * When true, toggleMenu keeps the menu open instead of toggling it.
     */
    private var keepMenuExpanded = false

    private var menuJob: Job? = null

    private var pendingRequest = false


    private val menuExpanded: MutableStateFlow<Boolean> = expandedFlow


    /**
     * switchOpenMode writes the reload request here, and getStateFlow exposes it.
     */
    private val messageState = MutableStateFlow<ReloadReaderEvent?>(null)

    /**
     * A snapshot of the fonts at first access.
     */
    private val fontsLazy: Lazy<List<ReaderFont>> = lazy { ReaderRepository.fonts.value }

    internal val readingModeState: StateFlow<ReadingMode> = readingMode

    private val readingModeBtnUiState: StateFlow<ReadingModeBtnUiState> = contentStateFlow

    private val triggerEvent: LiveData<Event<Unit>> = MutableLiveData()

    private val noteListVisibleEvent: MutableLiveData<Event<Boolean>> = MutableLiveData()


    private var linksCache: List<Link> = emptyList()

    /**
     * 当前位置已有书签时删除，否则添加书签。
     */
    suspend fun toggleCurrentBookmark(epubReaderInjector: HighlightInjector?): BookmarkActionResult {
        // Any bookmark on the current page means a toggle removes all of them; without a
        // repository the result is NONE.
        val currentBookmarks = findBookmarksAt(null)
        if (currentBookmarks.isNotEmpty()) {
            val bookmarkCommunicator = Reader.getMediaController()?.bookmarkRepository
            if (bookmarkCommunicator != null) {
                bookmarkCommunicator.deleteBookmarks(currentBookmarks)
                return BookmarkActionResult.DELETED
            }
            return BookmarkActionResult.NONE
        }
        // Adding requires every check to pass; any failure is logged and reported as
        // ADD_UNAVAILABLE.
        val reason = checkBookmarkAddFailure()
        if (reason != null) {
            ReaderLogger.warn("ReaderViewModel", "toggleCurrentBookmark[add]: unavailable, reason=$reason")
            return BookmarkActionResult.ADD_UNAVAILABLE
        }
        val communicators = Reader.getMediaController() ?: return BookmarkActionResult.ADD_UNAVAILABLE
        val bookmarkCommunicator = communicators.bookmarkRepository
        // An injector that is not a ReaderInjector is passed as null, so EPUB text falls back to
        // the locator's text.
        val draft = buildCurrentBookmarkDraft(epubReaderInjector as? ReaderInjector)
        if (draft == null) {
            ReaderLogger.warn(
                "ReaderViewModel",
                "toggleCurrentBookmark[add]: draft build failed, reason=" +
                    BookmarkAddFailureReason.BOOKMARK_DRAFT_UNAVAILABLE
            )
            return BookmarkActionResult.ADD_UNAVAILABLE
        }
        bookmarkCommunicator.addBookmark(draft)
        return BookmarkActionResult.ADDED
    }

    fun getReaderFonts(): List<ReaderFont> = fontsLazy.value

    /**
     * The jump counts as manual and navigating for sync, uses source NOTE, and closes the note
     * list.
     */
    fun handleNoteListJumpLocator(locator: Locator) {
        ReaderLogger.debug("ReaderViewModel", "handleNoteListJumpLocator: locator=${locator.toJSON()}")
        getListenReadSyncManager().markManualJumpAway("Note list jump")
        getListenReadSyncManager().updateInterventionSource(InterventionSource.NAVIGATING, true)
        enterJumpLocatorMode(JumpLocatorUiState(locator, false), sendJumpLocatorEvent = true, JumpTriggerSource.NOTE)
        noteListVisibleEvent.value = Event(false)
    }

    /**
     * Cancels any pending menu job before toggling.
     */
    fun toggleMenu() {
        menuJob?.cancel()
        if (keepMenuExpanded) {
            menuExpanded.value = true
            return
        }
        setMenuExpand(!menuExpanded.value)
    }

    /**
     * Acts only when the open config asks for TTS at start; READ switches to LISTEN, and playback
     * starts only with a visible element.
     */
    fun checkInitStartTts(firstVisibleElementLocator: Locator?) {
        if (openConfig?.autoStartTts == true) {
            val currentReadingMode = readingModeState.value
            ReaderLogger.debug("ReaderViewModel", "checkInitStartTts: currentReadingMode=$currentReadingMode")
            if (currentReadingMode == ReadingMode.READ) {
                readingModeUseCase.updateReadingMode(ReadingMode.LISTEN, true)
            }
            if (firstVisibleElementLocator != null) {
                ttsViewModel?.requestPlayback(TtsViewModel.PlaybackStart.PlayFromLocator(firstVisibleElementLocator))
            }
        }
    }

    fun getLinks(): List<Link> = linksCache

    /**
     * The reading book info's id wins; otherwise the repository's id, or an empty string.
     */
    fun getBookId(): String {
        ReaderRepository.getReadingBookInfoFlow()?.value?.bookId?.let { return it }
        return Reader.getMediaController()?.bookRepository?.getBookId() ?: ""
    }

    /**
     * Only when direct TTS is unsupported does the pending PDF request stop.
     */
    fun handlePdfDirectTtsLocatorUnavailable() {
        val supportTts = isFocusedFlow.value
        ReaderLogger.warn(
            "ReaderViewModel",
            "handlePdfDirectTtsLocatorUnavailable: supportTts=$supportTts, pendingRequest=$pendingRequest"
        )
        if (!supportTts) {
            stopPendingPdfDirectTts()
        }
    }

    /**
     * Looks only at underlines; notes are not found here.
     */
    fun getHighlight(id: String): Highlight? {
        return underlineHighlights.value.firstOrNull { it.id == id }
    }

    fun getBookSubtitle(): String {
        return ReaderRepository.getReadingBookInfoFlow()?.value?.author ?: ""
    }

    /**
     * The button shows only for online sources whose languages differ, and its second value
     * follows the config's enabled flag.
     */
    fun refreshTranslationUiState() {
        viewModelScope.launch {
            val translationConfig = getTranslationConfig()
            val isOnlineSource = getRepositoryInfo() is OnlineReadingSource
            uiState.value = uiState.value.copy(
                translationButtonUiState = TranslationButtonUiState(
                    isOnlineSource && !translationConfig.isSameLanguage(),
                    translationConfig.enabled
                )
            )
        }
    }

    fun clickNoteTextInSelectionMenuPopup(highlight: Highlight) {
        ReaderLogger.debug("ReaderViewModel", "clickNoteTextInSelectionMenuPopup: id=${highlight.id}")
        _showSingleNoteDialogEvent.value = Event(ShowSingleNoteDialogUiState(true, highlight))
    }

    fun getTriggerEvent(): LiveData<Event<Unit>> = triggerEvent

    fun getReadingModeBtnUiState(): StateFlow<ReadingModeBtnUiState> = readingModeBtnUiState

    fun isScrollMode(): Boolean = scrollModeState.value

    fun setScrollMode(isScrollMode: Boolean) {
        scrollModeState.value = isScrollMode
    }

    /**
     * The online session is released in one of two ways: a session with a book id whose playback
     * is playing, paused or loading is detached and keeps playing; every other case, including
     * local books, closes the session. The TTS model is released last.
     */
    override fun onCleared() {
        ReaderRepository.backgroundMusicController.onHostStopped()
        val group = Reader.getOnlineBookSession(openConfig?.onlineBookSessionId)
        // A session without a book id has its TTS playback stopped here.
        if (group != null && group.getBookIdOrEmpty().isBlank()) {
            ttsViewModel?.stop()
        }
        // A session with a book id whose playback is neither stopped nor completed is only released,
        // keeping playback alive; every other case closes all sessions.
        if (group != null && group.getBookIdOrEmpty().isNotBlank() && this.currentTheme != PlaybackState.Stopped &&
            this.currentTheme != PlaybackState.Completed
        ) {
            Reader.markDetachedSession(openConfig?.onlineBookSessionId)
        } else {
            Reader.closeOnlineBookSession(openConfig?.onlineBookSessionId)
        }
        super.onCleared()
        ttsViewModel?.release()

    }

    fun collapseMenu() {
        setMenuExpand(false)
    }

    suspend fun getCurrentColorMode(): ReaderTheme {
        return getColorMode(isNightMode(BaseApp.getInstance()))
    }

    fun getStateFlow(): StateFlow<ReloadReaderEvent?>{
        return messageState
    }

    /**
     * 同步当前阅读位置与页码信息（写入 [currentLocatorFlow] 与 [_pageProgressFlow]）。
     *
     * @param currentPage 当前页码文本，无法解析为数字时记为 null
     * @param useProvidedPageMetrics 是否使用调用方提供的页码
     */
    fun updatePageMetrics(
        currentPage: String,
        totalPages: Int,
        locator: Locator,
        chapterCurrentPage: Int?,
        chapterTotalPages: Int?,
        useProvidedPageMetrics: Boolean
    ) {
        // Writes the locator first and then replaces the whole progress state; a page text that is
        // not a number becomes null.
        _currentLocatorFlow.value = locator
        _pageProgressFlow.value = PageProgressState(
            currentPage = currentPage.toIntOrNull(),
            totalPages = totalPages,
            locator = locator,
            chapterCurrentPage = chapterCurrentPage,
            chapterTotalPages = chapterTotalPages,
            useProvidedPageMetrics = useProvidedPageMetrics,
        )
    }

    /**
     * Day and night modes are stored separately.
     */
    suspend fun getColorMode(isNight: Boolean): ReaderTheme {
        ReaderLogger.debug("ReaderViewModel", "getColorMode:targetNightInApp=$isNight")
        if (isNight) {
            return ReaderPreference.getColorModeInNight()
        }
        return ReaderPreference.getColorMode()
    }

    fun getSearchSubViewModel(): SearchContentSubViewModel = lazyBook.value

    /**
     * Loads the local highlights, updates both style groups, then asks the page to refresh.
     */
    suspend fun initNote() {
        ReaderLogger.debug("ReaderViewModel", "initNote")
        val highlightList = loadHighlights()
        updateHighlights(highlightList)
        notifyHighlightsChanged()
    }

    fun peekCurrentColorMode(): ReaderTheme {
        return ReaderPreference.getColorModeSync(isNightMode(BaseApp.getInstance()))
    }

    /**
     * Groups the selection's relations to the current underlines and notes by comparison result.
     */
    fun getSelectionCfiRelations(
        selectionParsedCfi: CFIUtil.ParsedCfi,
        selectionLocator: Locator?
    ): Map<CFIUtil.CfiCompareResult, List<CfiRelationAnalyzer.CfiRelationResult>> {
        val highlightList = underlineHighlights.value
        val otherHighlightList = noteHighlights.value
        return CfiRelationAnalyzer.groupRelations(selectionParsedCfi, highlightList, otherHighlightList, selectionLocator)
    }

    /**
     * Reading the back locator clears it, so a second call returns null.
     */
    fun consumeJumpBackLocator(): Locator? {
        val locator = jumpBackState.value?.backToPageLocator?.locator
        ReaderLogger.debug("ReaderViewModel", "consumeJumpBackLocator: locator=${locator?.toJSON()}")
        jumpBackState.value = jumpBackState.value?.copy(backToPageLocator = null)
        return locator
    }

    fun resolveReadingSource(): Language? {
        return ReaderLanguageResolver.resolveContentLanguage(getRepositoryInfo().publication)
    }

    /**
     * The menu expansion flow shared with expandedFlow.
     */
    private val toggleState: StateFlow<Boolean> = menuExpanded
    /**
     * Forces userPreferencesViewModel at first use, with the publication present then.
     */
    private val userPreferencesViewModelLazy: Lazy<UserPreferencesViewModel<*, *>?> = lazy { userPreferencesViewModel }
    private val pageUiEvents: LiveData<Event<ShowEditNoteDialogUiState>> = dialogStateLiveData
    private val pageTurnEvents: LiveData<Event<Boolean>> = MutableLiveData()
    internal val translationEnabledEvents: LiveData<Event<Boolean>> = MutableLiveData()
    private val remindDialogEvents: LiveData<Event<RemindDialogUiState>> = remindDialogEvent
    private val topMenuUiState: LiveData<ReaderTopMenuUiState> = uiState.asLiveData()


    /**
     * Saves into the night slot or the day slot.
     */
    suspend fun saveColorMode(colorMode: ReaderTheme, targetNightMode: Boolean) {
        ReaderLogger.debug(TAG, "saveColorModel:colorMode=$colorMode targetNightMode=$targetNightMode")
        if (targetNightMode) {
            ReaderPreference.saveColorInNight(colorMode)
        } else {
            ReaderPreference.saveColorMode(colorMode)
        }
    }


    fun getUserPreferencesViewModel(): UserPreferencesViewModel<*, *>? {
        return userPreferencesViewModelLazy.value
    }

    fun getPageUiEvents() : LiveData<Event<ShowEditNoteDialogUiState>> {
        return pageUiEvents
    }

    fun getRemindDialogEvents(): LiveData<Event<RemindDialogUiState>> = remindDialogEvents

    fun getToggleState(): StateFlow<Boolean> = toggleState


    /**
     * 上传用户选择的语音
     * @param voiceItem 只有远程语音和克隆语音会上传
     */
    fun uploadSelectVoice(voiceItem: VoiceItem) {
        // Stores the book's voice only for remote and clone voices, and only when a book id
        // exists.
        viewModelScope.launch {
            val bookId = openConfig?.bookId
            if (bookId.isNullOrEmpty()) {
                ReaderLogger.debug(TAG, "uploadSelectVoice: bookId is empty")
                return@launch
            }
            if (voiceItem is VoiceItem.BaseVoiceItem &&
                (voiceItem.voiceItemType == VoiceItemType.REMOTE_VOICE_ITEM ||
                        voiceItem.voiceItemType == VoiceItemType.CLONE_VOICE_ITEM)
            ) {
                Reader.getMediaController()?.bookRepository?.updateBookVoice(bookId, voiceItem.voiceId)
            } else {
                ReaderLogger.debug(TAG, "uploadSelectVoice: no need to upload voice! voiceItem=$voiceItem")
            }
        }
    }

    fun getTranslationEnabledEvents(): LiveData<Event<Boolean>> = translationEnabledEvents

    fun getPageTurnEvents(): LiveData<Event<Boolean>> = pageTurnEvents


    /**
     * False only for a PDF shown as the original file. For example, a PDF read as converted EPUB
     * gives true, and an EPUB gives true.
     */
    fun hasCustomReaderStyle(): Boolean {
        val bookRecord = uiState.value.convertEbookUiState
        val conversion = bookRecord.originalType
        val isCustom = conversion == BookOriginType.Pdf
        val custom = bookRecord.isUseEpub
        return !isCustom || custom
    }

    /**
     * Check login status and execute action if logged in, otherwise show login.
     */
    fun runIfLoggedIn(context: Context, action: () -> Unit) {
        // With highlights enabled the action runs now; otherwise a guest login runs first, then
        // the data refresh and the action.
        if (Reader.getMediaController()?.highlightRepository?.isHighlightEnabled() == true) {
            action.invoke()
        } else {
            ReaderLogger.info(TAG, "runIfLoggedIn: not logged in")
            // 未登录时拉起登录
            Reader.getMediaController()?.highlightRepository?.guestLogin(context) {
                executeAfterLogin(); action.invoke()
            }
        }
    }


    /**
     * 设置语音的收藏状态
     */
    suspend fun setVoiceItemFavorite(
        voiceItem: VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ): Result<Any> = ReaderRepository.updateVoiceFavorite(voiceItem, isFavorite)

    /**
     * Maps the open reader state to a bookmark type; an online source uses its book format, and
     * PlaceholderReaderState gives null.
     */
    fun getBookmarkType(): ReaderBookmarkType? = when (val repository = getRepositoryInfo()) {
        is EpubReaderState -> ReaderBookmarkType.EPUB
        is TxtReaderState -> ReaderBookmarkType.TXT
        is PdfReaderState -> ReaderBookmarkType.PDF
        is OnlineReadingSource -> when (repository.bookFormat) {
            BookFormat.EPUB -> ReaderBookmarkType.EPUB
            BookFormat.TXT -> ReaderBookmarkType.TXT
        }
        else -> null
    }

    /**
     * Empty when the book id or type is unknown; otherwise only bookmarks with this book's id and
     * type.
     */
    fun filterBookmarksForCurrentBook(): List<ReaderBookmark> {
        val currentBookId = getCurrentBookId()
        val currentBookType = getBookmarkType()
        if (currentBookId.isBlank() || currentBookType == null) return emptyList()
        return bookmarks.value.filter { isBookmarkForCurrentBook(it, currentBookId, currentBookType) }
    }

    /**
     * 获取当前书籍 id，没有时返回 ""。
     */
    fun getCurrentBookId(): String {
        // An empty string when there is no controller or no id.
        return Reader.getMediaController()?.bookRepository?.getBookId().orEmpty()
    }

    /**
     * Tries in order: the bookmark's CFI (with its stored text attached), then the chapter path
     * plus the bookmark text, then the chapter path alone.
     */
    suspend fun createEpubLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        if (bookmark.bookType != ReaderBookmarkType.EPUB) return null

        // 如果有完整的 CFI，直接用它
        val resolvedByCfi = bookmark.cfi
            ?.takeIf { it.isNotBlank() }
            ?.let { cfi ->
                CFIUtil.createLocatorByCfi(getRepositoryInfo().publication, cfi)
            }

        // Attaches the stored text and context, so the jump target carries the bookmarked text.
        if (resolvedByCfi != null) {
            return resolvedByCfi.copy(
                text = Locator.Text(
                    highlight = bookmark.content,
                    before = bookmark.contentBefore,
                    after = bookmark.contentAfter
                )
            )
        }

        // 降级方案：用 chapterCfiPath 和书签文本在当前发布物里定位
        val normalized = BookmarkLocationResolver.findEpubLocationByFallback(
            getRepositoryInfo().publication,
            bookmark.chapterCfiPath,
            bookmark.content
        )

        if (normalized != null) {
            ReaderLogger.debug(
                TAG,
                "createEpubLocatorForBookmark: resolved by fallback text, bookmarkId=${bookmark.id}"
            )
            return normalized
        }

        // 兜底
        return BookmarkLocationResolver.findLocatorByCfi(
            getRepositoryInfo().publication,
            bookmark.chapterCfiPath
        )
    }


    /**
     * PDF page numbers index the flattened positions. For example, page 0 is the book's first
     * position, and a page past the end gives null.
     */
    suspend fun createLocatorForBookmark(bookmark: ReaderBookmark): Locator? {
        return when (bookmark.bookType) {
            ReaderBookmarkType.EPUB -> createEpubLocatorForBookmark(bookmark)

            ReaderBookmarkType.PDF -> {
                val pageIndex = bookmark.page ?: return null
                if (pageIndex < 0) return null

                val publication = getRepositoryInfo().publication

                publication.positionsByReadingOrder().flatten().getOrNull(pageIndex)
            }

            ReaderBookmarkType.TXT -> {
                ReaderLogger.debug(
                    TAG,
                    "createLocatorForBookmark[TXT]: start, " +
                            "bookId=${bookmark.bookId}, " +
                            "bookmarkId=${bookmark.id}, " +
                            "chapter=${bookmark.chapter}, " +
                            "charIndex=${bookmark.charIndex}, " +
                            "chapterIndex=${bookmark.chapterIndex}, " +
                            "charOffsetInChapter=${bookmark.charOffsetInChapter}, " +
                            "length=${bookmark.length}, " +
                            "contentLength=${bookmark.content?.length}"
                )

                // Without chapter index or offset a TXT bookmark cannot be placed, and the result
                // is null.
                val chapterIndex = bookmark.chapterIndex
                val charOffsetInChapter = bookmark.charOffsetInChapter
                if (chapterIndex == null || charOffsetInChapter == null) {
                    ReaderLogger.warn(
                        TAG,
                        "createLocatorForBookmark[TXT]: local txt position missing, bookmarkId=${bookmark.id}, " +
                                "chapterIndex=$chapterIndex, charOffsetInChapter=$charOffsetInChapter"
                    )
                    return null
                }

                val locator = TxtDocumentLocator(
                    chapterIndex,
                    charOffsetInChapter
                ).toReadiumLocator(getRepositoryInfo().publication)

                ReaderLogger.debug(
                    TAG,
                    "createLocatorForBookmark[TXT]: locator created, " +
                            "bookmarkId=${bookmark.id}, " +
                            "href=${locator?.href}, " +
                            "locations=${locator?.locations}"
                )

                locator
            }
        }
    }


    /**
     * Uses the current page when no locator is given; empty without a book id or a current page.
     */
    fun findBookmarksAt(locator: Locator?): List<ReaderBookmark> {
        if (getCurrentBookId().isBlank()) return emptyList()
        return findBookmarkForLocator(locator ?: _currentLocatorFlow.value ?: return emptyList())
    }

    /**
     * Online books prefer the locator's title and local books the link's title. Every title is
     * empty while the menu is collapsed, and hasOpenBookSession is read once, when the flow is
     * built.
     */
    fun currentChapterTitleFlow(): Flow<String> {
        val isOnlineBook = hasOpenBookSession()
        return combine(currentLink, currentLocatorFlow, isReadyFlow) { link, locator, isReady ->
            when {
                !isReady -> ""
                isOnlineBook -> locator?.title ?: link?.title.orEmpty()
                else -> link?.title ?: locator?.title.orEmpty()
            }
        }
    }


    /**
     * True when the open config's session id names an open online session.
     */
    fun hasOpenBookSession(): Boolean {
        return Reader.getOnlineBookSession(openConfig?.onlineBookSessionId) != null
    }

    /**
     * 保存当前书的翻译配置，然后刷新翻译相关的界面状态。
     */
    suspend fun saveCurrentBookTranslationConfig(config: TranslationConfig) {
        // The translation UI is rebuilt from the saved config.
        ReaderPreference.saveBookTranslationConfig(getCurrentBookId(), config)
        refreshTranslationUiState()
    }

    private val progressState = MutableStateFlow(ReaderProgressState())
    private val errorBarUiState = MutableStateFlow(ErrorBarUiState("", false, false, showOver200Error = false))

    /**
     * Built on first access from contentState, the flow the manager writes.
     */
    private val errorBarLive: LiveData<ErrorBarUiState> by lazy { contentState.asLiveData() }

    /** The error bar's state for the page binding (the flow ReaderTopMenuStateManager writes). */
    fun getUiState(): LiveData<ErrorBarUiState> = errorBarLive

    /** The floating shortcut on the page is the Ask-AI entry. */
    fun onShortcutClicked() = onAskAiClicked()
    val showJumpLocatorDialog: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()
    val showRemindDialog = MutableLiveData<Event<RemindDialogUiState>>()

    /**
     * Auto-collapse is scheduled only while TTS is paused, 3000 ms later; a pending search or
     * unfinished init cancels or skips it.
     */
    fun delayCollapseMenu() {
        if (hasPendingSearch) {
            autoHideJob?.cancel()
            return
        }
        if (!readerInitDataLoaded) {
            ReaderLogger.warn(TAG, "delayCollapseMenu: readerInitData not loaded")
            return
        }
        autoHideJob?.cancel()
        val isPlaybackPaused = ttsViewModel?.isPlaybackPaused() == true
        if (isPlaybackPaused) {
            autoHideJob = viewModelScope.launch {
                delay(AUTO_COLLAPSE_DELAY_MILLIS)
                setMenuExpand(false)
            }
        }
    }

    /**
     * The page the reader shows: page numbers over the whole book and within the chapter, and the
     * locator they belong to. [useProvidedPageMetrics] marks numbers supplied by the navigator itself
     * rather than derived from the publication's positions. Empty until the first page is shown.
     */
    /** A page position to show: page [currentPage] of [totalPages] (1-based) and its fraction 0..1. */
    private data class PageProgress(
        val currentPage: Int?,
        val totalPages: Int,
        val progression: Double?,
    ) {
        /**
         * The current page under another name, used by formatPageText.
         */
        val currentIndex: Int? get() = currentPage
    }

    /**
     * Data class, so the StateFlow skips a new state equal to the current one.
     */
    data class PageProgressState(
        val currentPage: Int? = null,
        val totalPages: Int = 0,
        val locator: Locator? = null,
        val chapterCurrentPage: Int? = null,
        val chapterTotalPages: Int? = null,
        val useProvidedPageMetrics: Boolean = false,
    )

    /**
     * Carries the URI and config for the screen to reopen the book.
     */
    data class ReloadReaderEvent(
        val uri: Uri,
        val openConfig: OpenConfig,
    )

    val searchQuery: StateFlow<String> = MutableStateFlow("")

    private val _showTtsWarningDialog = MutableLiveData<Event<Boolean>>()
    val showTtsWarningDialog: LiveData<Event<Boolean>> = _showTtsWarningDialog

    /**
     * PDF color modes are stored in the day slot.
     */
    suspend fun savePdfColorMode(colorMode: ReaderTheme) {
        ReaderLogger.debug(TAG, "savePdfColorModel: colorMode=$colorMode")
        ReaderPreference.saveColorMode(colorMode)
    }

    /**
     * Bookmark text with blank parts stored as null.
     */
    private data class BookmarkTextContext(
        val content: String?,
        val contentBefore: String?,
        val contentAfter: String?,
    )

    private data class ProgressDisplayScope(
        val currentPage: Int?,
        val totalPages: Int,
        val progression: Double?,
    )

    private data class ReaderProgressState(
        val currentPage: Int? = null,
        val totalPages: Int = 0,
        val locator: Locator = Locator(Url("")!!, MediaType.BINARY),
        val chapterCurrentPage: Int? = null,
        val chapterTotalPages: Int? = null,
        val useProvidedPageMetrics: Boolean = false,
    )

    /**
     * One locator's translation selection, from its start paragraph and offset to its end
     * paragraph and offset, with text hashes.
     */
    internal data class TranslationSelectionRangeMetadata(
        val language: String,
        val startParagraph: Int,
        val startOffset: Int,
        val startHash: String,
        val endParagraph: Int,
        val endOffset: Int,
        val endHash: String
    )

    // ---- Members the merged slices call that no slice declared, written from their callers ----

    /** Highlights as the note list's items (widget/note/NoteList.kt): deleting one removes the highlight, clicking one jumps to it. */
    private fun toNoteItems(highlights: List<Highlight>): List<BaseNoteItem> {
        /**
         * Each item's delete removes the highlight, and its click jumps to it with source OTHER.
         */
        val bookTitle = getRepositoryInfo().publication.metadata.title.orEmpty()
        return highlights.buildNoteItems(bookTitle, { deleteHighlight(it) }, { jumpToLocator(it.locator) })
    }

    /**
     * Sets the menu flow with no auto-collapse.
     */
    private fun setExpanded(expanded: Boolean) {
        expandedFlow.value = expanded
    }

    /** Tells the screen which text encoding a TXT book fell back to. */
    private fun handleReaderEvent(event: EncodingFallbackEvent) {
        // Sends the guessed encoding to the screen as a ShowText message.
        eventChannel.send(Message.ShowText(event.bestGuess))
    }

    /** Keeps the open config's book id in step with the book the repository reports as being read. */
    private fun handleSearchStateFromRepo(bookInfo: ReadingBookInfo?) {
        // Syncs the config id only when the repository reports a different book id.
        val bookId = bookInfo?.bookId ?: return
        if (bookId != openConfig?.bookId) syncOpenConfigBookId(bookId)
    }

    /** A membership change can unlock translation, so the translation button state is rebuilt. */
    private fun handlePurchaseStateFromRepo(isVip: Boolean) {
        // Only rebuilds the translation button state.
        ReaderLogger.debug(TAG, "handlePurchaseStateFromRepo: isVip=$isVip")
        refreshTranslationUiState()
    }

    /** The chapter link shown in the catalogue follows the current link. */
    private fun applyLinkFromState(scope: CoroutineScope, link: Link?) {
        // Refreshes the catalogue only while the collecting coroutine is still active.
        linkState.value = link
        if (scope.isActive) requestCatalogueSelectionRefresh()
    }

    /**
     * The footer's progress text; font size, scale and bookmark state are inputs only so that a
     * change of any of them rebuilds it (pagination depends on them).
     */
    private suspend fun buildPageInfoText(
        progress: PageProgressState,
        link: Link?,
        fontSize: Double?,
        scale: Double?,
        isBookmarked: Boolean,
    ): String = buildProgressInfoText(
        progress, link, ReaderPreference.getProgressDisplayRange(), ReaderPreference.getProgressInfoFormat(),
        scrollModeState.value
    )

    /**
     * Drops null values before onJumpModeData, whose !! would throw on them.
     */
    private fun handleJumpModeData(data: JumpModeData?) {
        onJumpModeData(this, data ?: return)
    }

    /** The page being read, with its index and page count in the chapter. */
    private fun currentPageLocatorOf(): JumpModeData.PageLocator? {
        // Chapter page numbers win over book page numbers. For example, chapter page 3 of 10 gives
        // (3, 10); with neither, the index is 0.
        val locator = currentLocatorFlow.value ?: return null
        val progress = _pageProgressFlow.value
        return JumpModeData.PageLocator(
            progress.chapterCurrentPage ?: progress.currentPage ?: 0,
            progress.chapterTotalPages ?: progress.totalPages,
            locator
        )
    }

    /**
     * True when any translation key is present.
     */
    private fun isTranslationAnnotation(locator: Locator): Boolean =
        locator.locations.otherLocations.keys.any { it in translationSelectionKeys }

    /** Direct TTS of a PDF is supported once its OCR sample is finished (status 3). */
    private fun pdfDirectTtsSupportedFlow(bookFilePath: String): Flow<Boolean> =
        ReadiumSdk.getInstance().database.pdfOcrDao().observeDocument(bookFilePath).map { !it.isOcrNotFinished() }

    /**
     * Removes from the repository, then drops every local highlight with the same id.
     */
    fun deleteHighlight(highlight: Highlight) {
        Reader.getMediaController()?.highlightRepository?.deleteHighlight(highlight)
        updateHighlights(_highlightsFlow.value.filterNot { it.id == highlight.id })
    }

    /** Saves the selection as a highlight of the given style (a note when noteText is given). */
    internal fun saveHighlight(style: HighlightStyle, noteText: String? = null, selectionData: EnhancedSelectionData) {
        // createHighlight may return null, and then nothing is saved.
        val highlight = HighlightHelper.createHighlight(
            style, noteText, HighlightHelper.getSelectedText(selectionData).orEmpty(), selectionData.completeCfi, selectionData.parsedCfi,
            selectionData.locator, getRepositoryInfo().publication
        ) ?: return
        Reader.getMediaController()?.highlightRepository?.addHighlight(highlight)
        updateHighlights(_highlightsFlow.value + highlight)
    }

    /** Saves the merged range as one highlight replacing the highlights it covers. */
    private suspend fun saveMergedHighlight(
        style: HighlightStyle,
        mergedParsedCfi: CFIUtil.ParsedCfi,
        deletedHighlightList: List<Highlight>,
        injector: HighlightInjector,
        selectionCfi: String,
        selectionLocator: Locator,
    ) {
        // The merge keeps the selection's translation attributes through selectionLocator.
        ReaderLogger.debug(TAG, "saveMergedHighlight: selectionCfi=$selectionCfi")
        handleMergeHighlightAction(style, mergedParsedCfi, deletedHighlightList, injector, selectionLocator = selectionLocator)
    }

    /** Loads the bookmarks of the open book from the bookmark repository. */
    private fun loadBookmarkState() {
        // Collects the repository's bookmarks for the view model's lifetime, then asks for a
        // refresh.
        val repository = Reader.getMediaController()?.bookmarkRepository ?: return
        viewModelScope.launch {
            repository.bookmarksFlow.collect { list ->
                bookmarksFlow.value = list
                // bookmarksFlow first gets the whole list because filterBookmarksForCurrentBook
                // reads bookmarks.value, which is this same flow; the second write narrows it to
                // the open book.
                bookmarksFlow.value = filterBookmarksForCurrentBook()
            }
        }
        repository.refreshBookmarks()
    }

    /** Loads the highlights of the open book from the highlight repository. */
    private fun loadHighlightState() {
        // Every list from the repository replaces the local highlights and their style groups.
        val repository = Reader.getMediaController()?.highlightRepository ?: return
        viewModelScope.launch { repository.getHighlightsFlow().collect { updateHighlights(it) } }
        refreshUserData()
    }

    /**
     * Asks the highlight repository to reload.
     */
    private fun refreshUserData() {
        Reader.getMediaController()?.highlightRepository?.refreshHighlights()
    }

    /**
     * Asks the bookmark repository to reload.
     */
    private fun refreshReaderData() {
        Reader.getMediaController()?.bookmarkRepository?.refreshBookmarks()
    }

    /** Mirrors the manager's AI-layout progress bar into the state the page observes. */
    private fun observeAiLayout() {
        // Mirrors each manager progress state to the page's LiveData.
        viewModelScope.launch { dialogState.collect { _fluencyLayoutProgressData.value = it } }
    }

    /** The upload progress of the open book drives the upload bar. */
    private fun observeUploadBar() {
        // Only events for the open file count; 100 percent is passed as null, which hides the bar.
        val repository = Reader.getMediaController()?.bookRepository ?: return
        viewModelScope.launch {
            repository.getUploadProgressEventFlow().collect { event ->
                if (event.localFilePath == openConfig?.bookFilePath) updateUploadProgress(event.progress.takeIf { it < 100 })
            }
        }
    }

    /** Once the top menu is set up, the translation button follows it. */
    private fun observeTopMenuState() {
        // The translation button is rebuilt only when the EPUB-or-original choice changes.
        viewModelScope.launch {
            uiState.map { it.convertEbookUiState.isUseEpub }.distinctUntilChanged().collect { refreshTranslationUiState() }
        }
    }

    /** The opened book starts at its initial location (the saved position ReaderRepository.open resolved). */
    private fun restoreReadingPosition() {
        // Only sources with an initial location set the current page; others wait for the first
        // page change.
        val initial = (getRepositoryInfo() as? TtsReadingSource)?.initialLocation ?: return
        hasRestoredProgress = true
        _currentLocatorFlow.value = initial
    }

    /** Every new locator is saved as the reading progress. */
    private fun observeLocator() {
        // Distinct values only, so the same locator reported twice is saved once.
        viewModelScope.launch {
            currentLocatorFlow.filterNotNull().distinctUntilChanged().collect { saveProgression(it) }
        }
    }

    /** Whether a direct TTS start of a PDF is still being prepared. */
    internal fun isPreparingPdfTts(): Boolean = hasPendingPdfDirectTts

    /** Records the latest TTS playback state and refreshes the play/pause control from it. */
    internal fun onTtsPlaybackState(state: PlaybackState) {
        // Records the state and updates the play control from it.
        currentTheme = state
        refreshTtsPlayState()
    }

    /** The play/pause control follows the TTS playback state. */
    private fun observeTtsPlayback() {
        // Without a TTS model the play control keeps its default state.
        val tts = ttsViewModel ?: return
        viewModelScope.launch {
            tts.playbackState.collect { state ->
                currentTheme = state
                refreshTtsPlayState()
            }
        }
    }

    /** Whether the open book was judged a novel (its stored book state says so). */
    private suspend fun isNovelBook(): Boolean =
        getBookStateRepository()?.getBookState(getCurrentBookId())?.isNovel == true

    /** The package path a bookmark's chapter CFI points at. */
    private fun resolveBookmarkTitle(bookmark: ReaderBookmark): String? =
        bookmark.chapterCfiPath?.let(CFIUtil::stripPackagePath)

    /**
     * Follows the system's night mode.
     */
    private fun isNightMode(context: Context): Boolean = isSystemNightMode(context)

    private suspend fun loadHighlights(): List<Highlight> = syncGetLocalHighlightList()

    /**
     * The only path that updates both the full list and the style groups together.
     */
    private fun updateHighlights(highlights: List<Highlight>) {
        _highlightsFlow.value = highlights
        groupHighlightListByStyle(highlights)
    }

    /**
     * Tells the page to redraw highlights.
     */
    private fun notifyHighlightsChanged() {
        _refreshPageEvent.value = Event(Unit)
    }

    /** The catalogue selection follows the page being read. */
    private fun onCurrentPageUpdated() {
        // A page change only asks for a catalogue refresh.
        requestCatalogueSelectionRefresh()
    }

    /** The page locator TTS starts from follows the page being read. */
    private fun notifyPageChanged() {
        // Nothing is written without a current locator.
        _pageLocatorFlow.value = currentLocatorFlow.value ?: return
    }

    /** AI features (ask-AI, AI layout) need the publication's text, i.e. a content service. */
    fun isFeatureEnabled(): Boolean = isContentServiceAvailable()

    /** Asks the screen to open the note list: the event the reader fragments observe (addBookmarkEnabledLive). */
    fun showNoteList() = handleClickTopMenuNoteListBtn()

    /** Back on screen: bookmarks and highlights may have changed elsewhere (note list, sync). */
    fun onReaderResumed() {
        refreshReaderData()
        refreshUserData()
    }

    /**
     * Handles the two shown actions, jump and menu visibility.
     */
    private fun dispatchReaderAction(action: ReaderAction) {
        when (action) {
            is ReaderAction.GoTo -> jumpToLocator(action.locator)
            is ReaderAction.SetMenuExpanded -> setMenuExpand(action.expanded)
        }
    }

    /** The selection's text with its context before and after, as one string. */
    private fun Locator.Text.toContextString(): String =
        listOfNotNull(before, highlight, after).joinToString("")

    /**
     * A PDF bookmark matches when it belongs to the open book and its page equals the index.
     */
    private fun matchesBookmarkPage(
        currentBookId: String,
        currentBookType: ReaderBookmarkType,
        pageIndex: Int,
        bookmark: ReaderBookmark,
    ): Boolean = isBookmarkForCurrentBook(bookmark, currentBookId, currentBookType) && bookmark.page == pageIndex

    /** A TXT bookmark is on the page when it is in the page's chapter between the page's start and end offsets. */
    private fun isBookmarkInRange(
        currentBookId: String,
        currentBookType: ReaderBookmarkType,
        pageEndCharOffsetInChapter: Int?,
        chapterIndex: Int,
        pageStartCharOffsetInChapter: Int,
        bookmark: ReaderBookmark,
    ): Boolean {
        // For example, with a page spanning offsets 500 to 900, a bookmark in the same chapter at
        // 899 matches, one at 900 does not, and with no end offset any offset of 500 or more
        // matches.
        if (!isBookmarkForCurrentBook(bookmark, currentBookId, currentBookType)) return false
        if (bookmark.chapterIndex != chapterIndex) return false
        val offset = bookmark.charOffsetInChapter ?: return false
        return offset >= pageStartCharOffsetInChapter &&
            (pageEndCharOffsetInChapter == null || offset < pageEndCharOffsetInChapter)
    }

    /** Called when the reader closes: the open book's highlights are dropped with the session. */
    fun release() {
        // Clears the session's highlights.
        closeReaderSession()
    }

    /** Keys are not handed to the page while a text selection or the search bar is in use. */
    fun isKeyEventBlocked(): Boolean = issearchingFlow.value || searchSubViewModel.isSearching()

    /** The page's content changed (re-laid out): the footer progress and the catalogue follow it. */
    fun onPageContentChanged() {
        // Updates the TTS page locator and the catalogue.
        notifyPageChanged()
        onCurrentPageUpdated()
    }

    /** After the book was uploaded for sharing: its server id becomes the open book's id and the share goes on. */
    fun loadBookStateAsync(bookId: String) {
        // The new id goes into openConfig before the share starts.
        syncOpenConfigBookId(bookId)
        viewModelScope.launch { createShare(bookId) }
    }

    /** Opens the note editor for a new note on the selection; submitting saves it as a note highlight. */
    private fun showNoteEditDialog(model: ReaderViewModel, text: String, selectionData: EnhancedSelectionData) {
        // Submitting saves a new note over the selection, then shows the saved toast.
        model.dialogStateMutable.value = Event(
            ShowEditNoteDialogUiState(
                true,
                null,
                text,
                selectionData.locator.getChapterTitle(getRepositoryInfo().publication),
                selectionData.locator.locations.position,
                actionAfterClickSubmitBtn = { newNoteText -> onNoteSaved(model, selectionData, newNoteText) }
            )
        )
    }

    /** The title of the chapter a package path (a reading-order item) belongs to. */
    private fun getChapterTitleByPath(path: String): String {
        // Maps the package path to a reading-order index; a path that does not parse, or an index
        // out of range, gives an empty title.
        val publication = getRepositoryInfo().publication
        val spineIndex = CFIUtil.parsePackagePath(CFIUtil.stripPackagePath(path))?.spineRealIndex ?: return ""
        val link = publication.readingOrder.getOrNull(spineIndex) ?: return ""
        return publication.locatorFromLink(link)?.getChapterTitle(publication) ?: link.title.orEmpty()
    }
}

/**
 * Reports that the switch-to-AI-layout dialog was cancelled.
 */
private fun reportLayoutConfirmDenied() {
    Reader.emitAnalytics(
        ResultEvent("Reader_Result_AILayout", mapOf("result" to "confirm_denied"))
    )
}
