package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.note.CfiRelationAnalyzer
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import com.solviria.app.reader.page.uistate.ShowEditNoteDialogUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.ReaderBookNovelJudgeUseCase
import com.solviria.app.reader.utils.extensions.mapStateIn
import com.solviria.reader.nativ.navigator.NativeNavigatorFragment
import app.livedata.Event
import app.event.ClickEvent
import app.reader.highlight.Highlight
import selection.EnhancedSelectionData
import format.MediaType
import session.JumpModeData
import app.log.ReaderLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.navigator.u
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.publication.txt.a
import org.readium.r2.shared.publication.txt.b
import com.solviria.app.resource.R

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c,
    PdfNavigatorFragment.b, TxtNavigatorFragment.c,
    SearchContentSubViewModel.Callback {

    companion object {
        private const val TAG = "ReaderViewModel"
    }
    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    /**
     * 转换为 PDF 阅读器
     */
    private fun convertToPdf(model: ReaderViewModel, requestAiLayout: Boolean) {
        Reader.trackEvent(
            ClickEvent("Reader_Click_SwitchToPDF")
        )
        AnalyticsUtil.logEvent("rdify_ainvest_reader_formatConvertDialog_startConvertBtn")
        // When there is no open config, the convert step is skipped. The click and analytics
        // events above are still logged first.
        val config = model.openConfig ?: return
        model.topMenuStateManager?.startConvert(requestAiLayout, config)
    }

    private fun mapAiConversionVisibility(model: ReaderViewModel): StateFlow<Boolean> {
        // The result is tied to viewModelScope and recomputes visibility on each top menu state.
        return model.pageUiState
            .mapStateIn(model.viewModelScope) { shouldShowAiConversationButton(model, it) }
    }

    private val dialogStateMutable = MutableLiveData<Event<ShowEditNoteDialogUiState>>()
    private lateinit var bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>>

    private val addBookmarkEnabled = MutableLiveData<Event<Boolean>>()
    private lateinit var addBookmarkEnabledEvent: LiveData<Event<Boolean>>

    private lateinit var chapterListFlow: MutableStateFlow<List<Highlight>>


    private val confirmDialogState = MutableLiveData<Event<RemindDialogUiState>>()
    private val jumpEvents = MutableLiveData<Event<JumpLocatorUiState>>()
    private lateinit var annotationStateLiveData: LiveData<Event<JumpLocatorUiState>>
    private lateinit var bottomMenuUiState: LiveData<JumpBackPromptUiState>
    private var currentLocator2: Locator? = null

    private val locatorHistory = mutableListOf<Locator>()

    private lateinit var ttsViewModelFlow: StateFlow<TtsViewModel?>

    private var readerInitDataLoaded: Boolean = false

    private val novelJudgeUseCase: ReaderBookNovelJudgeUseCase by lazy {
        ReaderBookNovelJudgeUseCase()
    }

    private var openConfig: OpenConfig? = null

    private lateinit var uiState: MutableStateFlow<ReaderTopMenuUiState>
    private lateinit var pageUiState: StateFlow<ReaderTopMenuUiState>
    private fun shouldShowAiConversationButton(model: ReaderViewModel, topMenuUiState: ReaderTopMenuUiState): Boolean {
        val aiConversationState = topMenuUiState.convertEbookUiState

        // The button is hidden only for a PDF original that is not being shown as EPUB. In every
        // other case it follows isFeatureEnabled().
        val shouldShow = !(aiConversationState.originalType == MediaType.Pdf &&
                !aiConversationState.isUseEpub) && model.isFeatureEnabled()

        ReaderLogger.debug(
            TAG,
            "aiConversationBtn: originalType=${aiConversationState.originalType}, isUseEpub=${aiConversationState.isUseEpub}, shouldShow=$shouldShow"
        )
        return shouldShow
    }

    private fun resolveTocHrefPair(navigator: u<*>, searchKeyWord: String): Pair<*, *>? {
        // Throws ClassCastException unless the navigator is a NativeNavigatorFragment.
        val navigatorImpl = navigator as NativeNavigatorFragment
        return navigatorImpl.resolveTocHref(searchKeyWord)
    }

    private fun extractCfiText(it: CfiRelationAnalyzer.CfiRelationResult): CharSequence = it.target.content

    private suspend fun findChapterPageRange(chapterLink: Link): IntRange? {
        val chapterIndex = a.c(chapterLink.i())

        // 使用Publication.positions() API获取所有页面
        val publication = currentPublication.publication
        val allLocators = publication.positions()

        // Positions whose page number is null are dropped, so they can never widen the chapter
        // range.
        val pageToLocatorMap = allLocators.mapNotNull { locator ->
            val pageNumber = locator.f().f()?.toInt()
            pageNumber?.let { it to locator }
        }

        // 根据chapterIndex或href查找章节的所有页面
        val chapterPages = pageToLocatorMap.filter { (_, locator) ->
            if (chapterIndex != null) {
                b.a(locator.f()) == chapterIndex
            } else {
                val chapterHref = chapterLink.f().c().d()
                locator.e().d() == chapterHref
            }
        }

        val pages = chapterPages.map { it.first }
            // Yields null when no position in the chapter has a page number. The range spans the
            // first to the last matched page in positions() order, so with matches on pages 12, 13
            // and 15 it is 12..15. Gaps and ordering are not checked.
            return pages.firstOrNull()?.let{ startIndex ->
                pages.lastOrNull()?.let { endIndex ->
                    IntRange(startIndex, endIndex)
                }
            }
    }

    private suspend fun findCurrentLocatorPageRange(locator: Locator): IntRange? {
        val chapterIndex = b.a(locator.f())
        val chapterHref = locator.e().d()

        // 使用Publication.positions() API获取所有页面
        val publication = currentPublication.publication
        val allLocators = publication.positions()

        val pageToLocatorMap = allLocators.mapNotNull { locatorItem ->
            val pageNumber = locatorItem.f().f()?.toInt()
            pageNumber?.let { it to locatorItem }
        }

        // 根据chapterIndex或href查找章节的所有页面
        val chapterPages = pageToLocatorMap.filter { (_, locatorItem) ->
            if (chapterIndex != null) {
                b.a(locatorItem.f()) == chapterIndex
            } else {
                locatorItem.e().d() == chapterHref
            }
        }

        val pages = chapterPages.map { it.first }
            // This gives the same first-to-last range as findChapterPageRange, taken from the
            // locator's own chapter. It yields null when no numbered position matches.
            return pages.firstOrNull()?.let{ startIndex ->
                pages.lastOrNull()?.let { endIndex ->
                    IntRange(startIndex, endIndex)
                }
            }
    }

    sealed class Message {
        class Text(val text: CharSequence) : Message()
    }

    private fun onNoteSaved(model: ReaderViewModel, selectionData: EnhancedSelectionData, newNoteText: String) {
        model.saveHighlightNote(HighlightStyle.NOTE, newNoteText, selectionData)
        ToastUtils.x(R.string.str_note_saved)
    }



    private fun onNoteDeleted(model: ReaderViewModel, highlight: Highlight) {
        model.deleteHighlight(highlight)
        ToastUtils.x(R.string.str_note_deleted)
    }

    private fun showShareDisclaimerDialog() {
        confirmDialogState.setValue(Event(
            RemindDialogUiState(
                type = "share_confirm",
                title = R.string.str_disclaimer,
                content = R.string.str_share_disclaimer_content,
                okBtnText = R.string.str_agree_and_continue,
                onConfirm = { requestAiLayout ->
                    onShareDisclaimerResult(this, requestAiLayout)
                }
            )
        ))
    }

    private fun onShareDisclaimerResult(model: ReaderViewModel, needOpenAiReader: Boolean) {
        // The conversion is launched in viewModelScope, so it is cancelled when the view model is
        // cleared.
        viewModelScope.launch { model.convertToPdf(model, needOpenAiReader) }
    }


    private fun onClickNoteListItem(model: ReaderViewModel, highlight: Highlight) {
        ReaderLogger.debug(
            TAG,
            "onClickNoteListItemAction: highlight=$highlight"
        )

        // Sync intervention is entered and marked as navigating before the jump is issued, so the
        // jump happens while intervention is already set.
        model.getListenReadSyncManager().enterIntervention("Note list item click")

        model.getListenReadSyncManager().setInterventionState(InterventionSource.NAVIGATING, true)

        // 跳转逻辑：定位点没有文本时补上笔记文本
        val locator = if (highlight.locator.h().e().isNullOrEmpty() && highlight.text.isNotEmpty()) {
            highlight.locator.copy(
                text = Locator.Text(highlight = highlight.text)
            )
        } else {
            highlight.locator
        }

        model.enterJumpLocatorMode(JumpLocatorUiState(locator, false), sendJumpLocatorEvent = true, JumpTriggerSource.NOTE)

        // Adding a bookmark is turned off as a one-shot event after a note jump.
        model.addBookmarkEnabled.value = Event(false)
    }

    private fun showSwitchToAiLayoutDialog() {
        confirmDialogState.setValue(
            Event(
                RemindDialogUiState(title = R.string.str_switch_to_ai_layout, content = R.string.str_switch_to_ai_layout_tip, okBtnText = R.string.str_switch_now,
                    type = "switch_ai_layout_confirm",
                    onConfirm = { isConfirm -> applyTopMenuVisibility(this, isConfirm) },
                    onDeny = ::reportLayoutConfirmDenied
                )
            )
        )
    }

    private fun onLoadReaderInitDataComplete() {
        // The flag is set before either coroutine is launched, so it is already true while the
        // novel judgement runs.
        readerInitDataLoaded = true
        viewModelScope.launch {
            // A failure in the novel judgement is only logged. It does not stop the TTS collection
            // launched next.
            try {
                val useCase = novelJudgeUseCase
                useCase.onReaderInitialized(currentPublication, Reader.currentReading()?.book?.bookId)
            } catch (e: Throwable) {
                ReaderLogger.error(
                    TAG,
                    "onLoadReaderInitDataComplete: initial novel judge failed", e
                )
            }
        }
        viewModelScope.launch {
            // When there is no TTS view model or play state, nothing is collected. Otherwise
            // collection runs until viewModelScope is cancelled.
            getTtsViewModel()?.getPlayState()?.collect(TtsStateCollector(this@ReaderViewModel))
        }
    }

    private lateinit var mLocatorFlow: MutableStateFlow<Locator>

    private lateinit var currentLocator: StateFlow<Locator>

    private lateinit var pageProgressUiState: MutableStateFlow<PageProgressUiState>

    private fun onJumpModeData(model: ReaderViewModel, jumpModeData: JumpModeData?) {
        // Throws NullPointerException when jumpModeData is null.
        model.checkAndUpdateBackLocatorByJumpMode(jumpModeData!!)
    }
}
