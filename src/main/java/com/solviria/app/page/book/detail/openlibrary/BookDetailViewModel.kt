/*
 * Drives the detail page for a book picked from search results, and lets the user save it to the
 * bookshelf or open it. loadPageData resets state, starts watching the display book list, looks up
 * the search result and any local copy by s3Id, and publishes a BookDetailUiState. The UI state
 * carries a listener that routes the bottom button click into handleClickAddToBookshelfBtn, which
 * adds, retries conversion, opens the reader or ignores the click according to addState.
 * searchBookInfo, localBook and addToBookShelfState are shared state; most changes to them are
 * followed by updateBookDetailUiState, which rebuilds the state and compares old and new book
 * status to show a prompt that hides itself. While an add is in flight, closing the page shows a
 * confirmation dialog instead of leaving.
 */
package com.solviria.app.page.book.detail.openlibrary

import analytics.AnalyticsManager
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.search.ui.SearchBookItemUiState as CardViewModel
import com.solviria.data.model.book.BookSource
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import com.solviria.app.moduleaccessor.reader.ReaderLauncher.ReaderLaunchParam
import com.solviria.app.page.book.detail.BaseBookDetailViewModel
import com.solviria.app.page.book.detail.openlibrary.uistate.AddToBookShelfState
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import com.solviria.app.page.book.detail.openlibrary.uistate.toUiState
import com.solviria.app.resource.R
import app.image.source.ButtonState
import app.image.source.DialogUiState.ShowDialogUiState as DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import app.navigation.NavCommand
import app.ui.state3.AddResultPromptUiState
import app.ui.state3.BookPageUiState
import tracking.BookEventTracker

/**
 * bookRepository supplies the local copy of the book, performs the add and the conversion retry,
 * and emits the display book list that keeps localBook current.
 */
