package com.solviria.app.reader.page

import app.event.ClickEvent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderMenuUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.preference.ReaderPreference
import app.reader.service.ReaderBookRepository
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.findPreChapterLink
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import com.solviria.reader.nativ.online.OnlineChapterNavigationState
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.AbsoluteUrl
import org.readium.r2.shared.util.Url
import readerstate.JumpModeData
import sharing.ShareDialogUiState

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2, TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.Callback {

    companion object

    private var bookId: String? = null
    var openConfig: OpenConfig? = null
        private set

    // Location remembered for the current search session
    private var searchLocator: Locator? = null

    private val locatorFlow: MutableStateFlow<Locator>

    /**
     * 当前网络书籍的章节导航状态。
     */
    val chapterNavState: StateFlow<OnlineChapterNavigationState>

    private val expandedFlow: MutableStateFlow<Boolean>

    private val bookRepositoryLazy: Lazy<ReaderBookRepository>

    private val contentState: MutableStateFlow<ErrorBarUiState>

    private val menuUiState: StateFlow<ReaderMenuUiState>

    val isSearching: StateFlow<Boolean>

    private val readingModeUseCase: ReadingModeUseCase

    private val readingModeFlow: StateFlow<ReadingMode>

    private val dialogStateMutable = MutableLiveData<Event<ShowEditNoteDialogUiState?>>()

    private val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>>

    private val addBookmarkEnabled = MutableLiveData<Event<Boolean>>()

    private val remindDialogEvent: MutableLiveData<Event<RemindDialogUiState>>

    private val jumpBackState = MutableLiveData<JumpModeData>()
    private val bottomMenuUiState: LiveData<JumpBackPromptUiState>

    private val currentLocator: StateFlow<Locator>

    private val internalState: MutableStateFlow<InternalState>

    private val _shareDialogState = MutableLiveData<Event<ShareDialogUiState>>()

    private val isPagingFlow: MutableStateFlow<Boolean>

    fun handleClickEditNoteInSingleNoteDialog(modifiedHighlight: Highlight) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "handleClickEditNoteInSingleNoteDialog: id=${modifiedHighlight.id}"
        )
        val chapterTitle = modifiedHighlight.chapterTitle
        dialogStateMutable.value = Event(
            ShowEditNoteDialogUiState(
                true,
                modifiedHighlight.text,
                modifiedHighlight.note,
                if (chapterTitle.isEmpty()) {
                    modifiedHighlight.locator.getChapterTitle(repositoryInfo.publication)
                } else {
                    chapterTitle
                },
                modifiedHighlight.locator.locations.position,
                onSaveNote = { newNoteText -> applyNoteEdit(modifiedHighlight, newNoteText) }
            )
        )
    }

    fun handleClickPlayPdf() {
        // If no play handler is set, nothing plays, but both analytics events are still recorded.
        menuUiState.value.bottomBar.onPlayClick?.invoke(true, true)
        Reader.trackEvent(ClickEvent("Reader_Click_PlayPDF"))
        AnalyticsUtil.logEvent("rdify_ainvest_reader_bottomBar_playPdfBtn")
    }

    fun readyFlow(): StateFlow<Boolean> {
        val sessionId = openConfig?.onlineBookSessionId
        // Online books report readiness from their own source. Local books fall back to
        // isPagingFlow, so callers always get a non-null flow.
        return Reader.getOnlineBookSource(sessionId)?.observeReady()
            ?: isPagingFlow
    }

    fun refreshCatalogueSelection() {
        requestCatalogueSelectionRefresh()
    }

    fun handleClickPlayThis(targetLocator: Locator?) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "handleClickPlayThis: targetLocator=${targetLocator?.toJSON()}"
        )
        Reader.trackEvent(ClickEvent("ReaderBubble_Click_PlayThis"))
        // Only READ is switched to LISTEN. Any other mode is left as is before playback starts.
        if (readingModeFlow.value == ReadingMode.READ) {
            readingModeUseCase.setReadingMode(ReadingMode.LISTEN, true)
        }
        playFromTargetLocator(targetLocator)
        // The menu is expanded even when the mode was already LISTEN.
        setMenuExpand(true)
    }

    val chapterLinks: List<Link>?
        get() {
            val bookSource = Reader.getOnlineBookSource(openConfig?.onlineBookSessionId)
                ?: return null
            // Chapters whose url does not parse are dropped rather than failing the whole list.
            // The result is null, not empty, when no online source is open for this session.
            return bookSource.chapters.mapNotNull { chapter ->
                Url.b(chapter.url)?.let { href ->
                    Link(
                        href = href,
                        title = chapter.title
                    )
                }
            }
        }

    fun stayCurrentSearch() {
        AnalyticsUtil.logEvent("rdify_ainvest_reader_searchBar_stay")
        searchSubViewModel.exitSearch()
        // Progression is saved only when a location was recorded during this search. The search is
        // exited first in either case. The save runs in viewModelScope, so it is cancelled if the
        // view model is cleared.
        searchLocator?.let { location ->
            viewModelScope.launch {
                saveProgression(location)
            }
        }
    }

    fun handleClickTopMenuNoteListBtn() {
        ReaderLogger.debug("ReaderViewModel", "handleClickTopMenuNoteListBtn")
        addBookmarkEnabled.value = Event(true)
    }

    fun persistEntryGuideCompletion() {
        viewModelScope.launch {
            // Runs in viewModelScope, so the write is cancelled if the view model is cleared
            // first.
            markEntryGuideCompleted()
        }
    }

    override fun d(locator: Locator) {
        setJumpLocator(
            JumpLocatorUiState(locator, false),
            true
        )
    }

    fun handleClickTopMenuShareBtn() {
        ReaderLogger.debug("ReaderViewModel", "handleClickTopMenuShareBtn")
        // Sharing does nothing at all unless the host delegate exists and its share config is
        // enabled.
        if (Reader.getHostDelegate()?.shareConfig?.isEnabled == true) {
            viewModelScope.launch {
                val bookId = Reader.getHostDelegate()?.bookProvider?.currentBook?.value?.bookId ?: ""
                val isExampleBook = Reader.getHostDelegate()?.bookProvider?.isExampleBook(bookId) ?: false
                // Sample books stop here with a toast, before any share path runs.
                if (isExampleBook) {
                    showToast(R.string.str_sample_books_cannot_share)
                    return@launch
                }
                // An open online session takes precedence over the sensitive-content check. Online
                // books go straight to shareOnlineBook and skip both share-dialog paths.
                if (hasOpenBookSession()) {
                    shareOnlineBook(bookId)
                    return@launch
                }
                if (ReaderPreference.isSensitiveCheckEnabled()) {
                    shareWithSensitiveCheck()
                } else {
                    showShareDialog()
                }
            }
        }
    }

    fun playFromTargetLocator(targetLocator: Locator?) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "playFromTargetLocator: targetLocator=${targetLocator?.toJSON()}"
        )
        // Without a target locator or a TTS model, nothing is reset or played.
        if (targetLocator == null) return
        val model = ttsViewModel ?: return
        // Sync state is reset before playback starts from the new position.
        listenReadSyncManager.reset()
        model.onAction(TtsViewModel.Action.PlayFromLocator(targetLocator))
    }

    fun stopTtsPlayback(clearSavedTtsProgress: Boolean) {
        ttsViewModel?.stop(clearSavedTtsProgress)
    }

    // External links are not opened from the reader
    override fun e(url: AbsoluteUrl) {
    }

    suspend fun getPreChapter(
        visualNavigator: VisualNavigator,
    ): Locator? {
        val pub: Publication = repositoryInfo.publication
        // Only navigators that are also NavigatorFragment can resolve a previous chapter. Others
        // yield null.
        if (visualNavigator !is NavigatorFragment) return null

        val link = pub.findPreChapterLink(currentLocator.value, visualNavigator)
            ?: return null
        return pub.locatorFromLink(link)
    }

    fun prepareJumpBackMode(source: JumpTriggerSource) {
        ReaderLogger.debug("ReaderViewModel", "prepareJumpBackMode: source=$source")
        // bookId is kept only for catalog-triggered jumps. Every other source clears it before the
        // jump state is built.
        if (source != JumpTriggerSource.CATALOG) {
            bookId = null
        }
        val currentPageLocator = currentPageLocator()
        // Without a current page there is no origin to return to, so jump mode is left untouched
        // rather than activated with a null origin.
        if (currentPageLocator == null) {
            ReaderLogger.warn("ReaderViewModel", "prepareJumpBackMode: currentPageLocator is null")
            return
        }
        // Reuse the existing jump state so a second jump keeps the first origin. originLocator is
        // only filled when empty, so "jump back" returns to where the first jump started.
        // targetLocator is cleared so a target from an earlier jump is not reused.
        val value = jumpBackState.value ?: JumpModeData()
        jumpBackState.postOrSetValue(
            value.copy(
                isActive = true,
                originLocator = value.originLocator ?: currentPageLocator,
                targetLocator = null,
                triggerSource = source
            )
        )
    }

}
