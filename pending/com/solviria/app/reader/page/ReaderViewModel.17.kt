package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.TranslationButtonUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.ReaderTextUtils
import app.livedata.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import nightmode.NightMode
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.l_2
import app.playback.state.PlaybackState
import readerstate.JumpModeData
import readerstate.OnlineReadingSource
import readerstate.ReadingSourceResolver
import app.model.ReaderTheme
import titles.TitleSpec
import uievents.UiEvent
import com.solviria.app.reader.page.Text

/**
 * 阅读器页面级 ViewModel
 */
class ReaderViewModel() : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    /** 书签操作结果 */
    enum class BookmarkActionResult {
        ADDED,              // 本次触发后当前位置已有书签
        DELETED,            // 本次触发后当前位置已无书签
        ADD_UNAVAILABLE,    // add 失败
        NONE                // delete 失败
    }

    /** 书签添加失败的原因，用于日志。 */
    private enum class BookmarkAddFailureReason {
        BOOKMARK_COMMUNICATOR_UNAVAILABLE,
        BOOK_ID_EMPTY,
        BOOK_TYPE_UNAVAILABLE,
        EPUB_CFI_UNAVAILABLE,
        PDF_PAGE_UNAVAILABLE,
        TXT_LOCATOR_UNAVAILABLE,
        TXT_CHAR_END_UNAVAILABLE,
        BOOKMARK_DRAFT_UNAVAILABLE,
    }

    companion object

    sealed class UiMessage {
        class TextMessage(val text: CharSequence) : UiMessage()
    }

    private var keepMenuExpanded = false

    private var menuJob: Job? = null

    private var pendingRequest = false

    private var currentLocator2:Locator ?=null

    private var openConfig: OpenConfig? = null

    private val locatorState: MutableStateFlow<Locator>

    private val menuExpanded: MutableStateFlow<Boolean>

    private val lazyDependency: Lazy<*>

    private val scrollModeState: MutableStateFlow<Boolean>

    private val messageState: StateFlow<ReloadReaderEvent>

    private var currentTheme: PlaybackState

    private val fontsLazy: Lazy<List<ReaderFont>>

    private val readingModeUseCase: ReadingModeUseCase

    private val readingModeState: StateFlow<ReadingMode>

    private val readingModeBtnUiState: StateFlow<ReadingModeBtnUiState>

    private val lazyBook = lazy { SearchContentSubViewModel(callback = this@ReaderViewModel) }

    private val highlights: MutableStateFlow<List<Highlight>>

    private val otherHighlights: MutableStateFlow<List<Highlight>>

    private val triggerEvent: LiveData<Event<Unit>>

    private val showSingleNoteDialogEvent: MutableLiveData<Event<ShowSingleNoteDialogUiState>>

    private val noteListVisibleEvent: MutableLiveData<Event<Boolean>>

    private val jumpBackState: MutableLiveData<JumpModeData>

    private val bottomMenuUiState: LiveData<JumpBackPromptUiState>

    private val currentLocatorFlow: MutableStateFlow<Locator>

    private val currentPageInfoState: MutableStateFlow<PageProgressState>

    private val uiEvent: LiveData<Event<UiEvent>>

    private var linksCache: List<Link>

    /**
     * 当前位置已有书签时删除，否则添加书签。
     */
    suspend fun toggleCurrentBookmark(epubReaderInjector: HighlightInjector?): BookmarkActionResult {
        // Toggling decides by existing bookmarks at the current position: any match means delete
        // all of them, otherwise add one.
        val currentBookmarks = findBookmarks()
        if (currentBookmarks.isNotEmpty()) {
            val bookmarkCommunicator = Reader.getCommunicators()?.getBookmarkCommunicator()
            if (bookmarkCommunicator != null) {
                // Every bookmark found at the position is removed in one call, so duplicates at
                // the same spot go together.
                bookmarkCommunicator.deleteBookmarks(currentBookmarks)
                return BookmarkActionResult.DELETED
            }
            // Bookmarks exist but no communicator can delete them; nothing changes and NONE is
            // returned rather than ADD_UNAVAILABLE.
            return BookmarkActionResult.NONE
        }
        // Preconditions are checked before any draft is built, so the logged reason names the
        // first missing input.
        val reason = getBookmarkAddFailureReason()
        if (reason != null) {
            ReaderLogger.warn("ReaderViewModel", "toggleCurrentBookmark[add]: unavailable, reason=$reason")
            return BookmarkActionResult.ADD_UNAVAILABLE
        }
        // Communicators are fetched again here; a null at this point also yields ADD_UNAVAILABLE,
        // without a log line.
        val communicators = Reader.getCommunicators() ?: return BookmarkActionResult.ADD_UNAVAILABLE
        val bookmarkCommunicator = communicators.getBookmarkCommunicator() ?: return BookmarkActionResult.ADD_UNAVAILABLE
        // The injector may be null; a null draft is logged with BOOKMARK_DRAFT_UNAVAILABLE instead
        // of a reason from the check above.
        val draft = buildBookmarkDraft(epubReaderInjector)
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

    fun buildTitleSpec(): TitleSpec {
        val title = ReaderRepository.getReadingBookInfoFlow()?.value?.getTitle() ?: ""
        val subtitle = ReaderRepository.getReadingBookInfoFlow()?.value?.getSubtitle() ?: ""
        val textId = ReaderTextUtils.resolveTextId(subtitle)
        return TitleSpec(Text.Literal(title), Text.Reference(textId), Text.Reference(textId))
    }

    fun handleNoteListJumpLocator(locator: Locator) {
        ReaderLogger.debug("ReaderViewModel", "handleNoteListJumpLocator: locator=${locator.toJSON()}")
        getListenReadSyncManager().interrupt("Note list jump")
        getListenReadSyncManager().notifyIntervention(InterventionSource.NAVIGATING, true)
        jumpToLocator(JumpLocatorUiState(locator, false), true)
        noteListVisibleEvent.value = Event(false)
    }

    fun toggleMenu() {
        // Any pending menu job is cancelled first so it cannot change the expanded state after
        // this toggle.
        menuJob?.cancel()
        // While the menu is held open, a toggle forces it expanded instead of collapsing it.
        if (keepMenuExpanded) {
            menuExpanded.value = true
            return
        }
        setMenuExpanded(!menuExpanded.value)
    }

    fun checkInitStartTts(firstVisibleElementLocator: Locator?) {
        // Only runs when the open config asks for auto-start; a null config counts as false.
        if (openConfig?.autoStartTts == true) {
            val currentReadingMode = readingModeState.value
            ReaderLogger.debug("ReaderViewModel", "checkInitStartTts: currentReadingMode=$currentReadingMode")
            // Reading mode is switched to LISTEN before playback starts; a book already in another
            // mode is left as is.
            if (currentReadingMode == ReadingMode.READ) {
                readingModeUseCase.switchReadingMode(ReadingMode.LISTEN, true)
            }
            // Without a first visible locator the mode may still switch, but playback is not
            // started.
            if (firstVisibleElementLocator != null) {
                getTtsViewModel()?.startFrom(TtsViewModel.StartPoint.FromLocator(firstVisibleElementLocator))
            }
        }
    }

    fun getLinks(): List<Link> = linksCache

    fun getBookId(): String {
        // The reading book info takes priority; the book communicator is the fallback, and an
        // empty string is returned when neither has an id.
        ReaderRepository.getReadingBookInfoFlow()?.value?.getBookId()?.let { return it }
        return Reader.getCommunicators()?.getBookCommunicator()?.getBookId() ?: ""
    }

    fun handlePdfDirectTtsLocatorUnavailable() {
        val supportTts = isTtsSupported()
        ReaderLogger.warn(
            "ReaderViewModel",
            "handlePdfDirectTtsLocatorUnavailable: supportTts=$supportTts, pendingRequest=$pendingRequest"
        )
        // Only an unsupported TTS triggers the unsupported path; otherwise the call only logs.
        if (!supportTts) {
            onTtsUnsupported()
        }
    }

    fun getHighlight(id: String): Highlight? {
        return highlights.value.firstOrNull { it.id == id }
    }

    fun getBookSubtitle(): String {
        return ReaderRepository.getReadingBookInfoFlow()?.value?.getSubtitle() ?: ""
    }

    fun refreshTranslationUiState() {
        viewModelScope.launch {
            val translationConfig = getTranslationConfig()
            // The translation button is enabled only for an online source that has translation
            // allowed and a supported config.
            val isOnlineSource = getReadingSource() is OnlineReadingSource
            // The top menu state is replaced by a copy so that only the translation button part
            // changes.
            topMenuUiState.value = topMenuUiState.value.copy(
                translationButtonUiState = TranslationButtonUiState(
                    isOnlineSource && !isTranslationDisabled() && !translationConfig.isUnsupported(),
                    translationConfig.getStatus()
                )
            )
        }
    }

    fun clickNoteTextInSelectionMenuPopup(highlight: Highlight) {
        ReaderLogger.debug("ReaderViewModel", "clickNoteTextInSelectionMenuPopup: id=${highlight.id}")
        showSingleNoteDialogEvent.value = Event(ShowSingleNoteDialogUiState(true, highlight))
    }

    fun getTriggerEvent(): LiveData<Event<Unit>> = triggerEvent

    fun getReadingModeBtnUiState(): StateFlow<ReadingModeBtnUiState> = readingModeBtnUiState

    fun setScrollMode(isScrollMode: Boolean) {
        scrollModeState.value = isScrollMode
    }

    override fun onCleared() {
        ReaderRepository.backgroundMusicController.release()
        val group = Reader.openSession(openConfig?.onlineBookSessionId)
        // A session without bookId2 has its TTS playback stopped here.
        if (group != null && group.bookId2 == null) {
            getTtsViewModel()?.stopPlayback()
        }
        // A session with bookId2 whose playback is neither stopped nor completed is only released,
        // keeping playback alive; every other case closes all sessions.
        if (group?.bookId2 != null && this.currentTheme != PlaybackState.StoppedState &&
            this.currentTheme != PlaybackState.CompletedState
        ) {
            Reader.releaseSession(openConfig?.onlineBookSessionId)
        } else {
            Reader.closeAllSessions(openConfig?.onlineBookSessionId)
        }
        // TTS resources are released after super.onCleared(), once the session has been released
        // or closed.
        super.onCleared()
        getTtsViewModel()?.release2()

    }

    fun collapseMenu() {
        setMenuExpanded(false)
    }

    suspend fun getCurrentColorMode(): ReaderTheme {
        return getColorMode(NightMode.isNight(BaseApp.getInstance()))
    }

    fun getStateFlow(): StateFlow<ReloadReaderEvent>{
        return messageState
    }

    /**
     * 同步当前阅读位置与页码信息（写入 [currentLocatorFlow] 与 [currentPageInfoState]）。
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
        // The locator flow is written before the page info, so collectors of either see the same
        // locator.
        currentLocatorFlow.value = locator
        currentPageInfoState.value = PageProgressState(
            currentPage = currentPage.toIntOrNull(),
            totalPages = totalPages,
            currentLocator = locator,
            chapterCurrentPage = chapterCurrentPage,
            chapterTotalPages = chapterTotalPages,
            usesProvidedPageMetrics = useProvidedPageMetrics,
        )
    }

    suspend fun getColorMode(isNight: Boolean): ReaderTheme {
        ReaderLogger.debug("ReaderViewModel", "getColorMode:targetNightInApp=$isNight")
        // Day and night color modes are stored separately; the flag picks which preference is
        // read.
        if (isNight) {
            return ReaderPreference.getNightColorMode()
        }
        return ReaderPreference.getDayColorMode()
    }

    fun getSearchSubViewModel(): SearchContentSubViewModel = lazyBook.value

    suspend fun initNote() {
        ReaderLogger.debug("ReaderViewModel", "initNote")
        // Highlights are loaded and stored before observers are notified, so listeners read the
        // new list.
        val highlightList = loadHighlights()
        updateHighlights(highlightList)
        notifyHighlightsChanged()
    }

    fun peekCurrentColorMode(): ReaderTheme {
        // Synchronous counterpart of getCurrentColorMode, for callers that cannot suspend.
        return ReaderPreference.getColorModeSync(NightMode.isNight(BaseApp.getInstance()))
    }

    fun getSelectionCfiRelations(
        selectionParsedCfi: CFIUtil.b_2,
        selectionLocator: Locator?
    ): Map<CFIUtil.CfiCompareResult, List<CfiRelationAnalyzer.Relation>> {
        // Snapshots of both highlight lists are taken once so the analysis sees one consistent
        // state.
        val highlightList = highlights.value
        val otherHighlightList = otherHighlights.value
        return CfiRelationAnalyzer.analyze(selectionParsedCfi, highlightList, otherHighlightList, selectionLocator)
    }

    fun consumeJumpBackLocator(): Locator? {
        // The jump-back locator is read before it is cleared; a second call returns null.
        val locator = jumpBackState.value?.getJumpBack()?.getLocator()
        ReaderLogger.debug("ReaderViewModel", "consumeJumpBackLocator: locator=${locator?.toJSON()}")
        clearJumpBack()
        return locator
    }

    fun resolveReadingSource(): l_2 {
        return ReadingSourceResolver.resolve(getReadingSource())
    }

}
