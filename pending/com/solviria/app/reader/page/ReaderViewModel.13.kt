package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.utils.extensions.getChapterTitle
import com.solviria.app.resource.R
import app.event.ClickEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.EnhancedSelectionData
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.ShowSensitiveCheckDialogUiState

class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener, TxtNavigatorFragment.Listener,
    SearchContentSubViewModel.SearchContentCallback {

    private var openConfig: OpenConfig? = null
    private val locatorFlow: MutableStateFlow<Locator?> = MutableStateFlow(null)
    val locatorEvents: StateFlow<Locator?> = locatorFlow.asStateFlow()

    val unitEvent: LiveData<Event<Unit>> = MutableLiveData()
    private val locatorHistory = mutableListOf<Locator>()
    private val bookmarksFlow = MutableStateFlow<List<ReaderBookmark>>(emptyList())
    private val uiState = MutableStateFlow(ReaderTopMenuUiState())
    private val contentState = MutableStateFlow(ErrorBarUiState())

    private val dialogStateMutable = MutableLiveData<Event<ShowEditNoteDialogUiState>>()
    val dialogStateLiveData: LiveData<Event<ShowEditNoteDialogUiState>> = dialogStateMutable

    private val aiQaRequest = MutableLiveData<Event<Boolean>>()
    val aiQaRequests: LiveData<Event<Boolean>> = aiQaRequest
    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>> = MutableLiveData()

    val bottomMenuUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()

    private val currentPageInfoState: MutableStateFlow<PageProgressState>
    private val lazyBookmarkHelper = lazy { BookmarkHelper() }

    private val clickActionState = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    private val messageEvent: LiveData<Event<ShowGenerateShareDialogUiState>> = MutableLiveData()

    companion object

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }

    /**
     * Picks the note dialog by precedence: a tapped NOTE highlight, then a tapped UNDERLINE, then
     * a selection exactly equal to one note, then a fresh note when nothing intersects, and
     * finally a merge of every intersecting note and underline. Each branch returns, so only one
     * dialog is posted per call.
     */
    fun handleClickAddOrModifyNoteMenu(data: SelectionOperateData, injector: ReaderInjector) {
        ReaderLogger.debug(tag, "handleClickAddOrModifyNoteMenu")
        val highlight = data.clickedHighlight
        // A tapped highlight whose style is neither NOTE nor UNDERLINE gets no shortcut and falls
        // through to the selection-based rules below.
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
                        highlight.noteText,
                        highlight.originalText,
                        highlight.chapter.ifEmpty { getChapterTitle(highlight.locator, repositoryInfo.publication) },
                        highlight.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> editHighlightNote(this, highlight, newNoteText) }
                    )
                )
                return
            }
            if (style == HighlightStyle.UNDERLINE) {
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: convert clicked underline directly, id=${highlight.id}, completeCfi=${highlight.completeCfi}"
                )
                // The initial note text is null because an underline has no note yet. Submitting
                // goes through editNoteText, not editHighlightNote.
                dialogStateMutable.value = Event(
                    ShowEditNoteDialogUiState(
                        true,
                        null,
                        highlight.originalText,
                        highlight.chapter.ifEmpty { getChapterTitle(highlight.locator, repositoryInfo.publication) },
                        highlight.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> editNoteText(this, highlight, newNoteText) }
                    )
                )
                return
            }
        }
        val relationMap = data.relationMap
        val noteRelations = CfiRelationAnalyzer.filterRelations(
            relationMap, CFIUtil.CfiCompareResult.intersectResults(), HighlightStyle.NOTE
        )
        // An exact match is only taken when a single note intersects. With two or more notes, even
        // if one is EQUAL, the flow falls through to merging.
        if (noteRelations.size == 1) {
            val relation = noteRelations[0]
            if (relation.compareResult == CFIUtil.CfiCompareResult.EQUAL) {
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "handleClickAddOrModifyNoteMenu: selection is equals to a note, editing this note"
                )
                val note = relation.highlight
                dialogStateMutable.value = Event(
                    ShowEditNoteDialogUiState(
                        true,
                        note.noteText,
                        note.originalText,
                        note.chapter.ifEmpty { getChapterTitle(note.locator, repositoryInfo.publication) },
                        note.locator.locations.position,
                        actionAfterClickSubmitBtn = { newNoteText -> saveHighlightNote(this, note, newNoteText) }
                    )
                )
                return
            }
        }
        val selectionData = data.selectionData
        val underlineRelations = CfiRelationAnalyzer.filterRelations(
            relationMap, CFIUtil.CfiCompareResult.intersectResults(), HighlightStyle.UNDERLINE
        )
        // Notes are listed before underlines, so resolveNoteRange receives them in that order.
        val allRelations = noteRelations + underlineRelations
        if (allRelations.isEmpty()) {
            ReaderLogger.debug(
                "ReaderViewModel",
                "handleClickAddOrModifyNoteMenu: not exist any intersecting highlight, direct show edit note dialog"
            )
            val text = HighlightHelper.getSelectedText(selectionData)
            // The dialog opens only through runIfLoggedIn, so the plain new-note path is gated on
            // login. The merge path below is not gated this way.
            runIfLoggedIn(text) { showNoteEditDialog(this, text, selectionData) }
            return
        }
        val parsedCfi = data.selectionData.parsedCfi
        // A selection in a special location only merges with highlights that are in such a location too.
        val onlySpecial = CfiRelationAnalyzer.isSpecialLocator(data.selectionData.locator)
        // With a non-special selection, onlySpecial is false and every intersecting highlight is
        // kept. With a special selection, only special ones are kept. The filter affects only the
        // CFIs passed to the merge, not allRelations.
        val noteCfis = noteRelations
            .filter { !onlySpecial || CfiRelationAnalyzer.isSpecialLocator(it.highlight.locator) }
            .map { it.highlight.parsedCfi }
        val underlineCfis = underlineRelations
            .filter { !onlySpecial || CfiRelationAnalyzer.isSpecialLocator(it.highlight.locator) }
            .map { it.highlight.parsedCfi }
        val mergedParsedCfi = CfiRelationAnalyzer.mergeParsedCfi(parsedCfi, noteCfis, underlineCfis)
        // If the ranges cannot be merged, nothing is shown and the failure is only logged.
        if (mergedParsedCfi == null) {
            ReaderLogger.error("ReaderViewModel", "handleClickAddOrModifyNoteMenu: mergedParsedCfi failed!!")
            return
        }
        ReaderLogger.debug("ReaderViewModel", "handleClickAddOrModifyNoteMenu: resolve note range after submit new note text")
        // The existing note text is carried over only when exactly one note intersects. With
        // several notes there is no single old text, so the new-note dialog path is used.
        val oldNote = if (noteRelations.size == 1) noteRelations[0].highlight.noteText else null
        // resolveNoteRange runs inside this coroutine's scope and passes that scope to
        // NoteRangeResolver.
        viewModelScope.launch {
            resolveNoteRange(allRelations, this, mergedParsedCfi, injector, selectionData, oldNote)
        }
    }

    private fun resolveNoteRange(intersectNoteList: List<CfiRelationAnalyzer.CfiRelationResult>, context: CoroutineScope, mergedParsedCfi: CFIUtil.ParsedCfi, injector: ReaderInjector, event: EnhancedSelectionData, oldNote: String?) {
        // Callers never reach here with an empty list, since the empty case returns earlier. The
        // guard keeps the resolver from running on nothing.
        if (intersectNoteList.isEmpty()) return
        NoteRangeResolver.resolve(intersectNoteList, context) { contentList, finalParsedCfi, lastAutoSelectId ->
            if (contentList.isEmpty()) return@resolve
            // When an old note exists, updateAutoSelectNote takes over with the merged range and
            // the index of the last auto-selected highlight instead of opening a fresh dialog
            // here.
            if (oldNote != null) {
                ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: compute each note end note, old len=${oldNote.length}, i=$lastAutoSelectId")
                this.updateAutoSelectNote(oldNote = oldNote, autoSelectContent = contentList, finalFixedParsedCfi = finalParsedCfi, currentHighlightIndex = lastAutoSelectId)
                return@resolve
            }
            ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: compute each start note, new len=${contentList.length}")
            // The chapter and percent shown in the dialog come from the final merged CFI, adjusted
            // by the injector's offset.
            val location = NoteRangeLocation.fromCfi(finalParsedCfi, event, lastAutoSelectId, contentList, injector.getOffset())
            dialogStateMutable.value = Event(
                ShowEditNoteDialogUiState(
                    originalText = contentList,
                    chapter = location.chapter,
                    percent = location.percent
                ) { newNoteText ->
                    ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: newNoteText len=${newNoteText.length}")
                    // A blank or whitespace-only note closes without saving, so no empty note
                    // highlight is created.
                    if (newNoteText.trim().isEmpty()) {
                        ReaderLogger.debug("ReaderViewModel", "resolveNoteRange: newNoteText is blank!!")
                        return@ShowEditNoteDialogUiState
                    }
                    // The stored range is the merged CFI, not the raw selection. The merged
                    // highlight therefore covers every highlight it absorbed.
                    this.handleAddHighlight(completeCfi = finalParsedCfi.toCfiString(), selectedText = contentList, newNoteText = newNoteText,
                        staticSpannableData = event)
                }
            )
        }
    }

    fun reportCurrentBook() {
        val readerTheme = readerPreference
        if (readerTheme != null) {
            val onApply = Reader.readerDependencies?.colorModeListener
            if (onApply != null) {
                onApply.applyColorMode(readerTheme)
            }
        }
    }

    fun addOnlineBookToShelf(chapterIndex: Int) {
        val currentState = this.uiState.value
        // Ignored unless the add button is both shown and enabled. This stops repeat taps while a
        // request is running.
        if (!currentState.showAddToShelf || !currentState.addToShelfEnabled) return
        val source = Reader.onlineBookSource(openConfig?.onlineBookSessionId) ?: return
        val book = this.openConfig
        if (book != null) {
            val sessionId = book.onlineBookSessionId
            if (sessionId != null) {
                // The button is disabled before the request starts, so a second call returns at
                // the check above.
                this.uiState.value = currentState.copy(
                    addToShelfEnabled = false
                )
                viewModelScope.launch {
                    showLoading()
                    // hideLoading sits in finally and so runs even if the coroutine is cancelled.
                    // runCatching turns a load failure into null.
                    val result = try {
                        runCatching { source.loadChapter(chapterIndex) }.getOrNull()
                    } finally {
                        hideLoading()
                    }
                    val uiState = currentOpenConfig()
                    // The result is only applied if the open book's session still matches. A
                    // result arriving after a different book was opened is dropped, and the button
                    // stays disabled.
                    if (uiState?.onlineBookSessionId == sessionId) {
                        if (result != null) {
                            handleRedirectToBook(result.bookId)
                            val bootstrapInfo = this@ReaderViewModel.uiState.value
                            this@ReaderViewModel.uiState.value = bootstrapInfo.copy(
                                addToShelfEnabled = false, addToShelfTextRes = R.string.str_reader_add_webbook_already
                            )
                            showToastResource(R.string.str_added_to_library)
                        } else {
                            // On failure the button is re-enabled with the original label so the
                            // user can retry.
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
        Reader.post(ClickEvent("Reader_Click_AIQAButton"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_floatActionBar_askAI")
        // Event wraps the value so an observer handles each request once, even after
        // re-subscribing.
        this.aiQaRequest.value = Event(true)
    }
}
