package com.solviria.app.reader.page

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.note.HighlightHelper
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState
import com.solviria.app.reader.page.uistate.JumpBackPromptUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.usecase.EmotionEnhancementUseCase
import com.solviria.app.reader.usecase.ReadingModeUseCase
import com.solviria.app.reader.utils.ReaderLanguageResolver
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.reader.widget.ReaderGuideState
import app.livedata.Event
import app.reader.highlight.Highlight
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import record.ReadingRecord
import selection.EnhancedSelectionData
import share.ShareDialogUiState
import state.EpubDocument
import state.JumpModeData
import app.pelvebex.ToastUiState

/**
 * 阅读器核心ViewModel
 */
class ReaderViewModel : BaseViewModel(), EpubNavigatorFragment.Listener, PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.Listener, SearchContentSubViewModel.Callback {

    companion object {

    }

    private var isReaderInitialized = false

    private var isLayoutSwitching = false

    var openConfig: OpenConfig? = null

    private val currentLocator = MutableStateFlow<Locator?>(null)

    private val currentLink = MutableStateFlow<Link?>(null)

    private val jumpHistory = mutableListOf<Locator>()

    private val guideState = ReaderGuideState()

    private val searchContentSubViewModel by lazy {
        SearchContentSubViewModel(viewModelScope, this)
    }

    private val bookmarkList = MutableStateFlow<List<ReaderBookmark>>(emptyList())

    val uiState = MutableStateFlow<ReaderTopMenuUiState>(ReaderTopMenuUiState())

    private val aiLayoutProcessBarUiState: LiveData<AiLayoutProcessBarUiState> = MutableLiveData()

    private val bookUploadState: LiveData<ReaderBookUploadBar.UploadState> = MutableLiveData()

    private val reloadReaderEvent = MutableStateFlow<ReloadReaderEvent?>(null)

    private var readingRecord: ReadingRecord? = null

    // 阅读模式
    private val readingModeUseCase = ReadingModeUseCase(
        { uri: Uri?, config: OpenConfig ->
            ReaderLogger.info("ReaderViewModel", "reloadReader: stop TTS before switching layout")
            // Playback is stopped before the reload event is published, so speech never continues
            // against a reader that is being rebuilt with a new layout.
            getTtsViewModel()?.stopPlayback()
            // Assigning a new ReloadReaderEvent instance re-emits even when the uri and config
            // match the previous request.
            reloadReaderEvent.value = ReloadReaderEvent(uri, config)
        },
        { resId: Int ->
            showToast(ToastUiState.Resource(resId))
        },
        { dialogUiState ->
            showDialog(dialogUiState)
        },
        { dialogUiState ->
            showSheetDialog(dialogUiState)
        }
    )

    private val uploadPreparationUseCase by lazy {
        UploadPreparationUseCase(this)
    }

    private val emotionEnhancementUseCase: EmotionEnhancementUseCase by lazy {
        EmotionEnhancementUseCase(
            viewModelScope,
            Reader.dependencies()?.getBookRepository()?.observeState()?.value?.bookId,
            { getBookStateRepository() },
            { Reader.getMultiRoleRepositoryProvider()?.invoke() },
            { null },
            { ReaderLanguageResolver.resolveLanguageTag(getReaderDocument().language) },
            { getReaderDocument() is EpubDocument },
            { Reader.openOnlineSource(openConfig?.onlineBookSessionId)?.observeLoading() }
        )
    }

    private val readingMode: StateFlow<ReadingMode> = readingModeUseCase.readingMode

    // 按样式分组后的划线列表
    private val underlineHighlights = MutableStateFlow<List<Highlight>>(emptyList())

    // 按样式分组后的笔记列表
    private val noteHighlights = MutableStateFlow<List<Highlight>>(emptyList())

    private val showSingleNoteDialogEvent: LiveData<Event<ShowSingleNoteDialogUiState>> = MutableLiveData()

    private val jumpLocatorEvent = MutableLiveData<Event<JumpLocatorUiState>>()

    private val jumpModeData = MutableLiveData<JumpModeData>()

    private val jumpBackPromptUiState: LiveData<JumpBackPromptUiState> = MutableLiveData()

    // 当前页面信息
    private val currentPageInfo = MutableStateFlow<PageProgressState>(PageProgressState())

    private val shareEvent = MutableLiveData<Event<ShareDialogUiState>>()

    private var tocLinks: List<Link> = emptyList()

    private val listenReadSyncManager by lazy {
        ListenReadSyncManager(
            ListenReadSyncConfig.create(
                openConfig?.useProgressType,
                !openConfig?.onlineBookSessionId.isNullOrBlank(),
                openConfig?.bookId,
                ReaderRepository.getReaderSettings().getProgressSyncMode()
            )
        )
    }

    private val onHighlightAdded: (Highlight) -> Unit = { }

