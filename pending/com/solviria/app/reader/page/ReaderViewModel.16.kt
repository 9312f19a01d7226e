package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ClipboardUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.parseHtml
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.manager.rag.RagUseCase
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.RemoveBookmarkPromptUiState
import com.solviria.app.reader.usecase.AiConversationUseCase
import com.solviria.app.reader.utils.EventChannel
import com.solviria.app.resource.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import locator.toContextString
import app.log.ReaderLogger
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import publication.EmptyPublicationHolder
import publication.PublicationHolder
import rag.RagProgress
import app.network.api.ErrorCollectionRequest
import toast.ToastMessage

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.Listener,
    PdfNavigatorFragment.Listener,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.SearchContentCallback {

    private lateinit var bookId: String


    private var openConfig: OpenConfig? = null


    private val eventChannel = EventChannel<Message2>()



    private var ragInitJob: Job? = null


    private val lazyHighlight = lazy { RagUseCase() }

    private val uiState = MutableStateFlow(ReaderTopMenuUiState())

    private val lazyFlag: Lazy<MutableStateFlow<Boolean>> = lazy { MutableStateFlow<Boolean>(false) }
    /**
     * Reading the lazy value here creates the flow at construction. This is the same instance that
     * getLazyFlagState returns.
     */
    private val isFocusedState: StateFlow<Boolean> = lazyFlag.value

    private val readerUiState: LiveData<RemoveBookmarkPromptUiState> = MutableLiveData()

    private val pageUiState: StateFlow<ReaderTopMenuUiState> = uiState.asStateFlow()

    private val ragStateChannel: MutableSharedFlow<RagProgress> = MutableSharedFlow<RagProgress>()
    private val navigationEventsFlow: SharedFlow<RagProgress> = ragStateChannel.asSharedFlow()

    private val aiConversationUseCase = AiConversationUseCase()

    private val lazyHighlightHelper = lazy { MutableLiveData<Boolean>(false) }

    private var isDisplayReady: Boolean = false

    companion object

    private var internalLinkJob: Job? = null

    sealed class Message2 {
        class Text(private val text: CharSequence) : Message2() {
            fun getText(): CharSequence {
                return text
            }
        }
    }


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
        error: String, errorDetail: String, data: SelectionOperateData
    ) {
        // 显示加载状态
        showLoading()
        val text = data.locator.text
        // An empty string is sent when the locator has no highlighted text.
        val contentText = text.highlight ?: ""
        val contextText = text.toContextString()
        try {
            val bookRepository = Reader.getReaderSession()?.getBookRepository()
            // The book id stays null unless the repository reports the book as downloaded. A
            // missing id is checked as an empty string.
            val bookId = bookRepository?.let { repository ->
                val id = repository.getBookId() ?: ""
                id.takeIf { repository.isDownloaded(it) }
            }

            // 获取语音信息
            val ttsViewModel = getTtsViewModel()
            // The voice id is empty unless the current voice is a BaseVoiceItem.
            val selectedVoice =
                (ttsViewModel?.currentVoice?.value as? VoiceItem.BaseVoiceItem)?.voiceId ?: ""

            // 构建请求
            val request = ErrorCollectionRequest(
                errorType = error,
                errorDescription = errorDetail,
                selectedTokenContent = contentText,
                contextText = contextText,
                selectedVoice = selectedVoice,
                bookId = bookId
            )

            // 发送请求
            when (ReaderRepository.submitReaderErrorCollection(request)) {
                is com.solviria.app.core.model.Result.Success -> {
                    // 成功处理
                    postToast(ToastMessage.Res(R.string.str_submit_success))
                }

                else -> {
                    // 错误处理
                    postToast(ToastMessage.Res(R.string.str_submit_failed))
                }
            }
        } catch (e: Exception) {
            // An exception shows the same failure toast as an unsuccessful result. In every case
            // the finally block hides the loading state.
            ReaderLogger.error("ReaderViewModel", "提交错误报告失败", e)
            postToast(ToastMessage.Res(R.string.str_submit_failed))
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

    fun handleCopySelectionText(textContent: String) {
        ReaderLogger.info("ReaderViewModel", "handleCopySelectionText: textContent=$textContent")
        ClipboardUtils.copyText(textContent)
        showToast(R.string.str_copied_suc)
    }

    fun setCurrentLink(link: Link) {
        // This overwrites bookId with the link's href on every call.
        bookId = link.href.toString()
    }

    fun isFocused(): Boolean {
        return isFocusedState.value
    }

    override fun shouldFollowInternalLink(
        link: Link,
        context: HyperlinkNavigator.LinkContext?,
    ): Boolean {
        // Footnote links never navigate. The note text goes to the event channel instead, parsed
        // from HTML only when the link's media type is HTML. Returning false tells the navigator
        // to stay on the current page.
        if (context is HyperlinkNavigator.FootnoteContext) {
            try {
                eventChannel.send(Message2.Text((if (link.mediaType?.isHtml == true) context.noteContent.parseHtml() else context.noteContent)))
            } catch (e: Throwable) {
                ReaderLogger.error("ReaderViewModel", "shouldFollowInternalLink: e=", e)
            }
            return false
        }

        listenReadSyncManager().updateInterventionSource(
            InterventionSource.INTERNAL_LINK_NAVIGATING,
            true
        )
        // Cancel any earlier timeout so that only the most recent internal link can time out.
        internalLinkJob?.cancel()
        // If this job is not cancelled within 2500 ms, the navigation is cancelled with a timeout
        // reason.
        internalLinkJob = viewModelScope.launch {
            // 2500 毫秒后仍在等待时按超时处理
            delay(2500L)
            cancelWithReason("internal link timeout")
        }
        return true
    }

    fun isSessionReady(): Boolean {
        val reader = Reader.getOnlineBook(openConfig?.onlineBookSessionId)
        // The session counts as ready when there is no online book for the session id, or when
        // that book's metadata is already present.
        return reader == null || reader.metadata != null
    }

    fun getAiConversationUseCase(): AiConversationUseCase {
        return aiConversationUseCase
    }

    fun getRagUseCase(): RagUseCase {
        return lazyHighlight.value
    }

    fun hasNoBookmark(): Boolean {
        // This is true only when checkBookmarkAddFailure returns null.
        return checkBookmarkAddFailure() == null
    }

    fun getReaderUiState(): LiveData<RemoveBookmarkPromptUiState> {

        return readerUiState
    }

    fun startRagInit() {

        // Cancel any previous initialisation so that only one collection forwards progress to the
        // channel.
        ragInitJob?.cancel()

        // Without a custom reader style, RAG is never started and Completed is reported straight
        // away.
        if (!hasCustomReaderStyle()) {
            ragStateChannel.tryEmit(RagProgress.Completed)
            return
        }

        ragInitJob = viewModelScope.launch {
            // Nothing is initialised while no open config is available.
            val config = getOpenConfig() ?: return@launch

            getRagUseCase()
                .init(config)
                .collectLatest { progress ->
                    ragStateChannel.emit(progress)
                }
        }
    }

    fun deleteBookmark() {
        // When no bookmark type is set, the method returns without touching the repository.
        val type = getReaderBookmarkType()?.value ?: return

        Reader.getReaderSession()?.getBookmarkRepository()?.run {
            setBookType(type)

        }
    }


    fun getLazyLiveData(): LiveData<Boolean> {
        return lazyHighlightHelper.value
    }

    fun triggerRag() {


        if (!hasCustomReaderStyle()) {
            ragStateChannel.tryEmit(RagProgress.Completed)
            return
        }

        viewModelScope.launch {
            // The trigger is skipped when no open config is available.
            val config = getOpenConfig() ?: return@launch
            getRagUseCase().trigger(config)
        }
    }

    fun checkSecondaryLocator() {
        // Only the first call does any work. The flag is set before the job is launched, so
        // repeated calls cannot start a second jump.
        if (isDisplayReady) {
            return
        }

        isDisplayReady = true


        val secondaryLocatorSource = openConfig?.secondaryLocatorSource
        ReaderLogger.info(
            "ReaderViewModel",
            "checkAndJumpToSecondaryLocator: secondaryLocatorSource=$secondaryLocatorSource"
        )
        // The jump runs only when the open config carries a secondary locator source.
        secondaryLocatorSource?.let {
            viewModelScope.launch {
                checkAndJumpToSecondaryLocator(secondaryLocatorSource)
            }
        }
    }


    private val bookmarks: StateFlow<List<ReaderBookmark>> = MutableStateFlow<List<ReaderBookmark>>(emptyList())
    fun getBookmarks(): StateFlow<List<ReaderBookmark>> {
        return bookmarks
    }
    fun getRepositoryInfo(): PublicationHolder {
        return try {
            // A null holder fails checkNotNull. That failure, like any other exception, falls back
            // to an EmptyPublicationHolder.
            checkNotNull(ReaderRepository.getPublicationHolder())
        } catch (e: Exception) {
            EmptyPublicationHolder()
        }
    }

    fun closeReaderSession() {
        Reader.getReaderSession()?.getHighlightRepository()?.clearHighlights()
    }

    fun getTopMenuUiState(): StateFlow<ReaderTopMenuUiState> {
        return pageUiState
    }


}
