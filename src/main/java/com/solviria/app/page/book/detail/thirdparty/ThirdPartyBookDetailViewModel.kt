/*
 * Drives a detail page that shows a third-party book's web page and turns a tapped download link
 * into a download, then an import into the library, then opening the reader. All download and
 * library state for the current link lives in one MutableStateFlow of DownloadAddFlowData.
 * setupObserve starts three repository collectors that merge download-state events and matching
 * library books into it, keyed by the link's ThirdPartyBookKey, plus a fourth that maps each new
 * value to the button UI state. loadPageData starts this cycle: it resets the state, restarts the
 * collectors and publishes the web content state. Leaving during a download goes through a dialog
 * that cancels all third-party downloads.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.download.DownloadAddState
import app.image.source.ButtonState
import app.image.source.DialogUiState.ShowDialogUiState as DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import app.log.ReaderLogger
import app.navigation.NavCommand
import app.ui.state4.ContentUiState
import app.ui.state4.ThirdPartyDownloadAddBtnUiState
import app.ui.state4.toThirdPartyDownloadAddBtnUiState
import analytics.AnalyticsManager
import tracking.BookEventTracker
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookDownloadState
import com.solviria.app.data.model.domain.book.thirdparty.ThirdPartyBookKey
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.page.book.detail.BaseBookDetailViewModel
import com.solviria.app.page.book.detail.thirdparty.WebViewDownloadInterceptor.DownloadInfo
import com.solviria.app.resource.R
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.image.source.ImageResource
import app.search.ui.SearchBookItemUiState as CardViewModel
import java.util.Locale

class ThirdPartyBookDetailViewModel(
    appContext: Context,
    searchBooksRepository: ISearchBooksRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher
) : BaseBookDetailViewModel<ThirdPartyBookDetailFragment.Params>(appContext, searchBooksRepository) {
    /**
     * Read from the base class's tag on every access rather than stored once.
     */
    private val TAG: String get() = tag


    /**
     * Keeps the page-loaded analytics to one report per loadPageData: onWebViewLoaded sets it and
     * resetData clears it.
     */
    private var hasAnalyticsPageLoaded: Boolean = false
    // timeout checker
    private var annasTimeoutJob: Job? = null

    /**
     * The collector jobs are held so setupObserve and cancelAllJobs can cancel them before
     * restarting. Without that, each reload would add another set of collectors writing to the
     * same flow data.
     */
    private var downloadStateJob: Job? = null
    private var bookListJob: Job? = null
    private var updateBookJob: Job? = null
    private var downloadAddFlowJob: Job? = null

    private val pageUiStateData = MutableLiveData<ContentUiState>()
    val pageUiState: LiveData<ContentUiState> = pageUiStateData

    /**
     * Starts false so the bottom container stays hidden until checkAnnasBookSourceLoadTimeout
     * decides.
     */
    private val bottomContainerVisibleData = MutableLiveData<Boolean>(false)
    val bottomContainerVisibleLiveData: LiveData<Boolean> = bottomContainerVisibleData

    private val addDownloadUiStateData = MutableLiveData<ThirdPartyDownloadAddBtnUiState>()
    val addDownloadUiState: LiveData<ThirdPartyDownloadAddBtnUiState> = addDownloadUiStateData

    /**
     * Single state for the link now on screen. Every update writes a new copy with a fresh
     * updateTime. StateFlow drops a value equal to the current one, so the fresh time lets an
     * otherwise identical update still reach the button collector.
     */
    private val downloadAddFlowDataFlow = MutableStateFlow(DownloadAddFlowData())

    fun getPageName(): String {
        return "Book" // the page name BookEventTracker reports for book pages
    }

    /**
     * key identifies the tapped link. downloadInfo is null when the book was already found in the
     * library. state is the download state and book is the library entry once one matches the key.
     */
    data class DownloadAddFlowData(
        val key: ThirdPartyBookKey? = null,
        val downloadInfo: DownloadInfo? = null,
        val state: ThirdPartyBookDownloadState? = null,
        val book: Book? = null,
        val updateTime: Long = System.currentTimeMillis()
    )

    /**
     * Falls back to empty title, author and cover when params are missing. The file type comes
     * from the last tapped link, or UNKNOWN when there is none.
     */
    private fun buildDownloadParams(key: ThirdPartyBookKey) =
        IBookRepository.ThirdPartyBookDownloadParams(
            key = key,
            bookTitle = params?.title ?: "",
            author = params?.author ?: "",
            cover = params?.cover ?: "",
            bookFileType = downloadAddFlowDataFlow.value.downloadInfo?.bookFileType ?: BookFileType.UNKNOWN,
            thirdPartySource = resolveThirdPartySource()
        )

    private fun createBookKey(url: String) = ThirdPartyBookKey(url)

    /**
     * Fallback used when params or their source is null, so downloads and imports always carry a
     * source.
     */
    private fun resolveThirdPartySource(): BookSource.ThirdPartySource {
        return params?.thirdPartySource ?: BookSource.ThirdPartySource(
            sourceId = "unknown_third_party_source",
            sourceName = "Unknown Third Party Source"
        )
    }

    /**
     * Hands the downloaded file to the repository. The imported book reaches this view model only
     * through the list and update collectors, which store it once its URL md5 matches the current
     * key.
     */
    private fun importDownloadedBook(key: ThirdPartyBookKey, filePath: String) {
        ReaderLogger.debug(TAG, "importBook: key=$key, filePath=$filePath")
        val importParams = IBookRepository.ImportBookParams.createThirdPartyParams(
            context = appContext,
            thirdPartySource = resolveThirdPartySource(),
            filePath = filePath,
            downloadUrl = key.url,
            title = params?.title,
            author = params?.author,
            cover = params?.cover
        )
        bookRepository.importBooks(appContext, listOf(importParams))
    }

    /**
     * Only the book id is passed. The launcher receives this view model so it can act on its
     * behalf.
     */
    private fun navigateToReaderOrLoadingPage(bookId: String) {
        ReaderLogger.debug(TAG, "navigateToReaderOrBookLoadingPage: bookId=$bookId")
        val readerLaunchParam = ReaderLauncher.ReaderLaunchParam(
            bookId = bookId
        )
        readerModuleAccessor.launchFromViewModel(this, readerLaunchParam)
    }

    override fun isCurrentOpenLibraryBook(): Boolean = false

    /**
     * Leaving is refused only while the state is Downloading. A null state, before any link is
     * tapped, allows it.
     */
    override fun isLeavingAllowed(): Boolean {
        return downloadAddFlowDataFlow.value.state
            .let { it !is ThirdPartyBookDownloadState.Downloading }
    }

    /**
     * Builds params for another edition's card. searchKey and showMoreEditions carry over from the
     * old params and the rest comes from the card. The cover is empty unless the card image is a
     * DrawablePath.
     */
    override fun createParamsFor(
        oldParams: ThirdPartyBookDetailFragment.Params,
        uiState: CardViewModel
    ): ThirdPartyBookDetailFragment.Params {
        return ThirdPartyBookDetailFragment.Params(
            nativeUUID = uiState.nativeUUID,
            searchKey = oldParams.searchKey,
            webUrl = uiState.thirdPartyBookDetailUrl,
            title = uiState.title.resolve(appContext).toString(),
            author = uiState.author.resolve(appContext).toString(),
            cover = (uiState.cover.imageRes as? ImageResource.DrawablePath)?.path.orEmpty(),
            thirdPartySource = BookSource.ThirdPartySource(
                sourceId = uiState.bookSourceId,
                sourceName = uiState.bookSource.resolve(appContext).toString()
            ),
            showMoreEditions = oldParams.showMoreEditions
        )
    }

    /**
     * Clears everything tied to the previous book so its download or library events cannot change
     * the new page's button. It assigns LiveData.value directly, so it must run on the main
     * thread.
     */
    private fun resetData() {
        ReaderLogger.debug(TAG, "resetData")
        cancelAllJobs()
        annasTimeoutJob?.cancel()
        addDownloadUiStateData.value = ThirdPartyDownloadAddBtnUiState()
        downloadAddFlowDataFlow.value = DownloadAddFlowData()
        hasAnalyticsPageLoaded = false
    }

    private fun setupObserve() {
        ReaderLogger.debug(TAG, "setupObserve")
        downloadStateJob?.cancel()
        downloadStateJob = viewModelScope.launch {
            // Events for every download arrive here. Only those whose key equals the current
            // link's key are merged.
            bookRepository.getThirdPartyBookDownloadStateFlow().collect { (key, state) ->
                val oldFlow = downloadAddFlowDataFlow.value
                // For example, after the user taps link B, further events from link A's download
                // are dropped.
                if (oldFlow.key != key) {
                    return@collect
                }
                downloadAddFlowDataFlow.value = oldFlow.copy(
                    state = state,
                    updateTime = System.currentTimeMillis()
                )
            }
        }

        bookListJob?.cancel()
        bookListJob = viewModelScope.launch {
            // Looks for a library book whose URL md5 matches the current key. Nothing happens
            // without a key or a match, so this collector never clears book.
            bookRepository.getAllDisplayBookListWrapperFlow().collect { books ->
                val key = downloadAddFlowDataFlow.value.key
                val thirdPartyBookUrlMd5 = key?.thirdPartyBookUrlMd5
                if (thirdPartyBookUrlMd5.isNullOrEmpty()) {
                    return@collect
                }
                val book = books.books.firstOrNull {
                    it.thirdPartyBookUrlMd5 == thirdPartyBookUrlMd5
                }
                if (book != null) {
                    val oldFlow = downloadAddFlowDataFlow.value
                    downloadAddFlowDataFlow.value = oldFlow.copy(
                        book = book,
                        updateTime = System.currentTimeMillis()
                    )
                }
            }
        }

        updateBookJob?.cancel()
        updateBookJob = viewModelScope.launch {
            // A single updated book replaces book only when its URL md5 matches the current key's.
            bookRepository.getUpdateBookFlow().collect { book ->
                ReaderLogger.debug(TAG, "updateBookFlow: book=$book")
                val key = downloadAddFlowDataFlow.value.key
                val thirdPartyBookUrlMd5 = key?.thirdPartyBookUrlMd5
                if (thirdPartyBookUrlMd5.isNullOrEmpty()) {
                    return@collect
                }
                if (thirdPartyBookUrlMd5 == book.thirdPartyBookUrlMd5) {
                    val oldFlow = downloadAddFlowDataFlow.value
                    downloadAddFlowDataFlow.value = oldFlow.copy(
                        book = book,
                        updateTime = System.currentTimeMillis()
                    )
                }
            }
        }

        downloadAddFlowJob?.cancel()
        downloadAddFlowJob = viewModelScope.launch {
            // Each new flow value is mapped to the button state. The choice of DownloadAddState
            // from state and book is made in toThirdPartyDownloadAddBtnUiState.
            downloadAddFlowDataFlow.collect { data ->
                val tmpUiState = data.toThirdPartyDownloadAddBtnUiState()
                ReaderLogger.debug(TAG, "currentDownloadAddFlowDataFlow collect: newUiState=$tmpUiState")
                addDownloadUiStateData.postOrSetValue(tmpUiState)
            }
        }
    }

    /**
     * The title names the file with its type's extension, e.g. fileNameWithoutExt "book" with
     * extension "epub" shows "book.epub". Confirm starts the download and records the event.
     * Cancel only logs, so the state stays as handleClickDownloadLink set it.
     */
    private fun showConfirmToDownloadDialog(downloadInfo: DownloadInfo, key: ThirdPartyBookKey) {
        ReaderLogger.debug(TAG, "showConfirmToDownload: downloadInfo=$downloadInfo, key=$key")
        val content = appContext.getString(
            R.string.str_confirm_to_download_file,
            "${downloadInfo.fileNameWithoutExt}.${downloadInfo.bookFileType.extension}"
        )

        val dialogState = DialogUiState(
            dialogId = "confirm_to_download_dialog",
            title = TextStyle.primaryStyle.copy(text = TextSpec.FromString(content)),
            positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(R.string.str_confirm)) {
                ReaderLogger.debug(TAG, "showConfirmToDownload click confirm")
                val downloadParams = buildDownloadParams(key)
                bookRepository.downloadThirdPartyBook(appContext, downloadParams)
                AnalyticsManager.getTypedService(BookEventTracker::class.java)
                    .trackDownloadConfirm(
                        downloadInfo.bookFileType,
                        params?.thirdPartySource?.sourceName.orEmpty()
                    )
            },
            negativeBtnUiState = ButtonState.negative.copy(text = TextSpec.FromResource(R.string.str_cancel)) {
                ReaderLogger.debug(TAG, "showConfirmToDownload click cancel")
            }
        )
        postDialogSpec(dialogState)

    }

    /**
     * downloadInfo is captured when the dialog is built, so all three tracking calls report the
     * file type from that moment. Confirm cancels every third-party download, not just the current
     * one, then navigates back. Continue only records the close.
     */
    private fun showConfirmToLeavePageDialog() {
        ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog")
        val content = appContext.getString(R.string.str_leaving_now_will_cancel_the_download)
        val msg = appContext.getString(R.string.str_leaving_now_will_cancel_the_download_desc)
        val downloadInfo = downloadAddFlowDataFlow.value.downloadInfo
        AnalyticsManager.getTypedService(BookEventTracker::class.java)
            .trackCancelDownloadAlert(
                downloadInfo?.bookFileType ?: BookFileType.UNKNOWN,
                params?.thirdPartySource?.sourceName.orEmpty()
            )
        val dialogState = DialogUiState(
            dialogId = "confirm_to_leave_page_dialog",
            title = TextStyle.primaryStyle.copy(text = TextSpec.FromString(content)),
            description = TextStyle.secondaryStyle.copy(text = TextSpec.FromString(msg)),
            positiveBtnUiState = ButtonState.dark.copy(
                text = TextSpec.FromResource(R.string.str_confirm_to_exit)
            ) {
                ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog click confirm")
                AnalyticsManager.getTypedService(BookEventTracker::class.java)
                    .trackLeaveConfirm(
                        downloadInfo?.bookFileType ?: BookFileType.UNKNOWN,
                        params?.thirdPartySource?.sourceName.orEmpty()
                    )
                bookRepository.cancelAllThirdPartyBookDownloads()
                postFragmentNavigation(NavCommand.Back)
            },
            negativeBtnUiState = ButtonState.negative.copy(
                text = TextSpec.FromResource(R.string.str_continue_download)
            ) {
                ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog click cancel")
                AnalyticsManager.getTypedService(BookEventTracker::class.java)
                    .trackCloseAlert(
                        downloadInfo?.bookFileType ?: BookFileType.UNKNOWN,
                        params?.thirdPartySource?.sourceName.orEmpty()
                    )
            }
        )
        postDialogSpec(dialogState)

    }

    private fun updateBottomContainerVisible(visible: Boolean) {
        ReaderLogger.debug(TAG, "updateBottomContainerVisible: visible=$visible")
        bottomContainerVisibleData.postOrSetValue(visible)
    }

    private fun updatePageUiState(uiState: ContentUiState) {
        ReaderLogger.debug(TAG, "updatePageUiState: uiState=$uiState")
        pageUiStateData.postOrSetValue(uiState)
    }

    /**
     * Stops the four collectors but not annasTimeoutJob; resetData cancels that one separately.
     */
    private fun cancelAllJobs() {
        ReaderLogger.debug(TAG, "cancelAllJobs")
        downloadStateJob?.cancel()
        bookListJob?.cancel()
        updateBookJob?.cancel()
        downloadAddFlowJob?.cancel()
    }

    /**
     * Checks only Anna's Archive sources. If the site cannot be reached, the web content is
     * replaced by the empty state. Either way, and at once for other sources, the bottom container
     * then follows showMoreEditions.
     * A new call cancels the check still running from an earlier call.
     */
    private fun checkAnnasBookSourceLoadTimeout(params: ThirdPartyBookDetailFragment.Params) {
        val webUrl = params.webUrl
        val source = params.thirdPartySource
        // Only this branch waits on the network; every other source shows the bottom container at
        // once.
        if (isAnnasArchiveSource(source, webUrl)) {
            annasTimeoutJob?.cancel()
            annasTimeoutJob = viewModelScope.launch {
                val isReachable = NetworkConnectivityChecker.checkAnnasConnectivity(webUrl)
                ReaderLogger.debug(TAG, "checkAnnasBookSourceLoadTimeout: isReachable=$isReachable")
                if (!isReachable) {
                    updatePageUiState(ContentUiState.EmptyContentState)
                }
                updateBottomContainerVisible(params.showMoreEditions)
            }
        } else {
            updateBottomContainerVisible(params.showMoreEditions)
        }
    }

    /**
     * The base class handles params first. An empty URL navigates back without touching any state.
     * resetData runs before setupObserve so the old collectors are gone before new ones start. The
     * bottom container is hidden until the source check finishes.
     */
    override fun loadPageData(params: ThirdPartyBookDetailFragment.Params) {
        super.loadPageData(params)
        val webUrl = params.webUrl
        if (webUrl.isEmpty()) {
            ReaderLogger.error(TAG, "loadPageData: webUrl is empty")
            postFragmentNavigation(NavCommand.Back)
            return
        }
        // Rewritten for Chinese locales before it is published as web content.
        val newWebUrl = resolveAnnasUrl(params.thirdPartySource, webUrl)
        resetData()
        setupObserve()
        updatePageUiState(ContentUiState.WebContentState(newWebUrl))
        updateBottomContainerVisible(false)
        checkAnnasBookSourceLoadTimeout(params)
    }

    /**
     * Always returns true. It either navigates back or, during a download, asks first through the
     * leave dialog.
     */
    override fun isAutoRecreate(): Boolean {
        val isAllow = isLeavingAllowed()
        if (isAllow) {
            postFragmentNavigation(NavCommand.Back)
        } else {
            showConfirmToLeavePageDialog()
        }
        return true
    }

    fun onClickCloseBtn() {
        ReaderLogger.debug(TAG, "onClickCloseBtn")
        isAutoRecreate()
    }

    /**
     * Acts on the state the button shows, not the raw download state. It needs both a published
     * button state and a key, and returns quietly without either.
     */
    fun onClickDownloadAddView() {
        ReaderLogger.debug(TAG, "onClickDownloadAddView")
        val currentUiState = addDownloadUiStateData.value
        if (currentUiState == null) {
            return
        }
        val downloadAddState = currentUiState.thirdPartyDownloadAddState
        val key = downloadAddFlowDataFlow.value.key
        ReaderLogger.debug(TAG, "onClickDownloadAddView: state=$downloadAddState, key=$key")
        if (key == null) {
            ReaderLogger.error(TAG, "onClickDownloadAddView: key is null")
            return
        }

        when (downloadAddState) {
            // Unlike a link tap, this starts the download without the confirmation dialog.
            DownloadAddState.IdleState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is Idle")
                val downloadParams = buildDownloadParams(key)
                bookRepository.downloadThirdPartyBook(appContext, downloadParams)
            }

            DownloadAddState.DownloadingState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is Downloading")
            }

            is DownloadAddState.DownloadSuccessState -> {
                // Imports using the file path carried by the button state.
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is DownloadSuccess")
                importDownloadedBook(key, downloadAddState.filePath)
            }

            // Retries with the same params, again without a dialog.
            DownloadAddState.DownloadFailedState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is DownloadFailed")
                bookRepository.downloadThirdPartyBook(appContext, buildDownloadParams(key))
            }

            DownloadAddState.AddedConvertingState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is AddedConverting")
            }

            // Opening the reader needs the library book's id. A missing or empty id is only
            // logged.
            DownloadAddState.AddedReadImmediatelyState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is AddedReadImmediately")
                val bookId = downloadAddFlowDataFlow.value.book?.bookId
                if (bookId.isNullOrEmpty()) {
                    ReaderLogger.error(TAG, "onClickDownloadAddView: bookId is null")
                    return
                }
                navigateToReaderOrLoadingPage(bookId)
            }

            // Asks the repository to retry for the stored book's id.
            DownloadAddState.AddedConvertFailedState -> {
                ReaderLogger.debug(TAG, "onClickDownloadAddView: when state is AddedConvertFailed")
                val bookId = downloadAddFlowDataFlow.value.book?.bookId
                if (bookId.isNullOrEmpty()) {
                    ReaderLogger.error(TAG, "onClickDownloadAddView: bookId is null")
                    return
                }
                bookRepository.retry(bookId)
            }
        }
    }

    /**
     * Refuses a new link while the current one is downloading. A book already in the library is
     * marked as downloaded, with no dialog. Otherwise the flow data is seeded with the
     * repository's state for that key. Idle, DownloadFailed and Canceled ask for confirmation,
     * DownloadSuccess imports at once, and Downloading only records the state.
     */
    fun handleClickDownloadLink(downloadInfo: DownloadInfo) {
        ReaderLogger.debug(TAG, "handleClickDownloadLink: downloadInfo=$downloadInfo")
        AnalyticsUtil.trackClick("rdify_ainvest_bookDetail_bottomActionBar_saveToLibraryBtn")
        val currentState = downloadAddFlowDataFlow.value.state
        if (currentState is ThirdPartyBookDownloadState.Downloading) {
            ReaderLogger.debug(TAG, "handleClickDownloadLink: current is downloading")
            showToastResource(R.string.str_please_finish_your_current_download_first)
            return
        }
        // The key is built from the link's URL alone, so the same URL always maps to the same key.
        val key = createBookKey(downloadInfo.url)
        val book = bookRepository.getBookByThirdPartyBookKey(key)
        if (book == null) {
            ReaderLogger.debug(TAG, "handleClickDownloadLink: book is null")
            // A key the repository has no state for counts as Idle.
            val downloadState = bookRepository.getThirdPartyBookDownloadState(key) ?: ThirdPartyBookDownloadState.Idle
            ReaderLogger.debug(TAG, "handleClickDownloadLink: state=$downloadState")
            // Replacing the whole value switches the key, so the collectors now ignore events for
            // the previous link.
            downloadAddFlowDataFlow.value = DownloadAddFlowData(
                key = key,
                downloadInfo = downloadInfo,
                state = downloadState
            )
            when (downloadState) {
                ThirdPartyBookDownloadState.Idle -> {
                    ReaderLogger.debug(TAG, "handleClickDownloadLink: downloadThirdPartyBook when state is Idle")
                    showConfirmToDownloadDialog(downloadInfo, key)
                }

                is ThirdPartyBookDownloadState.Downloading -> {
                    ReaderLogger.debug(TAG, "handleClickDownloadLink: already downloading state=$downloadState")
                }

                is ThirdPartyBookDownloadState.DownloadSuccess -> {
                    ReaderLogger.debug(TAG, "handleClickDownloadLink: download success, import book")
                    importDownloadedBook(key, downloadState.filePath)
                }

                is ThirdPartyBookDownloadState.DownloadFailed -> {
                    ReaderLogger.debug(TAG, "handleClickDownloadLink: downloadThirdPartyBook when state is DownloadFailed")
                    showConfirmToDownloadDialog(downloadInfo, key)
                }

                ThirdPartyBookDownloadState.Canceled -> {
                    ReaderLogger.debug(TAG, "handleClickDownloadLink: downloadThirdPartyBook when state is Canceled")
                    showConfirmToDownloadDialog(downloadInfo, key)
                }
            }
        } else {
            ReaderLogger.debug(TAG, "handleClickDownloadLink: book not null")
            // Uses the library book's local file as the success path. From here the button state
            // follows that book.
            downloadAddFlowDataFlow.value = DownloadAddFlowData(
                key = key,
                downloadInfo = null,
                state = ThirdPartyBookDownloadState.DownloadSuccess(book.localFilePath),
                book = book
            )
        }
    }

    /**
     * Fires page-loaded analytics only on the first load after loadPageData, even if the web view
     * reports several loads.
     */
    fun onWebViewLoaded() {
        ReaderLogger.debug(TAG, "onWebViewLoaded: hasAnalyticsPageLoaded=$hasAnalyticsPageLoaded")
        if (!hasAnalyticsPageLoaded) {
            hasAnalyticsPageLoaded = true
            AnalyticsManager.getTypedService(BookEventTracker::class.java)
                .trackPageLoaded(params?.thirdPartySource?.sourceName.orEmpty())
            AnalyticsUtil.trackShow("rdify_ainvest_bookDetail")
        }
    }

    /**
     * False when params, their source or their URL is missing.
     */
    fun isAnnasBookSource(): Boolean {
        val source = params?.thirdPartySource
        val webUrl = params?.webUrl
        return source != null && webUrl != null && isAnnasArchiveSource(source, webUrl)
    }

    /**
     * The message carries the file type's extension. The single button only logs, and the alert is
     * recorded after the dialog is posted.
     */
    fun showUnSupportedFileTypeDialog(fileType: BookFileType) {
        ReaderLogger.debug(TAG, "showUnSupportedFileTypeDialog: fileType=$fileType")
        val message = appContext.getString(R.string.str_files_are_not_supported, fileType.extension)
        val dialogState = DialogUiState(
            dialogId = "unsupported_file_type_dialog",
            title = TextStyle.primaryStyle.copy(
                text = TextSpec.FromResource(R.string.str_unsupported_file_type)
            ),
            description = TextStyle.secondaryStyle.copy(
                text = TextSpec.FromString(message)
            ),
            positiveBtnUiState = ButtonState.primary.copy(text = TextSpec.FromResource(R.string.str_confirm)) {
                ReaderLogger.debug(TAG, "UnSupportedFileTypeDialog click confirm")
            }
        )
        postDialogSpec(dialogState)
        AnalyticsManager.getTypedService(BookEventTracker::class.java)
            .trackUnsupportedAlert(fileType, params?.thirdPartySource?.sourceName.orEmpty())
    }

    companion object {

        // For Chinese locales, Anna's Archive pages are opened on the "zh." host.
        fun resolveAnnasUrl(source: BookSource.ThirdPartySource, webUrl: String): String {
            // Only the language code is compared, so any locale whose language starts with "zh"
            // takes the rewrite.
            val language = Locale.getDefault().language
            if (!language.startsWith("zh")) {
                return webUrl
            }

            if (!isAnnasArchiveSource(source, webUrl)) return webUrl

            // A host H that contains annas-archive and lacks the "zh." prefix becomes zh.H, with
            // path and query kept.
            return try {
                val uri = Uri.parse(webUrl)
                val host = uri.host ?: return webUrl

                // A source can match on id or name alone, so the host is checked again before it
                // is rewritten. A host that already starts with "zh." is returned unchanged, so
                // the rewrite never doubles the prefix.
                if (!host.contains("annas-archive")) return webUrl
                if (host.startsWith("zh.")) return webUrl

                uri.buildUpon()
                    .authority("zh.$host")
                    .build()
                    .toString()
            } catch (e: Exception) {
                webUrl
            }
        }

        /**
         * True if the id matches, if the name matches ignoring case, or if the URL contains the
         * marker ignoring case. Every call logs its inputs.
         */
        fun isAnnasArchiveSource(source: BookSource.ThirdPartySource, webUrl: String): Boolean {
            ReaderLogger.debug(
                "ThirdPartyBookDetailViewModel",
                "sourceId:${source.sourceId}, sourceName:${source.sourceName}, webUrl:$webUrl"
            )
            return source.sourceId == "annas_archive"
                    || source.sourceName.equals("Anna's Archive", ignoreCase = true)
                    || webUrl.contains("annas-archive", ignoreCase = true)
        }
    }
}