class BookDetailViewModel(
    appContext: Context,
    searchBooksRepository: ISearchBooksRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderLauncher,
) : BaseBookDetailViewModel<BookDetailFragment.Params>(appContext, searchBooksRepository) {
    /**
     * Reads the base class tag on each access.
     */
    private val TAG: String get() = tag


    /**
     * Set once per load, carrying only showMoreEditions from the params.
     */
    private val pageUiStateMutable = MutableLiveData<BookPageUiState>()
    val pageUiState: LiveData<BookPageUiState> = pageUiStateMutable
    /**
     * Null after resetData and until the first UI state is built for the current book.
     */
    private val bookDetailUiStateMutable = MutableLiveData<BookDetailUiState?>()
    val bookDetailUiState: LiveData<BookDetailUiState?> = bookDetailUiStateMutable
    /**
     * Each show and each hide of the add result prompt is posted as a new Event.
     */
    private val addResultPromptMutable = MutableLiveData<Event<AddResultPromptUiState>>()
    val addResultPrompt: LiveData<Event<AddResultPromptUiState>> = addResultPromptMutable

    private var searchBookInfo: SearchBookInfo? = null //页面使用的搜索结果中的书籍信息
    private var localBook: Book? = null //添加到显示全部书籍列表中的书籍，用于展示刷新状态
    /**
     * The list observer drops every emission while this is false, so list changes that arrive
     * before loadPageData finishes are ignored.
     */
    private var pageDataLoaded = false //页面数据是否已经加载

    /**
     * Holds the single collector of the display book list; setupObserve cancels the previous one
     * before launching, so only one runs at a time.
     */
    private var settingJob: Job? = null
    /**
     * Tracks this page's own add request; it is passed into toUiState, and ADDING blocks leaving
     * the page.
     */
    private var addToBookShelfState = AddToBookShelfState.IDLE

    override fun loadPageData(params: BookDetailFragment.Params) {
        super.loadPageData(params)
        resetData() //需要先重置数据
        setupObserve() //需要在searchBookInfo和localBook赋值之前初始化

        pageUiStateMutable.value = BookPageUiState(showMoreEditions = params.showMoreEditions)

        // If the search result for this searchKey and s3Id cannot be found, the page navigates
        // back and pageDataLoaded stays false.
        val s3Id = params.s3Id
        val searchBookInfoByS3Id = searchBooksRepository.getSearchBookInfoByS3Id(params.searchKey, s3Id)
        if (searchBookInfoByS3Id == null) {
            ReaderLogger.debug(TAG, "loadPageData: searchBookInfo is null")
            postFragmentNavigation(NavCommand.Back)
            return
        }

        searchBookInfo = searchBookInfoByS3Id
        // Null when the book has never been added to the bookshelf.
        localBook = bookRepository.getBookByS3Id(s3Id)

        updateBookDetailUiState()
        // Set only after the first UI state is built, so observer updates then work on a fully
        // initialised page.
        pageDataLoaded = true
    }

    /**
     * Sends the back event through onCloseClick, so back and close share the same leave check, and
     * returns true.
     */
    override fun isAutoRecreate(): Boolean {
        ReaderLogger.debug(TAG, "handleBackEvent")
        onCloseClick()
        //当前页处理
        return true
    }

    /**
     * For another edition card, takes nativeUUID and s3Id from the card, keeps searchKey and
     * showMoreEditions from the old params, and fixes the source to the OpenLibrary source name.
     */
    override fun createParamsFor(oldParams: BookDetailFragment.Params, uiState: CardViewModel): BookDetailFragment.Params {
        //切换到其他书籍的详情页，需要使用新书籍的参数
        return BookDetailFragment.Params(
            uiState.nativeUUID,
            oldParams.searchKey,
            uiState.s3Id,
            BookSource.OpenLibrarySource.sourceName,
            oldParams.showMoreEditions
        )
    }

    override fun isCurrentOpenLibraryBook(): Boolean {
        return true
    }

    /**
     * Only an add in flight blocks leaving; IDLE, ADD_SUCCESS and ADD_FAILED all allow it.
     */
    override fun isLeavingAllowed(): Boolean {
        return addToBookShelfState != AddToBookShelfState.ADDING
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // Tracked on every resume, not just the first.
        AnalyticsUtil.trackShow("rdify_ainvest_bookDetail")
    }

    /**
     * 处理点击保存到书架按钮
     */
    private fun handleClickAddToBookshelfBtn(bookDetailUiState: BookDetailUiState, searchBookInfo: SearchBookInfo, localBook: Book?) {
        val s3Id = searchBookInfo.s3Id
        // Without an s3Id nothing is tracked and nothing is done.
        if (s3Id.isNullOrEmpty()) {
            ReaderLogger.error(TAG, "handleClickAddToBookshelfBtn: searchBookInfoS3Id is null")
            return
        }

        val bookEventTracker = AnalyticsManager.getTypedService(BookEventTracker::class.java)
        // Uses the first listed file type, or UNKNOWN when the list is empty; these events are
        // tracked on every click, whatever the addState.
        val bookFileType = searchBookInfo.bookFileTypeList.getOrNull(0) ?: BookFileType.UNKNOWN
        bookEventTracker.trackDownloadConfirm(bookFileType, searchBookInfo.storeName)
        AnalyticsUtil.trackClick("rdify_ainvest_bookDetail_bottomActionBar_saveToLibraryBtn")

        // The addState comes from the UI state handed in by the listener, i.e. the state the
        // button showed when clicked.
        val addState = bookDetailUiState.addState
        ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: addState=$addState")

        // IDLE, ADD_FAILED and ADDED_DELETED start a new add; ADDING_TO_BOOKSHELF and
        // ADDED_CONVERTING ignore repeat clicks; a converted book opens in the reader; a failed
        // conversion is retried.
        when (addState) {
            AddState.IDLE -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: never added")
                addToBookshelf(s3Id)
            }

            AddState.ADDING_TO_BOOKSHELF -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: is adding to bookshelf")
            }

            AddState.ADD_FAILED -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: never add failed")
                addToBookshelf(s3Id)
            }

            AddState.ADDED_CONVERTING -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: added and converting")
            }

            AddState.ADDED_CONVERT_SUCCESS -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: added and convert success")
                // The reader needs a bookId, so a missing local copy only logs.
                if (localBook == null) {
                    ReaderLogger.error(TAG, "handleClickAddToBookshelfBtn: added and convert success but localBook is null")
                    return
                }
                navigateToReaderOrBookLoadingPage(localBook.bookId)
            }

            AddState.ADDED_DELETED -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: added but deleted bookId=${localBook?.bookId}")
                addToBookshelf(s3Id)
            }

            AddState.ADDED_CONVERT_FAILED -> {
                ReaderLogger.debug(TAG, "handleClickAddToBookshelfBtn: added but convert failed")
                if (localBook == null) {
                    ReaderLogger.error(TAG, "handleClickAddToBookshelfBtn: added and convert failed but localBook is null")
                    return
                }
                //添加到书籍列表后只可能是在转换失败的时候，才需要重试
                retryWhenConvertFailed(localBook)
            }
        }

    }

    /**
     * 从搜索结果添加到书架
     */
    private fun addToBookshelf(s3Id: String) {
        ReaderLogger.debug(TAG, "addToBookshelf")
        viewModelScope.launch {
            // State moves to ADDING before the repository call, so isLeavingAllowed returns false
            // for the whole call.
            updateAddToBookShelfState(AddToBookShelfState.ADDING)
            //更新添加到书架按钮，页面不可以退出
            updateBookDetailUiState()
            val result = bookRepository.addOpenLibraryBookToBookshelf(s3Id)
            ReaderLogger.debug(TAG, "addToBookshelf: result=$result")
            // If the page switched to another book while waiting, the result is dropped and the
            // new book's state is left as its own load set it.
            if (params?.s3Id != s3Id) return@launch
            if (result is Result.Success) {
                updateAddToBookShelfState(AddToBookShelfState.ADD_SUCCESS)
                // The returned book becomes the local copy, so the next UI state reflects its
                // bookStatus.
                localBook = result.data
                ReaderLogger.debug(TAG, "addToBookshelf: bookStatus=${localBook?.bookStatus}")
                //添加完成后，更新添加到书架按钮
                updateBookDetailUiState()
                // The success prompt is shown here only when conversion already finished;
                // otherwise it comes later from checkAndShowAddSuccessPrompt once the observed
                // status moves to NORMAL.
                if (localBook?.isBookConvertSuccess() == true) {
                    ReaderLogger.debug(TAG, "addToBookshelf: added success and convert success")
                    showPromptAndDelayHide({ showAddResultPrompt(true) })
                }
            } else {
                // On failure localBook is left unchanged and a failure prompt is shown for 1500
                // ms.
                updateAddToBookShelfState(AddToBookShelfState.ADD_FAILED)
                updateBookDetailUiState()
                showPromptAndDelayHide({ showAddResultPrompt(false) })
            }
        }
    }

    /**
     * 在转换失败的情况下，重试
     */
    private fun retryWhenConvertFailed(localBook: Book) {
        ReaderLogger.debug(TAG, "retryWhenConvertFailed")
        // The book passed in is the one captured at click time; the UI refresh runs after the
        // repository call returns.
        viewModelScope.launch {
            bookRepository.retryWhenBookConvertFailed(localBook)
            updateBookDetailUiState()
        }
    }

    private fun setupObserve() {
        ReaderLogger.debug(TAG, "setupObserve")

        settingJob?.cancel()
        settingJob = viewModelScope.launch {
            //监听书籍列表变化，用于更新本地书籍的状态
            bookRepository.getAllDisplayBookListWrapperFlow().collect {
                // Emissions before loadPageData finishes are skipped, not queued.
                if (!pageDataLoaded) {
                    ReaderLogger.debug(TAG, "allDisplayBookListWrapperFlow changed but page data not loaded")
                    return@collect
                }
                // s3Id is read from params on each emission, so the observer follows whichever
                // book the page now shows.
                val s3Id = params?.s3Id
                if (s3Id.isNullOrEmpty()) {
                    ReaderLogger.warn(TAG, "s3Id is null or empty")
                    return@collect
                }
                // Takes the first book with the same s3Id; when none matches, localBook keeps its
                // previous value.
                val matchedBook = it.books.firstOrNull { book -> book.s3Id == s3Id }
                if (matchedBook != null) {
                    localBook = matchedBook
                    updateBookDetailUiState()
                } else {
                    ReaderLogger.warn(TAG, "not find matched book by s3Id=$s3Id")
                }
            }
        }
    }

    /**
     * 更新页面UI状态
     */
    private fun updateBookDetailUiState() {
        ReaderLogger.debug(TAG, "updateBookDetailUiState")
        // Does nothing until a search result has been loaded.
        val searchBookInfo = searchBookInfo ?: return
        // The old state is read before the new one is posted so the status comparison below sees
        // the change.
        val oldBookDetailUiState = bookDetailUiState.value
        val newBookDetailUiState = searchBookInfo.toUiState(appContext, localBook, addToBookShelfState)
        // The retry action closes the page through the same leave check as the close button.
        newBookDetailUiState.retryAction = onCloseClick

        // searchBookInfo is captured when the state is built, while localBook is read from the
        // property when the click happens.
        newBookDetailUiState.uiStateListener = {
            handleClickAddToBookshelfBtn(it, searchBookInfo, localBook)
        }

        bookDetailUiStateMutable.postOrSetValue(newBookDetailUiState)
        checkAndShowAddSuccessPrompt(oldBookDetailUiState, newBookDetailUiState)
    }

    /**
     * 检查并显示用户添加书籍成功提示
     */
    private fun checkAndShowAddSuccessPrompt(oldUiState: BookDetailUiState?, newUiState: BookDetailUiState) {
        val oldBookState = oldUiState?.bookStatus
        val newBookState = newUiState.bookStatus

        ReaderLogger.debug(TAG, "checkAndShowAddSuccessPrompt: oldBookState=$oldBookState, newBookState=$newBookState")

        // The first state after a reset has no predecessor, so it never triggers a prompt.
        if (oldUiState == null) return
        // Only a move out of PENDING_CONVERSION or CONVERTING triggers a prompt: CONVERTING to
        // NORMAL shows success, CONVERTING to CONVERT_FAILED shows failure, and any other pair
        // shows nothing.
        if (
            (oldUiState.bookStatus == BookStatus.PENDING_CONVERSION || oldUiState.bookStatus == BookStatus.CONVERTING)
            &&
            newUiState.bookStatus == BookStatus.NORMAL) {
            //转换中=>转换成功
            showPromptAndDelayHide({
                showAddResultPrompt(true)
            })
        } else if (
            (oldUiState.bookStatus == BookStatus.PENDING_CONVERSION || oldUiState.bookStatus == BookStatus.CONVERTING)
            &&
            newUiState.bookStatus == BookStatus.CONVERT_FAILED) {
            //转换中=>转换失败
            showPromptAndDelayHide({
                showAddResultPrompt(false)
            })
        }
    }

    /**
     * 更新添加到书架状态
     */
    private fun updateAddToBookShelfState(state: AddToBookShelfState) {
        ReaderLogger.debug(TAG, "updateAddToBookShelfState: state=$state")
        // Only stores the state; callers refresh the UI themselves afterwards.
        addToBookShelfState = state
    }

    /**
     * Held as a function value, it is also handed to each UI state as retryAction.
     */
    private val onCloseClick: () -> Unit = {
        ReaderLogger.debug(TAG, "click close btn: addToBookShelfState=$addToBookShelfState")
        if (isLeavingAllowed()) {
            postFragmentNavigation(NavCommand.Back)
        } else {
            // 正在添加书架，弹窗确认是否离开
            showConfirmToLeavePageDialog()
        }
    }

    /**
     * 显示确认离开页面弹窗
     */
    private fun showConfirmToLeavePageDialog() {
        ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog")
        val searchBookInfo = searchBookInfo ?: return //如果这里查不到searchBookInfo，状态肯定也不对，不做处理
        val title = appContext.getString(R.string.str_leaving_now_will_cancel_the_download)
        val message = appContext.getString(R.string.str_leaving_now_will_cancel_the_download_desc)
        // Same first-file-type fallback as the click tracking; the source falls back to an empty
        // string when params is null.
        val bookFileType = searchBookInfo.bookFileTypeList.getOrNull(0) ?: BookFileType.UNKNOWN
        AnalyticsManager.getTypedService(BookEventTracker::class.java).trackCancelDownloadAlert(bookFileType, params?.bookSource ?: "")
        // Confirm posts back navigation and then tracks leaving; continue only tracks the
        // dismissal.
        postDialogSpec(DialogUiState(
            dialogId = DIALOG_ID_CONFIRM_TO_LEAVE_PAGE_DIALOG,
            title = TextStyle.primaryStyle.copy(text = TextSpec.FromString(title)),
            description = TextStyle.secondaryStyle.copy(text = TextSpec.FromString(message)),
            positiveBtnUiState = ButtonState.dark.copy(
                text = TextSpec.FromResource(R.string.str_confirm_to_exit),
                onClick = {
                    ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog click confirm")
                    postFragmentNavigation(NavCommand.Back)
                    AnalyticsManager.getTypedService(BookEventTracker::class.java).trackLeaveConfirm(bookFileType, params?.bookSource ?: "")
                }
            ),
            negativeBtnUiState = ButtonState.negative.copy(
                text = TextSpec.FromResource(R.string.str_continue_download),
                onClick = {
                    ReaderLogger.debug(TAG, "showConfirmToLeavePageDialog click cancel")
                    AnalyticsManager.getTypedService(BookEventTracker::class.java).trackCloseAlert(bookFileType, params?.bookSource ?: "")
                }
            )
        ))
    }

    /**
     * 导航到阅读器或书籍加载页面
     */
    private fun navigateToReaderOrBookLoadingPage(bookId: String) {
        ReaderLogger.debug(TAG, "navigateToReaderOrBookLoadingPage: bookId=$bookId")
        // Hands the launch to the reader module with this view model and the local bookId.
        readerModuleAccessor.launchFromViewModel(this, ReaderLaunchParam(bookId = bookId))
    }

    /**
     * 显示添加结果提示
     */
    private fun showAddResultPrompt(addSuccess: Boolean) {
        ReaderLogger.debug(TAG, "showAddResultPrompt")
        // Icon and text are both chosen by addSuccess.
        addResultPromptMutable.value = Event(
            AddResultPromptUiState(
                show = true,
                success = addSuccess,
                iconResId = if (addSuccess) com.solviria.app.R.drawable.ic_import_success else com.solviria.app.R.drawable.ic_import_failed,
                promptText = TextSpec.FromResource(if (addSuccess) R.string.str_added_to_library else R.string.str_failed_to_download_tap_to_retry)
            ))
    }

    /**
     * 隐藏添加结果提示
     */
    private fun hideAddResultPrompt() {
        ReaderLogger.debug(TAG, "hideAddResultPrompt")
        // A hide carries only show = false, leaving the other fields at their defaults.
        addResultPromptMutable.value = Event(
            AddResultPromptUiState(
                show = false
            )
        )
    }

    /**
     * 显示提示，延迟一段时间后隐藏
     */
    private fun showPromptAndDelayHide(beforeDelayBlock: () -> Unit, afterDelayBlock: (() -> Unit)? = null) {
        ReaderLogger.debug(TAG, "showPromptAndDelayHide")
        // Each call runs in its own coroutine, so two calls within the delay each schedule their
        // own hide.
        viewModelScope.launch {
            beforeDelayBlock()
            // Waits PROMPT_DELAY_HIDE_TIME, 1500 ms, before hiding.
            delay(PROMPT_DELAY_HIDE_TIME)
            hideAddResultPrompt()
            afterDelayBlock?.invoke()
        }
    }

    /**
     * 取消所有任务
     */
    private fun cancelAllJobs() {
        ReaderLogger.debug(TAG, "cancelAllJobs")
        // Only the list observer is cancelled; add, retry and prompt coroutines keep running in
        // viewModelScope.
        settingJob?.cancel()
    }

    /**
     * 重置数据
     */
    private fun resetData() {
        ReaderLogger.debug(TAG, "resetData")
        cancelAllJobs()
        // localBook is not cleared here; loadPageData reassigns it once the search result is
        // found.
        pageDataLoaded = false
        searchBookInfo = null
        bookDetailUiStateMutable.value = null
        updateAddToBookShelfState(AddToBookShelfState.IDLE)
    }

    companion object {
        private const val DIALOG_ID_CONFIRM_TO_LEAVE_PAGE_DIALOG = "confirm_to_leave_page_dialog"
        /**
         * Display time of the add result prompt, in milliseconds.
         */
        private const val PROMPT_DELAY_HIDE_TIME = 1500L
    }
}
