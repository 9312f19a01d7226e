package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.usecase.FontSelectionUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import app.event.ResultEvent
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import app.playback.state.PlaybackState
import app.share.ui.ShowSensitiveCheckDialogUiState
import source.OnlineReadingSource

class ReaderViewModel :
    BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    /**
     * Replaces the book id only while the online session is still active for the given id;
     * otherwise the config and the store are left as they are.
     */
    private fun syncOpenConfigBookId(bookId: String?) {
        val config = openConfig ?: return
        val sessionId = config.onlineBookSessionId ?: return
        val currentBookId = openConfig?.bookId.orEmpty()

        val isSessionStillActive = Reader.analytics.readerHost?.bookRepository?.isSessionActive(
            sessionId = sessionId,
            authoritativeBookId = bookId
        ) == true
        if (!isSessionStillActive) {
            return
        }

        // The store is updated with the old id before openConfig is changed, because the old id is
        // read from openConfig.
        Reader.analytics.bookIdStore.replaceBookId(currentBookId, bookId)
        openConfig = openConfig?.copy(bookId = bookId)
    }

    // Flattens a link tree (each link followed by its children) into a single list.
    private fun flattenLinks(links: List<Link>?): List<Link> {
        if (links.isNullOrEmpty()) {
            return emptyList()
        }
        return links.flatMap { link -> listOf(link) + flattenLinks(link.children) }
    }

    private var openConfig: OpenConfig? = null
    private var topMenuStateManager: ReaderTopMenuStateManager? = null
    private var currentLocator2: Locator? = null
    private val locatorFlow = MutableStateFlow<Locator?>(null)
    private val linkState2 = MutableStateFlow<Link?>(null)
    private val fontSelectionUseCase by lazy {
        val publication = getRepositoryInfo().publication
        FontSelectionUseCase(viewModelScope, publication)
    }

    private val contentState = MutableStateFlow(ErrorBarUiState())
    private val dialogState = MutableStateFlow(AiLayoutProcessBarUiState())
    private var currentTheme: PlaybackState? = null
    private var isTtsActive = false

    private var hasPendingPdfDirectTts: Boolean = false
    private val readingModeUseCase = ReadingModeUseCase()
    private val readingModeFlow = readingModeUseCase.state

    private val dialogStateLiveData: LiveData<Event<ShowEditNoteDialogUiState>> = MutableLiveData()
    private val mutableBottomBarLiveData = MutableLiveData<Event<ShowSingleNoteDialogUiState>>()
    val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>> = mutableBottomBarLiveData
    private val addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    val addBookmarkEnabledLive: LiveData<Event<Boolean>> = addBookmarkEnabled
    private val aiQaRequest = MutableLiveData<Event<Boolean>>()
    private val confirmDialogState = MutableLiveData<Event<RemindDialogUiState>>()
    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()
    private val bottomMenuUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()
    private val currentLocatorFlow: MutableStateFlow<Locator>
    private val sensitiveCheckDialogState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()

    /**
     * Ignored until an open config is set.
     */
    private fun applyTopMenuVisibility(show: Boolean) {
        val config = openConfig ?: return
        topMenuStateManager?.onSwitch2AiLayoutConfirm(show, config)
    }

    private fun showSwitchOrigLayoutConfirm() {
        confirmDialogState.value = Event(
            RemindDialogUiState(
                tag = "switch_orig_layout_confirm",
                title = R.string.str_switch_to_origin_layout,
                tip = R.string.str_switch_to_origin_layout_tip,
                okRes = R.string.str_switch_anyway,
                onConfirm = { showMediaHint ->
                    applyOrigLayoutSetting(doSetting = showMediaHint)
                }
            )
        )
    }

    /**
     * Ignored until an open config is set.
     */
    private fun applyOrigLayoutSetting(doSetting: Boolean) {
        val config = openConfig ?: return
        topMenuStateManager?.onSwitch2OrigLayoutConfirm(doSetting, config)
    }

    private fun applyNoteEdit(modifiedHighlight: Highlight, newNoteText: String) {
        saveEditedNote(newNoteText, modifiedHighlight)
    }

    /**
     * Returns null when there is no book id, the bookmark type is unknown, or the format-specific
     * location cannot be resolved.
     */
    private suspend fun buildCurrentBookmarkDraft(
        epubReaderInjector: ReaderInjector?
    ): ReaderBookmarkDraft? {
        val bookId = Reader.analytics.readerHost?.bookRepository?.bookId.orEmpty()
        if (bookId.isBlank()) return null

        val locator = currentLocatorFlow.value
        val readerType = getBookmarkType() ?: return null
        // Falls back to the current link's title when no chapter title is found for the locator.
        val chapterTitle = getChapterTitle(
            currentLocator = locator,
            publication = getRepositoryInfo().publication
        ).ifBlank { linkState2.value?.title.orEmpty() }

        return when (readerType) {
            // EPUB bookmarks need a complete CFI; without one no draft is made.
            ReaderBookmarkType.EPUB -> {
                val completeCfi = org.readium.r2.shared.publication.html.b(locator.locations) ?: return null
                val textContext = buildEpubBookmarkTextContext(
                    locator = locator,
                    completeCfi = completeCfi,
                    epubReaderInjector = epubReaderInjector
                )
                ReaderBookmarkDraft(
                    bookId = bookId,
                    readerType = readerType,
                    chapterTitle = chapterTitle,
                    cfi = completeCfi,
                    chapterCfiPath = org.readium.r2.shared.publication.html.c(locator.locations),
                    content = textContext.content,
                    contentBefore = textContext.contentBefore,
                    contentAfter = textContext.contentAfter
                )
            }

            // The locator position is 1-based and the stored page index is 0-based, e.g. position
            // 5 is saved as pageIndex 4; a position of 0 or below gives no bookmark.
            ReaderBookmarkType.PDF -> {
                val pageNumber = locator.locations.position ?: return null
                val pageIndex = pageNumber - 1
                if (pageIndex < 0) return null
                ReaderBookmarkDraft(
                    bookId = bookId,
                    readerType = readerType,
                    chapterTitle = chapterTitle,
                    pageIndex = pageIndex,
                    content = "page:$pageIndex"
                )
            }

            // TXT bookmarks need a chapter locator; offline sources also need an absolute char
            // index and an end offset, while online sources fall back to partial data.
            ReaderBookmarkType.TXT -> {
                val documentLocator = org.readium.r2.shared.publication.txt.b(
                    locator,
                    getRepositoryInfo().publication
                ) ?: return null
                val isOnlineSource = getRepositoryInfo() is OnlineReadingSource
                val startCharIndex = BookmarkLocationResolver.charIndexFromLocator(
                    publication = getRepositoryInfo().publication,
                    locator = documentLocator
                )
                // A missing absolute char index is tolerated only for online sources, so the
                // draft's charIndex may be null there.
                if (startCharIndex == null && !isOnlineSource) {
                    return null
                }
                // When the locator carries no end offset, online sources reuse the start offset
                // from the chapter locator, giving an empty range; offline sources give up.
                val endCharOffset = org.readium.r2.shared.publication.txt.b(locator.locations)
                    ?: if (isOnlineSource) {
                        documentLocator.b()
                    } else {
                        return null
                    }
                // If context cannot be built from the text, online sources fall back to the
                // locator's own text with unknown length; offline sources return null.
                val textFragment = BookmarkLocationResolver.buildTxtTextContext(
                    publication = getRepositoryInfo().publication,
                    chapterIndex = documentLocator.a(),
                    startCharOffset = documentLocator.b(),
                    endCharOffset = endCharOffset
                ) ?: BookmarkLocationResolver.TextContext(
                    content = locator.text.highlight,
                    contentBefore = locator.text.before,
                    contentAfter = locator.text.after,
                    length = null
                ).takeIf { isOnlineSource }
                ?: return null
                ReaderBookmarkDraft(
                    bookId = bookId,
                    readerType = readerType,
                    chapterTitle = chapterTitle,
                    charIndex = startCharIndex,
                    chapterIndex = documentLocator.a(),
                    chapterCharOffset = documentLocator.b(),
                    chapterCharCount = textFragment.length,
                    content = textFragment.content,
                    contentBefore = textFragment.contentBefore,
                    contentAfter = textFragment.contentAfter
                )
            }
        }
    }

    private suspend fun buildEpubBookmarkTextContext(
        locator: Locator,
        completeCfi: String,
        epubReaderInjector: ReaderInjector?
    ): BookmarkTextContext {
        // Text from the injector is used only when it carries any non-blank part.
        val injectedText = epubReaderInjector?.findTextByCfi(completeCfi)?.takeIf { text ->
            !text.highlight.isNullOrBlank() || !text.before.isNullOrBlank() || !text.after.isNullOrBlank()
        }
        // Falls back to the locator's own text when the injector gives nothing usable or there is
        // no injector.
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
        // Blank parts become null so that whitespace-only context is not stored.
        val content = if (highlight.isBlank()) null else highlight
        // Keeps only the text nearest the bookmark: the tail of the text before and the head of
        // the text after, each at most sideContextLimit chars, e.g. with 24 a 100-char before
        // keeps its last 24.
        val trimmedBefore = before.takeLast(sideContextLimit)
        val contentBefore = if (trimmedBefore.isBlank()) null else trimmedBefore
        val trimmedAfter = after.take(sideContextLimit)
        val contentAfter = if (!trimmedAfter.isBlank()) trimmedAfter else null
        return BookmarkTextContext(content, contentBefore, contentAfter)
    }

    /**
     * Builds a log description of the bookmark showing both the normalized and the raw CFI.
     */
    private fun describeBookmark(bookmark: ReaderBookmark): String {
        val normalizedCfi = normalizeBookmarkCfi(bookmark)
        return "id=${bookmark.id},chapter=${bookmark.chapter},startCfi=$normalizedCfi," +
            "rawCfi=${bookmark.cfi},packagePath=${bookmark.chapterCfiPath}"
    }

    /**
     * Does nothing unless a PDF direct TTS request is pending; otherwise stops TTS, resets the
     * play state to stopped, returns to READ mode and tells the user to convert first.
     */
    private fun stopPendingPdfDirectTts() {
        if (!hasPendingPdfDirectTts) {
            ReaderLogger.debug(
                TAG,
                "stopPendingPdfDirectTtsIfNeeded: no pending request"
            )
            return
        }
        // The flag is cleared first so a repeated call finds nothing pending.
        hasPendingPdfDirectTts = false
        isTtsActive = false
        getTtsViewModel()?.stop()
        currentTheme = PlaybackState.StoppedState
        refreshTtsPlayState()
        // The mode is switched only when it is not READ already, to avoid a redundant switch.
        if (readingModeFlow.value != ReadingMode.READ) {
            readingModeUseCase.switchReadingMode(ReadingMode.READ, manual = false)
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

    companion object {
        private const val TAG = "ReaderViewModel"
        /**
         * Maximum chars of context kept on each side of a bookmark's text.
         */
        private const val BOOKMARK_TEXT_CONTEXT_LIMIT = 24

        /**
         * Emits false when no share repository is available.
         */
        private fun observeTtsReady(): LiveData<Boolean> =
            Reader.analytics.readerHost?.shareRepository?.observeShareState()?.asLiveData()
                ?: MutableLiveData(false)

        private fun formatCfiRelation(result: CfiRelationAnalyzer.CfiRelationResult): CharSequence =
            "${result.matchType}:${result.target.cfi}"

    }
}

private fun reportLayoutConfirmDenied() {
    Reader.analytics.trackEvent(
        ResultEvent("Reader_Result_AILayout", mapOf("result" to "confirm_denied"))
    )
}
