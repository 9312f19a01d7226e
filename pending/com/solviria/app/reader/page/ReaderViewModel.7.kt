package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.bookstate.repository.ReaderBookStateRepository
import com.solviria.app.reader.manager.rag.RagUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.resource.R
import app.event.ResultEvent
import app.reader.highlight.Highlight
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import app.livedata.Event
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.util.cfi.CFIUtil
import state.JumpModeData

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    companion object {
        private const val TAG = "ReaderViewModel"

    }

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()

    }

    private var hasInitialized: Boolean = false
    private var isTtsActive: Boolean = false
    private var lastLocator: Locator? = null
    private val _currentLocator = MutableStateFlow<Locator?>(null)

    // The RAG communicator is required once the use case asks for it
    private val ragUseCase by lazy {
        // The communicator is fetched each time the use case calls this lambda. It throws if the
        // dependencies or the communicator are missing at that moment, not when the use case is
        // created.
        RagUseCase { Reader.provideDependencies()?.getRagCommunicator()!! }
    }

    private val lazyBookmarkHelper: Lazy<ReaderBookNovelJudgeUseCase> = lazy {
        // The repository is looked up through the provider on each call, so it may be null
        // whenever the provider or its result is absent.
        ReaderBookNovelJudgeUseCase { getBookStateRepository() }
    }

    private val highlightCandidatesState = MutableStateFlow<List<Highlight>>(emptyList())
    private var noteTextFlow = MutableStateFlow("")

    val underlineDecorations: Flow<List<Highlight>> by lazy {
        // The note text flow is combined only so that a change to it emits again. Its value is
        // ignored, and only underline highlights pass the filter.
        combine(highlightCandidatesState, noteTextFlow) { highlights, _ ->
            highlights.filter { it.style == HighlightStyle.UNDERLINE }
        }
    }

    private val _addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    val addBookmarkEnabled: LiveData<Event<Boolean>> = _addBookmarkEnabled

    private val _confirmDialogState = MutableLiveData<Event<RemindDialogUiState>>()
    val confirmDialogState: LiveData<Event<RemindDialogUiState>> = _confirmDialogState

    private val _jumpLocatorEvent = MutableLiveData<Event<JumpLocatorUiState>>()
    val jumpLocatorEvent: LiveData<Event<JumpLocatorUiState>> = _jumpLocatorEvent

    private val jumpBackState = MutableLiveData<JumpModeData>()

    private val _jumpBackPromptUiState = MutableLiveData<JumpBackPromptUiState>()
    val jumpBackPromptUiState: LiveData<JumpBackPromptUiState> = _jumpBackPromptUiState

    private val _jumpLocatorLocator = MutableStateFlow<Locator?>(null)
    val jumpLocatorLocator: StateFlow<Locator?> = _jumpLocatorLocator

    private val onHighlightDeleted: (Highlight) -> Unit = { handleDeleteHighlight(it) }
    private val onHighlightUpdated: (Highlight) -> Unit = {
        Reader.provideDependencies()?.getHighlightCommunicator()?.updateHighlight(it)
    }

    private fun getNovelJudgeUseCase(): ReaderBookNovelJudgeUseCase {
        return lazyBookmarkHelper.value
    }

    private fun getBookStateRepository(): ReaderBookStateRepository? {
        return Reader.getBookStateRepositoryProvider()?.invoke()
    }

    private fun checkAndFillJumpToPageLocator(pageIndex: Int, totalPages: Int, currentLocator: Locator) {
        // With no stored state, a default JumpModeData is used, so the first call still stores a
        // back position.
        val jumpData = jumpBackState.value ?: JumpModeData()
        var jumpToLocator = jumpData.jumpToPosition
        // The first page reported after an active jump fills in the jump target once. Later pages
        // keep that target and only move the back position, so the target stays where the jump
        // landed.
        if (jumpData.isActive && jumpToLocator == null) {
            ReaderLogger.debug(
                TAG,
                "checkAndFillJumpToPageLocator: fill jumpToLocator=$currentLocator"
            )
            jumpToLocator = JumpModeData.JumpPosition(pageIndex, totalPages, currentLocator)
        }

        // The back position is always overwritten with the page just reported, whether or not jump
        // mode is active.
        val backLocator = JumpModeData.JumpPosition(pageIndex, totalPages, currentLocator)
        jumpBackState.value = jumpData.copy(jumpToPosition = jumpToLocator, backPosition = backLocator)
    }

    private fun checkAndUpdateBackLocatorByJumpMode(jumpData: JumpModeData) {
        ReaderLogger.debug(TAG, "checkAndUpdateBackLocatorByJumpMode: jumpModeData=$jumpData")

        // While TTS playback is paused, jump state is left as it is and neither the hint nor
        // leaving jump mode is checked.
        if (getTtsViewModel()?.isPlaybackPaused() == true) {
            ReaderLogger.warn(TAG, "checkAndUpdateBackLocatorByJumpMode: isPlaying, no need to update")
            return
        }

        val isActiveJumpMode = jumpData.isActive
        val isSourceNotJumpToLocator = (jumpData.triggerSource == JumpTriggerSource.CATALOG ||
                jumpData.triggerSource == JumpTriggerSource.BOOKMARK ||
                jumpData.triggerSource == JumpTriggerSource.NOTE)
        val currentWithBackDiff = jumpData.currentWithBackPositionDiff
        val backWithJumpToDiff = jumpData.backWithJumpToPositionDiff
        val currentWithJumpToDiff = jumpData.currentWithJumpToPositionDiff
        // The back hint shows only for jumps started from the catalog, a bookmark or a note. The
        // reader must have moved off the back position, and the jump must have spanned more than 3
        // pages, so short hops never prompt a return.
        val shouldShowBackHint = isActiveJumpMode &&
                isSourceNotJumpToLocator &&
                jumpData.backPosition != null &&
                jumpData.jumpToPosition != null &&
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
                JumpBackPromptUiState(visible = true)
            )
        }

        // Leaving the current position more than 3 pages away from the jump target ends jump mode.
        // This check runs even when no back hint was shown.
        if (abs(currentWithJumpToDiff) > 3) {
            leaveJumpLocatorMode()
        }
    }

    private fun checkAndToastTextValidity(text: String?): Boolean {
        // Null text counts as length 0. Valid text is 1 to 3000 characters, and each failure shows
        // its own toast before returning false.
        val textLength = text?.length ?: 0
        if (textLength == 0) {
            ReaderLogger.warn(TAG, "checkAndToastOriginalTextValidate: text length is 0")
            ToastUtils.x(R.string.str_please_select_valid_text)
            return false
        } else if (textLength > 3000) { // 超过最大长度
            ReaderLogger.warn(TAG, "checkAndToastOriginalTextValidate: text length=$textLength")
            ToastUtils.x(R.string.str_exceeded_character_limit)
            return false
        }
        return true
    }

    private suspend fun buildProgressInfoText(
        progressState: PageProgressState, chapterLink: Link?, displayRange: Int, infoFormat: Int, isScrollMode: Boolean
    ): String {
        // Format 2 shows no progress text, so neither scope is resolved.
        if (infoFormat == 2) {
            return ""
        }

        // A display range of 1 uses chapter progress. Any other value falls back to whole-book
        // progress.
        val progressScope = when (displayRange) {
            1 -> resolveChapterProgressScope(progressState, chapterLink, isScrollMode)
            else -> resolveFullBookProgressScope(progressState, isScrollMode)
        }

        // Format 1 shows "current/total" pages. Any other format other than 2 shows a percent.
        return when (infoFormat) {
            1 -> formatPageText(progressScope)
            else -> formatPercentText(progressScope)
        }
    }

    private fun formatPageText(progressScope: PageProgress): String {
        // A missing current index, or a total of zero or less, gives empty text instead of a
        // partial "n/0".
        val currentPage = progressScope.currentIndex ?: return ""
        val totalPages = progressScope.totalPages
        if (totalPages <= 0) {
            return ""
        }
        return "$currentPage/$totalPages"
    }

    private fun formatPercentText(progressScope: PageProgress): String {
        val progressPercent = progressScope.progression ?: return ""
        val percent = (progressPercent * 100.0)
        // The percent is clamped after rounding, so a progression slightly past 1.0 still shows
        // 100%. For example, 0.456 shows as 46%.
        val roundedPercent = percent.roundToInt().coerceIn(0, 100)
        return "$roundedPercent%"
    }

    /**
     * A total of zero or less returns null rather than dividing by zero.
     */
    private fun computeProgressFraction(currentIndex: Int, totalPages: Int): Double? {
        if (totalPages <= 0) {
            return null
        }
        // A page index above the total, or a negative one, is clamped into 0.0..1.0. For example,
        // index 3 of 12 gives 0.25.
        return (currentIndex.toDouble() / totalPages.toDouble()).coerceIn(0.0, 1.0)
    }

    private fun progressionToPageNumber(progression: Double, totalIndex: Int): Int? {
        if (totalIndex <= 0) {
            return null
        }
        // Rounding up maps any progress inside a page to that page's number. For example, 0.21 of
        // 10 pages gives 3, and 0.0 gives 0 before the lower clamp raises it to page 1.
        val raw = kotlin.math.ceil(progression.coerceIn(0.0, 1.0) * totalIndex.toDouble()).toInt()
        return raw.coerceIn(1, totalIndex)
    }

    private val _isAvailableForHighlight = MutableStateFlow(false)

    private fun getRepositoryHighlights(): List<Highlight?> = ReaderRepository.highlightListFlow.value

    /**
     * Turns an underline into a note that keeps the underline's range.
     */
    private fun handleConvertUnderlineToNoteAction(noteText: String, underline: Highlight) {
        val highlightCommunicator = Reader.provideDependencies()?.getHighlightCommunicator()
        if (highlightCommunicator == null) {
            ReaderLogger.error(
                TAG,
                "handleConvertUnderlineToNoteAction: noteCommunicator is null, underlineId=${underline.id}"
            )
            return
        }
        val note = HighlightHelper.convertUnderlineToNote(
            underline, noteText, highlightCommunicator.getHighlightColor(HighlightStyle.NOTE),
            System.currentTimeMillis()
        )
        ReaderLogger.debug(
            TAG,
            "handleConvertUnderlineToNoteAction: preserve underline range, underlineId=${underline.id}" +
                    ", noteId=${note.id}, completeCfi=${underline.completeCfi}"
        )
        // The underline is passed as the highlight to replace, so the note takes its place instead
        // of sitting beside it.
        highlightCommunicator.addHighlight(note, listOf(underline))
    }

    private fun handleDeleteHighlight(deletedHighlight: Highlight) {
        Reader.provideDependencies()?.getHighlightCommunicator()?.deleteHighlight(deletedHighlight)
    }

    private fun isContentServiceAvailable(): Boolean {
        return getPublicationState().publication.findService(ContentService::class) != null
    }

    internal suspend fun handleMergeHighlightAction(
        style: HighlightStyle,
        mergedParsedCfi: CFIUtil.b_2,
        deletedHighlightList: List<Highlight>,
        injector: HighlightInjector,
        noteText: String? = null,
        selectionLocator: Locator? = null
    ) {
        val completeCfi = mergedParsedCfi.e()
        ReaderLogger.debug(TAG, "handleMergeHighlightAction: completeCfi=$completeCfi")
        // Nothing is added when no locator can be resolved for the merged range.
        val locator = resolveMergedHighlightLocator(mergedParsedCfi, deletedHighlightList, injector, selectionLocator)
            ?: return
        // Missing text becomes an empty string, which then fails the text length check.
        val selectedText = locator.h().e() ?: ""
        runIfTextValid(selectedText) {
            // The merged highlight replaces the highlights it covers
            val highlight = HighlightHelper.createHighlight(
                style, noteText, selectedText, completeCfi, mergedParsedCfi, locator,
                getPublicationState().publication
            ) ?: return@runIfTextValid
            // Passing the covered highlights with the new one lets the communicator replace them
            // in one call.
            Reader.provideDependencies()?.getHighlightCommunicator()?.addHighlight(highlight, deletedHighlightList)
        }
    }

    private suspend fun syncGetLocalHighlightList(): List<Highlight> {
        val highlightCommunicator = Reader.provideDependencies()?.getHighlightCommunicator() ?: return emptyList()
        // Missing dependencies, a missing communicator or a null list all give an empty list.
        return highlightCommunicator.getLocalHighlightList() ?: emptyList()
    }

    /**
     * Uses the chapter title from the bookmark's CFI, else the title found by its path.
     */
    private fun getBookmarkChapterTitle(bookmark: ReaderBookmark): String {
        // A blank CFI is treated as absent, so that lookup is skipped and the path lookup is used.
        val cfi = bookmark.cfi?.takeUnless { it.isBlank() }
        val chapterTitle = cfi?.let { CFIUtil.p(it)?.a() }
        if (chapterTitle != null && !chapterTitle.isBlank()) {
            return chapterTitle
        }
        // A bookmark without an href is looked up by an empty path.
        return getChapterTitleByPath(bookmark.href ?: "")
    }

    private fun handleModifyNoteAction(newNoteText: String, modifiedHighlight: Highlight) {
        // Clearing the synced flag and updating the time marks the edited note as changed locally.
        val updatedHighlight = modifiedHighlight.copy(
            isSynced = false,
            updateTime = System.currentTimeMillis(),
            note = newNoteText
        )
        Reader.provideDependencies()?.getHighlightCommunicator()?.updateHighlight(updatedHighlight)
        ToastUtils.x(R.string.str_note_saved)
        Reader.sendEvent(ResultEvent("Reader_Result_AddNote"))
    }
}
