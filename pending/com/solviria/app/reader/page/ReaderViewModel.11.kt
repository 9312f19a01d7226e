package com.solviria.app.reader.page

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import bookformat.BookOriginType
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.page.uistate.AiLayoutProcessBarUiState
import com.solviria.app.reader.page.uistate.BottomMenuUiState
import com.solviria.app.reader.page.uistate.ErrorBarUiState
import com.solviria.app.reader.page.uistate.JumpLocatorUiState
import com.solviria.app.reader.page.uistate.ReaderTopMenuStateManager
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import com.solviria.app.reader.page.uistate.ShowSingleNoteDialogUiState
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.usecase.TtsPlaybackProgressUseCase
import com.solviria.app.reader.utils.DocumentUriUtils
import com.solviria.app.reader.widget.ReaderBookUploadBar
import com.solviria.app.reader.widget.normalizeHighlightColor
import event.Event
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import logging.AppLog
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.pdf.PdfNavigatorFragment
import org.readium.r2.navigator.txt.TxtNavigatorFragment
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Try
import readerevent.ClickActionState
import readerevent.NavigationEvent
import readerinit.ReaderInitData
import readerinit.VisualReaderInitData
import readerstate.AnnotationDisplayState

class ReaderViewModel : BaseViewModel(),
    EpubNavigatorFragment.c_2,
    PdfNavigatorFragment.b_2,
    TxtNavigatorFragment.c_2,
    SearchContentSubViewModel.Callback {

    private var isTopMenuPinned: Boolean = false

    private var autoHideJob: Job? = null

    private var topMenuStateManager: ReaderTopMenuStateManager? = null

    private var hasPendingSearch: Boolean = false

    var openConfig: OpenConfig? = null

    private var currentLocator2: Locator? = null

    private val locatorFlow: MutableStateFlow<Locator?>

    private val topMenuVisibleState: MutableStateFlow<Boolean>

    private val topMenuVisible: StateFlow<Boolean>

    private val ttsDisplaySettingsState: MutableStateFlow<TtsDisplaySettingsUiState>

    private val uiState: MutableStateFlow<ReaderTopMenuUiState>

    private val contentState: MutableStateFlow<ErrorBarUiState>

    private val dialogState: MutableStateFlow<AiLayoutProcessBarUiState>

    private val uploadBarState: MutableStateFlow<ReaderBookUploadBar.UploadState>

    private val availableFonts: Lazy<Any?>

    private val annotationViewModel: Lazy<AnnotationViewModel?>

    private val contentStateFlow: StateFlow<ReadingModeBtnUiState>

    private val annotationFlow: StateFlow<AnnotationDisplayState>

    private val progressUseCase: TtsPlaybackProgressUseCase

    private val ttsViewModelState: MutableStateFlow<TtsViewModel?>

    private val bookmarkViewModel: Lazy<BookmarkViewModel>

    // 事件流（弹窗）
    private val bookUiEvents: LiveData<Event<ShowSingleNoteDialogUiState>>

    private val aiQaRequest: MutableLiveData<Event<Boolean>>

    private val aiQaRequests: LiveData<Event<Boolean>>

    private val annotationStateLiveData: LiveData<Event<JumpLocatorUiState>>

    private val bottomMenuUiState: LiveData<BottomMenuUiState>

    private val locatorStateFlow: StateFlow<Locator?>

    private val clickActionState: MutableLiveData<Event<ClickActionState>>

    private val navigationEvents: MutableLiveData<Event<NavigationEvent>>

    private val lazyBookmarkHelper: Lazy<BookmarkHelper?>

    var emptyBookmarks: List<Link>

    companion object

    sealed class Message2 {
        class Text(val text: CharSequence) : Message2()
    }

    suspend fun loadReaderInitData(
        uri: Uri,
        pdfPassword: String?
    ): Try<ReaderInitData, PublicationOpenException> {
        val ttsDisplaySettings = ReaderPreference.getTtsDisplaySettings()
        ttsDisplaySettingsState.value = ttsDisplaySettings.copy(
            customHighlightColor = normalizeHighlightColor(ttsDisplaySettings.customHighlightColor)
        )
        val isPdf = DocumentUriUtils.isPdf(uri)
        var initialOpenMediaType: BookOriginType? =
            ReaderRepository.readingBookInfoFlow?.value?.originType
        var pdfPageCount = 0
        // A PDF URI always opens as Pdf, whatever origin type the current book info reports, and
        // its page count goes to the initial top menu state.
        if (isPdf) {
            initialOpenMediaType = BookOriginType.Pdf
            pdfPageCount = DocumentUriUtils.getPdfPageCount(uri)
        }

        // PDF / TXT 可能已有转换好的 EPUB，可改用 EPUB 打开
        val needsEpubConversion =
            initialOpenMediaType == BookOriginType.Pdf || initialOpenMediaType == BookOriginType.Txt
        var useConvertedEpub = false
        var openUri = uri
        if (needsEpubConversion) {
            // The per-URI "enabled" preference is consulted only when the converted file exists;
            // otherwise all three conversion flags are cleared so a stale record cannot point at a
            // missing file.
            val convertedEpubExists = ReaderRepository.hasConvertedEpub(uri)
            useConvertedEpub = if (convertedEpubExists) {
                ReaderPreference.isConvertedEpubEnabled(uri.toString())
            } else {
                // 转换产物不存在，重置转换相关记录
                ReaderPreference.setConvertedEpubEnabled(uri.toString(), false)
                ReaderPreference.setConvertedEpubPromptShown(uri.toString(), false)
                ReaderPreference.setConvertedEpubReady(uri.toString(), false)
                false
            }
            AppLog.info(
                "ReaderViewModel",
                "resolveConvertedOpenMode: bookId=${openConfig?.bookId}, uriHash=" +
                    "${uri.toString().hashCode().toUInt().toString(16)}, originType=$initialOpenMediaType" +
                    ", convertedEpubExists=$convertedEpubExists, finalUseEpub=$useConvertedEpub"
            )
            if (useConvertedEpub) {
                openUri = ReaderRepository.getConvertedEpubUri(uri)
            }
        }

        // If the MD5 cannot be computed the open still goes ahead, with an empty fileMd5 in the
        // config.
        val fileMd5 = try {
            UriFileUtils.getFileMd5(BaseApp.instance, openUri)
        } catch (e: Exception) {
            AppLog.error("ReaderViewModel", "计算 MD5 失败: ${e.message}")
            ""
        }
        // fileMd5 is hashed from openUri, so when the converted EPUB is used it is the EPUB's
        // hash, not the original file's.
        openConfig = openConfig?.copy(fileMd5 = fileMd5)
        var config = openConfig
        if (useConvertedEpub) {
            // 打开转换产物时使用 .epub 后缀的路径
            val epubFilePath = config?.bookFilePath?.replaceAfterLast(".", "epub")
            // The stored openConfig keeps the original path; only the config passed to
            // openPublication carries the .epub path.
            config = openConfig?.copy(bookFilePath = epubFilePath ?: openConfig?.bookFilePath ?: "")
        }
        val openResult = ReaderRepository.openPublication(openUri, config, pdfPassword)

        // Opening the converted EPUB failed, so it is switched off for this URI and deleted,
        // letting the next open use the original PDF or TXT file.
        if (needsEpubConversion && useConvertedEpub && openResult.isFailure) {
            AppLog.warn(
                "ReaderViewModel",
                "openConvertedEpubFailed: bookId=${openConfig?.bookId}, uriHash=" +
                    uri.toString().hashCode().toUInt().toString(16) +
                    "；将回退原文件模式并删除转换产物"
            )
            ReaderPreference.setConvertedEpubEnabled(uri.toString(), false)
            DocumentUriUtils.deleteFile(ReaderRepository.getConvertedEpubUri(uri))
        }
        // On any failure the method returns before TTS, the top menu manager and the observers are
        // set up, so none of them run for a book that did not open.
        if (openResult.isFailure) {
            AppLog.warn(
                "ReaderViewModel",
                "loadReaderInitData: open failed, skip TTS initialization bookId=${openConfig?.bookId}"
            )
            return openResult
        }

        var showExtendedMenu = false
        if (openResult is Try.Success) {
            val initData = openResult.value
            // The extended menu is shown only for visual reader data that asks for it; any other
            // init data type leaves it hidden.
            showExtendedMenu = (initData as? VisualReaderInitData)?.showExtendedMenu == true
            ttsViewModelState.value = TtsViewModel.create(
                viewModelScope,
                initData,
                topMenuVisible,
                locatorStateFlow,
                annotationFlow,
                openConfig?.bookFilePath,
                openConfig?.initTtsProgressLocatorSource
            )
            AppLog.info(
                "ReaderViewModel",
                "loadReaderInitData: TTS initialized bookId=${openConfig?.bookId}" +
                    ", readerType=${initData.javaClass.simpleName}, hasTts=${ttsViewModel != null}"
            )
        }

        // The manager gets the ttsViewModel created just above, so this must come after TTS
        // initialization.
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
            { action -> handleTopMenuAction(action) },
            { dialogUiState -> showConfirmDialog(dialogUiState) },
            { dialogUiState -> showOptionDialog(dialogUiState) },
            ::closeReader,
            ::progressKeyOf,
            ::isTtsPlaying,
            ::addHighlight
        )
        topMenuStateManager = manager
        // With no openConfig the top menu keeps its current state and its state is not observed,
        // but the observers below still start.
        openConfig?.let { currentConfig ->
            uiState.value = manager.createInitialUiState(
                uri,
                currentConfig,
                initialOpenMediaType,
                useConvertedEpub,
                pdfPageCount
            )
            observeTopMenuState()
        }
        // Restoring the position comes before the locator and TTS observers start.
        restoreReadingPosition()
        observeLocator()
        observeTtsPlayback()
        refreshReaderState()
        progressUseCase.start()
        observeUploadBar()
        observeAiLayout()
        return openResult
    }

    /**
     * Unpinning does not show or hide the menu or restart auto-hide; it only clears the flag.
     */
    fun setTopMenuPinned(pinned: Boolean) {
        isTopMenuPinned = pinned
        if (pinned) {
            // 固定后不再自动隐藏
            autoHideJob?.cancel()
            topMenuVisibleState.value = true
        }
    }
}