    private val onHighlightRemoved: (Highlight) -> Unit = { }

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }

    private fun loadBookSetVoice(){
        viewModelScope.launch {
            val bookId = openConfig?.bookId
            // Without a book id or a TTS view model there is nothing to apply, so the coroutine
            // ends early after logging.
            if(bookId.isNullOrEmpty()){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: bookId is empty")
                return@launch
            }
            val tts = getTtsViewModel()
            if(tts == null){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: tts is null")
                return@launch
            }

            val list = Reader.dependencies()?.getBookRepository()?.getBookVoiceList(bookId)
            if(list.isNullOrEmpty()){
                ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: voiceIdList is empty!")
            } else {
                // Only the first entry of the voice list is applied; any later entries are
                // ignored.
                val first = list.firstOrNull()
                val voiceId = first?.voiceId
                // A missing update time is passed on as 0.
                val updateTime = first?.updateTime ?: 0L
                // An empty or null voice id leaves the current voice unchanged.
                if(voiceId?.isNotEmpty() ==true){
                    ReaderLogger.debug("ReaderViewModel", "loadBookSetVoice: found voiceId=$voiceId, updateTime=$updateTime")
                    tts.updateCurrentVoice(voiceId, updateTime)
                }
            }
        }
    }

    private fun notifyShelfChanged() {
        Reader.dependencies()?.getShelfCallback()?.onShelfChanged()
    }

    private fun notifyUserChanged() {
        Reader.dependencies()?.getUserCallback()?.onUserChanged()
    }

    private fun sendJumpLocatorEvent(jumpLocator: JumpLocatorUiState) {
        ReaderLogger.debug(getTag(), "sendJumpLocatorEvent: jumpLocator=$jumpLocator")
        // Wrapping the locator in an Event lets observers consume each jump once even though the
        // LiveData keeps its last value.
        jumpLocatorEvent.value = Event(jumpLocator)
    }

    private suspend fun sensitiveCheck() {
        showLoading()

        val bookState = Reader.dependencies()?.getBookRepository()?.observeState()?.value
        // Missing book state turns every field into an empty string rather than aborting, so the
        // checks below still run.
        val bookUrl = bookState?.bookUrl ?: ""
        val bookId = bookState?.bookId ?: ""
        val bookName = bookState?.bookName ?: ""
        val bookFilePath = bookState?.bookFilePath ?: ""

        // A missing share checker counts as sharing disabled, which falls through to the shelf
        // check and then to createShare.
        val isShareEnabled = Reader.dependencies()?.getShareChecker()?.isShareEnabled(bookId, bookUrl) ?: false
        // When sharing is enabled the dialog is shown directly and the upload path is skipped;
        // loading is hidden on this path and the shelf path before returning.
        if (isShareEnabled) {
            hideLoading()
            shareEvent.value = Event(
                ShareDialogUiState(arrayListOf(ShareBook(bookId, bookName, bookUrl)), ArrayList())
            )
            return
        }

        val isBookInShelf = Reader.dependencies()?.getBookRepository()?.isBookInShelf(bookId) ?: false
        if (isBookInShelf) {
            hideLoading()
            uploadAndShare(bookId, bookFilePath)
            return
        }

        // On this last path loading is not hidden here, so createShare has to end it.
        createShare(bookId)
    }

    /**
     * 将书签的CFI规范化，解析失败时返回原值
     */
    private fun getNormalizedCfi(bookmark: ReaderBookmark): String? {
        // A null or blank CFI yields null rather than an empty string, so blank bookmarks never
        // match each other.
        val cfi = bookmark.cfi?.takeUnless { it.isBlank() } ?: return null
        // When the CFI cannot be parsed it is returned unchanged, so callers always get a
        // comparable string for any non-blank CFI.
        val parsed = CFIUtil.parse(cfi) ?: return cfi
        // Rebuilding from only the spine value and target path drops any other parts of the parsed
        // CFI, so two bookmarks that differ only there normalize to the same string.
        return CFIUtil.Cfi(parsed.spine.value, parsed.target.path.toString()).format()
    }

    private fun groupHighlightListByStyle(list: List<Highlight>) {
        val underlineList = ArrayList<Highlight>()
        val noteList = ArrayList<Highlight>()
        for (highlight in list) {
            val id = highlight.id
            when (highlight.style) {
                // Highlights with an unknown style are logged and left out of both lists, so they
                // are never shown as underlines or notes.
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
        // Both lists are replaced as a whole on every call, so highlights removed from the source
        // list also disappear from the grouped lists.
        underlineHighlights.value = underlineList
        noteHighlights.value = noteList
    }

    private fun enterJumpLocatorMode(
        jumpToLocatorUiState: JumpLocatorUiState,
        sendJumpLocatorEvent: Boolean,
        triggerSource: JumpTriggerSource
    ) {
        ReaderLogger.debug(
            "ReaderViewModel",
            "enterJumpLocatorMode: jumpToLocatorUiState=$jumpToLocatorUiState, sendJumpLocatorEvent=$sendJumpLocatorEvent, triggerSource=$triggerSource"
        )
        // Starting from the current value keeps the other fields of JumpModeData that this copy
        // does not override.
        val jumpData = jumpModeData.value ?: JumpModeData()
        jumpModeData.postOrSetValue(
            jumpData.copy(
                true,
                jumpData.backLocator ?: currentReadingPosition(),
                null,
                triggerSource = triggerSource
            )
        )
        if (sendJumpLocatorEvent) {
            this.sendJumpLocatorEvent(jumpToLocatorUiState)
        }
    }

    private fun saveHighlightNote(style: HighlightStyle, newNoteText: String?, selectionData: EnhancedSelectionData?) {
        // The highlight is saved only for a logged-in user; the selected text is passed along with
        // the login check.
        runIfLoggedIn(HighlightHelper.getSelectedText(selectionData)) {
            addHighlightFromSelection(style, newNoteText, selectionData, null)
        }
    }
}
