package com.solviria.app.page.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.reader.preference.ReaderPreference
import app.image.source.HideDialogState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import android.content.Context
import app.livedata.Event
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.recommend.IRecommendRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteDispatcher
import com.solviria.app.data.router.action.UiActionDispatcher
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.moduleaccessor.reader.ReaderLauncher
import kotlinx.coroutines.flow.drop
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.resource.R as ResR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import app.ui.state.HomeAllBookListUiState
import com.solviria.app.extensions.toHomeItemState
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.data.model.share.ShareInfo
import androidx.lifecycle.LiveData
import app.ui.state.HomeCategoryUiState
import app.ui.state.HomeRecommendBookUiState
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.page.category.BookAllCategoryActivity
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import kotlinx.coroutines.flow.MutableStateFlow
import android.net.Uri
import app.ui.state.UiState
import app.ui.state.ShowImportChoiceDialogUiState
import app.ui.state.HideImportChoiceDialogUiState
import com.solviria.app.page.computer.ComputerImportGuideActivity
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.textimport.TextImportActivity

/**
 * Home and library tabs. nowMillis reads the server time afresh on each call.
 */
class HomeViewModel(
    val appContext: Context,
    val userRepository: IUserRepository,
    val serverConfigRepository: IServerConfigRepository,
    val bookRepository: IBookRepository,
    val readerLauncher: ReaderLauncher,
    val routeDispatcher: RouteDispatcher,
    val uiActionDispatcher: UiActionDispatcher,
    val ttsRepository: ITtsRepository,
    val appConfigRepository: IAppConfigRepository,
    val searchBooksRepository: ISearchBooksRepository,
    val recommendRepository: IRecommendRepository,
    val readingStatRepository: IReadingStatRepository,
    val shareUserCase: ShareUserCase,
    val appPreference: IAppPreference,
    val nowMillis: () -> Long,
) : BaseViewModel() {

    /** Outcome of a batch share, posted to [batchShareResultLiveData]. */
    enum class BathShareResult { Success, Canceled, UploadFailed }

    val context: Context get() = appContext

    val logTag: String get() = tag

    val readerModuleAccessor: ReaderLauncher get() = readerLauncher

    /** Pull-to-refresh state of the home list. */
    val refreshingLiveData = MutableLiveData<Boolean>()

    /** One-shot dialog states of the book list, such as the share progress dialog. */
    val bookDialogLiveData = MutableLiveData<Event<Any>>()

    val batchShareResultLiveData = MutableLiveData<Event<BathShareResult>>()

    /** Books picked for the current share, example books included. */
    val pendingShareBooks = mutableListOf<Book>()

    fun resetLoadingState() = hideLoading()

    fun showLoadingState() = showLoading()

    fun showToastRes(resId: Int) = showToastResource(resId)

    fun postShareResult(result: BathShareResult) {
        // The pending books belong to the share that just ended.
        pendingShareBooks.clear()
        batchShareResultLiveData.postOrSetValue(Event(result))
    }

    fun notifyBatchShareResult(result: BathShareResult) = postShareResult(result)

    fun getErrorMessage(result: Result.Failed): String =
        result.errorMsg ?: context.getString(R.string.global_error_tip)

    /** Playback bar of the home page, fed by the TTS repository. */
    val ttsControlBarViewModel = TtsControlBarViewModel(appContext, this, bookRepository, ttsRepository, readerLauncher)

    /** A value asks the activity to show the review-rating dialog. */
    val refreshEvent = MutableLiveData<Event<Unit>>()

    /** A value asks the activity to open the system file picker. */
    val loadingEventLiveData = MutableLiveData<Event<Unit>>()

    /** Show or hide states of the import-choice dialog. */
    val navigationEventLiveData = MutableLiveData<Event<UiState>>()

    /** Whether the import-choice dialog offers the online search entry. */
    val chooseType = MutableStateFlow(true)

    /** Whether the bottom tab bar is shown; follows the tab-bar setting. */
    val pinnedVisible = MutableLiveData(true)

    private var pendingTabIndex: Int? = null
    private var pendingImportUri: Uri? = null

    /**
     * Starts the page: the playback bar, the tab-bar setting and, on first start, a pending shared
     * file or book link.
     */
    fun initPageData(isFirst: Boolean) {
        ttsControlBarViewModel.initObserver()
        viewModelScope.launch {
            appConfigRepository.showHomeTabBar.collect { pinnedVisible.value = it }
        }
        if (isFirst) consumePendingIntentData()
    }

    fun saveCurrentTabIndex(index: Int) {
        pendingTabIndex = index
    }

    /** The tab index saved when the page last paused, or null before any pause. */
    fun getPendingGroupId(): Int? = pendingTabIndex

    /** A file shared from another app: it is imported as a user book. */
    fun setImportUri(uri: Uri) {
        pendingImportUri = uri
        consumePendingIntentData()
    }

    /** A shared book link: the book is opened in the reader. */
    fun setNavigateBookId(bookId: String) {
        keyword = bookId.takeIf { it.isNotEmpty() }
    }

    private fun consumePendingIntentData() {
        pendingImportUri?.let { uri ->
            pendingImportUri = null
            handleSelectFile(listOf(uri))
        }
    }

    /** Picked or shared files are imported as user books. */
    fun handleSelectFile(uris: List<Uri>) {
        if (uris.isEmpty()) return
        bookRepository.importBooks(
            appContext,
            uris.map { IBookRepository.ImportBookParams.createUserImportParams(appContext, it) }
        )
    }

    /** Shows the review-rating dialog once, after a reading session marked it pending. */
    fun checkReviewRatingDialog() {
        viewModelScope.launch {
            if (ReaderPreference.hasReviewRatingPromptShown() || !ReaderPreference.isReviewRatingPromptPending()) return@launch
            ReaderPreference.clearReviewRatingPromptPending()
            ReaderPreference.markReviewRatingPromptShown()
            refreshEvent.value = Event(Unit)
        }
    }

    fun onReviewRatingSelected(rating: Float) {
        ReaderLogger.info(logTag, "onReviewRatingSelected: rating=$rating")
    }

    /** Low ratings come with a feedback text, sent like the feedback page does. */
    fun submitReviewFeedback(feedback: String, rating: Float) {
        viewModelScope.launch {
            val result = userRepository.feedbacks("", feedback, rating.toString())
            ReaderLogger.info(logTag, "submitReviewFeedback: result=$result")
        }
    }

    /** Opens the import-choice dialog. */
    fun onImportBooksClick() {
        navigationEventLiveData.value = Event(
            ShowImportChoiceDialogUiState(
                onSearchForBooksOnlineAction = { postNavigateActivity(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList()))) },
                onImportFromFileClickAction = { loadingEventLiveData.value = Event(Unit) },
                onImportFromComputerClickAction = {
                    postNavigateActivity(ComputerImportGuideActivity.createIntent())
                },
            )
        )
    }

    /** Recommended books of the classics section (6 demo items until data arrives). */
    val groupListLiveData = MutableLiveData<List<HomeRecommendBookUiState>>(HomeRecommendBookUiState.createDemoList(6))

    val recommendBookListUiState: LiveData<List<HomeRecommendBookUiState>> get() = groupListLiveData

    /** Book categories (4 demo items until data arrives). */
    val groupItems = MutableLiveData<List<HomeCategoryUiState>>(HomeCategoryUiState.createDemoList(4))

    val bookCategories: LiveData<List<HomeCategoryUiState>> get() = groupItems

    private var recommendObserved = false

    /** Maps the repository's recommend and category lists into the section states, once. */
    fun observeRecommendData() {
        if (recommendObserved) return
        recommendObserved = true
        viewModelScope.launch { recommendRepository.recommendInfoListWrapperFlow.collect(RecommendBookCollector(this@HomeViewModel)) }
        viewModelScope.launch { recommendRepository.bookCateListWrapperFlow.collect(BookCategoryCollector(this@HomeViewModel)) }
    }

    fun onCategorySelected(category: BookCategoryInfo) {
        postNavigateActivity(BookAllCategoryActivity.createLaunchRequest(category))
    }

    fun onClickAllCategory() {
        postNavigateActivity(BookAllCategoryActivity.createLaunchRequest(null))
    }

    fun openRecommendBookDetail(book: RecommendBookInfo) {
        postNavigateActivity(RecommendBookDetailActivity.createIntent(book))
    }

    // ---- Library list ----

    /** A shared book link waiting for its book to appear in the list; it then opens in the reader. */
    var keyword: String? = null
        private set

    fun setSearchText(bookId: String?) {
        keyword = bookId
    }

    /** A shared file waiting to be imported when the page first resumes. */
    var uri: Uri? = null
        private set

    fun setPendingImportUri(uri: Uri?) {
        this.uri = uri
    }

    var isFirstResume: Boolean = true

    fun selectFileFromSystem(uri: Uri) = handleSelectFile(listOf(uri))

    /** Whether the book list has loaded at least once. */
    val allBooksLoaded = MutableLiveData(false)

    fun allBooksJob(loaded: Boolean) {
        allBooksLoaded.value = loaded
    }

    var displayMode: HomeAllBookDisplayMode = HomeAllBookDisplayMode.default()

    /** The whole library list as shown. */
    val dialogState = MutableLiveData<HomeAllBookListUiState>()

    val allBookListUiState: LiveData<HomeAllBookListUiState> get() = dialogState

    /** Position of each book in [dialogState], by book id. */
    val bookIndexMap = LinkedHashMap<String, Int>()

    val collator: MutableMap<String, Int> get() = bookIndexMap

    /** Whether editing (selection) can start: only with books in the list. */
    val isEditEnabledLive = MutableLiveData(false)

    /** True while books are being selected. */
    val selectionFlow = MutableStateFlow(false)

    private val checkedBookIds = LinkedHashSet<String>()
    private var latestBooks: List<Book> = emptyList()
    private var updateBooksJob: Job? = null

    fun isSelectionMode(): Boolean = selectionFlow.value

    /** Rebuilds the list state off the main thread; a newer list cancels an older rebuild. */
    fun updateAllBooks(books: List<Book>) {
        latestBooks = books
        checkedBookIds.retainAll(books.map { it.bookId }.toSet())
        updateBooksJob?.cancel()
        val ref = Ref.ObjectRef<List<Book>>().apply { element = books }
        val mode = displayMode
        updateBooksJob = viewModelScope.launch(Dispatchers.Default) { updateAllBooksToUiState(this@HomeViewModel, ref, mode) }
    }

    fun selectMode() {
        isEditEnabledLive.value = latestBooks.isNotEmpty()
        if (latestBooks.isEmpty() && selectionFlow.value) selectionFlow.value = false
    }

    fun toBookUiState(book: Book, mode: HomeAllBookDisplayMode): HomeAllBookUiState =
        book.toHomeItemState(
            displayMode = mode,
            isEditMode = selectionFlow.value,
            isChecked = checkedBookIds.contains(book.bookId),
            onItemClickAction = ::onBookItemClick,
            onItemLongClickAction = ::onBookItemLongClick,
            onRetryBtnClickAction = { onRefreshBooks() },
        )

    fun loadingVisible(book: Book, mode: HomeAllBookDisplayMode): HomeAllBookUiState = toBookUiState(book, mode)

    fun updateItem(listName: String, data: Any) = notifyItemUpdated(listName, data)

    private fun onBookItemClick(item: HomeAllBookUiState) {
        if (selectionFlow.value) {
            setBookChecked(item.bookId, !checkedBookIds.contains(item.bookId))
        } else {
            readerLauncher.launchFromViewModel(this, ReaderLauncher.ReaderLaunchParam(item.bookId))
        }
    }

    /** A long press starts selection with the pressed book checked. */
    private fun onBookItemLongClick(item: HomeAllBookUiState): Boolean {
        if (selectionFlow.value) return false
        checkedBookIds.add(item.bookId)
        selectionFlow.value = true
        updateAllBooks(latestBooks)
        return true
    }

    fun setBookChecked(bookId: String, checked: Boolean) {
        if (checked) checkedBookIds.add(bookId) else checkedBookIds.remove(bookId)
        updateAllBooks(latestBooks)
    }

    /** Leaves selection and unchecks every book. */
    fun clearAllSelect() {
        checkedBookIds.clear()
        selectionFlow.value = false
        updateAllBooks(latestBooks)
    }

    /** The group whose books are shown, or null for the whole library. */
    var selectedGroupId: Int? = null

    fun refreshGroups() {
        viewModelScope.launch { bookRepository.libraryGroupRepository.getAllDisplayGroupList(true) }
    }

    fun onRefreshBooks() {
        bookRepository.refreshDisplayBookList()
    }

    fun getFailedMessage(result: Result.Failed): String = getErrorMessage(result)

    /** Reading time changed: the reading-stats section reloads. */
    val readingStatsChanged = MutableLiveData<Event<Unit>>()

    fun onCompleteAction() {
        readingStatsChanged.postValue(Event(Unit))
    }

    // ---- Deleting and pinning ----

    private fun deleteDialog(
        dialogId: String,
        message: TextSpec,
        positiveText: Int,
        onConfirm: (() -> Unit)?,
    ) {
        postDialog(
            DialogUiState.ShowDialogUiState(
                dialogId = dialogId,
                title = TextStyle.primaryStyle.copy(text = message),
                positiveBtnUiState = ButtonState.primary.copy(
                    text = TextSpec.FromResource(positiveText),
                    onClick = { onConfirm?.invoke() },
                ),
                negativeBtnUiState = onConfirm?.let {
                    ButtonState.secondary.copy(text = TextSpec.FromResource(ResR.string.str_cancel))
                },
            )
        )
    }

    /** Asks before deleting the selected books and groups. */
    private fun showDeleteConfirmDialog(checkedBooks: List<String>, allSelectBookIds: List<String>?, groupIds: List<Int>) {
        deleteDialog("delete_confirm_dialog", TextSpec.FromResource(ResR.string.str_delete), ResR.string.str_delete) {
            deleteSelection(allSelectBookIds ?: checkedBooks, groupIds)
        }
    }

    /** Every selected book is shared and cannot be deleted. */
    private fun showCannotDeleteDialog(allSelectBookIds: List<String>, groupIds: List<Int>) {
        ReaderLogger.info(logTag, "showCannotDeleteDialog: books=${allSelectBookIds.size}, groups=${groupIds.size}")
        deleteDialog("delete_blocked_dialog", TextSpec.FromResource(ResR.string.str_delete_all_share_files_hint), ResR.string.str_got_it, null)
    }

    /** Some books are shared: only the others are deleted, together with the selected groups. */
    private fun showPartialDeleteDialog(
        checkedBooks: List<String>,
        blockedBooks: List<ShareBook>,
        deletableBooks: List<ShareBook>,
        allSelectBookIds: List<String>,
        groupIds: List<Int>,
    ) {
        ReaderLogger.info(logTag, "showPartialDeleteDialog: checked=${checkedBooks.size}, blocked=${blockedBooks.size}, all=${allSelectBookIds.size}")
        deleteDialog("delete_partial_dialog", TextSpec.FromResource(ResR.string.str_delete_part_share_files_hint), ResR.string.str_delete) {
            deleteSelection(deletableBooks.map { it.bookId }, groupIds)
        }
    }

    private fun deleteSelection(bookIds: List<String>, groupIds: List<Int>) {
        viewModelScope.launch {
            showLoading()
            val groupResult = if (groupIds.isEmpty()) Result.Success(Unit) else bookRepository.libraryGroupRepository.deleteGroup(groupIds)
            val bookResult = if (bookIds.isEmpty()) Result.Success(true) else bookRepository.deleteBooks(bookIds)
            hideLoading()
            if (groupResult is Result.Success && bookResult is Result.Success) {
                showToastResource(ResR.string.str_delete_books_success)
                clearAllSelect()
                if (groupIds.isNotEmpty()) refreshGroups()
            } else {
                showToastResource(ResR.string.str_delete_books_failed)
            }
        }
    }

    /** Pinned: selection ends and the list is reloaded in its new order. */
    private fun onPinSuccess() {
        clearAllSelect()
        refreshGroups()
        onRefreshBooks()
    }

    // ---- Sharing ----

    /** Books to share after the disclaimer dialog; the page shows it and then calls shareAfterDisclaimer. */
    val shareDisclaimerEvent = MutableLiveData<Event<List<Book>>>()

    /** A created share link, for the page to hand to the system share sheet. */
    val shareInfoEvent = MutableLiveData<Event<ShareInfo>>()

    fun shareBooksWithOption(books: List<Book>) {
        shareDisclaimerEvent.value = Event(books)
    }

    /**
     * Checks the books' names first; books that fail the check are left out with a warning, the
     * rest are uploaded when needed and shared.
     */
    fun shareBooks(books: List<Book>) {
        viewModelScope.launch {
            showLoading()
            val (passed, blocked) = shareUserCase.sensitiveCheck(books)
            if (blocked.isNotEmpty()) showToastResource(R.string.home_default_share_warning_toast)
            if (passed.isEmpty()) {
                hideLoading()
                postShareResult(BathShareResult.Canceled)
                return@launch
            }
            HomeViewModelUploadAndShare(passed, this@HomeViewModel).run()
        }
    }

    /** Creates the share link for books already on the server. */
    fun uploadSuccessBooks(bookIds: List<String>) {
        viewModelScope.launch {
            val result = shareUserCase.createShare(bookIds)
            hideLoading()
            if (result is Result.Success) {
                shareInfoEvent.value = Event(result.data)
                postShareResult(BathShareResult.Success)
            } else {
                if (result is Result.Failed) showToast(getErrorMessage(result))
                postShareResult(BathShareResult.UploadFailed)
            }
        }
    }

    fun onImportTextClick() {
        navigationEventLiveData.value = Event(HideImportChoiceDialogUiState())
        postNavigateActivity(TextImportActivity.buildRoute())
    }

    private class TabBarStateObserver(private val model: HomeViewModel) : FlowCollector<Boolean> {
        override suspend fun emit(value: Boolean) {
            model.refreshingLiveData.postOrSetValue(value)
        }
    }

    private class LoginStateCollector(private val model: HomeViewModel) : FlowCollector<LoginType?> {

        override suspend fun emit(value: LoginType?) {
            // Only a logged-in state triggers loading; each new logged-in emission from the flow
            // loads the data again.
            if (value != null && LoginType.isLoggedIn(value)) {
                model.observeRecommendData()
                ReaderLogger.debug(model.logTag, "loadRecommendData: login state change! login=" + value)
                // Recommend data and the category list load in separate coroutines, so one failing
                // or being slow does not hold back the other.
                model.viewModelScope.launch { LoadRecommendDataAction(model)() }
                model.viewModelScope.launch { model.recommendRepository.requestBookCategoryList() }
            }
        }
    }

    fun loadRecommendData() {
        viewModelScope.launch {
            userRepository.loginTypeFlow.collect(LoginStateCollector(this@HomeViewModel))
        }
    }

    fun observeHomeTabBarState() {
        viewModelScope.launch {
            appConfigRepository.showHomeTabBar.collect(TabBarStateObserver(this@HomeViewModel))
        }
        viewModelScope.launch {
            // collectLatest cancels a recreate still in progress when a new recreate signal
            // arrives.
            // A change of the tab-bar setting after the first value rebuilds the page.
            appConfigRepository.showHomeTabBar.drop(1).collectLatest {
                ReaderLogger.debug(logTag, "observerHomeTabBarState：recreateThisPage")
                recreateThisPage()
            }
        }
    }

    /**
     * 点击创建分组弹窗
     */
    fun onClickCreateGroupMenuInner(
        warningStringLiveData: MutableLiveData<String>,
        callback: ((Int) -> Unit)? = null
    ) {
        // The text entered is kept when the start button is pressed, then passed to createGroup.
        var inputText = ""
        val dialogUIState = NewGroupDialogState(
            cancelBtnText = context.getString(R.string.dialog_button_cancel),
            submitBtnText = context.getString(R.string.dialog_button_ok),
            warningStringLiveData = warningStringLiveData,
            callback = { state, text ->
                when (state) {
                    DialogButton.Start -> {
                        inputText = text
                        viewModelScope.launch {
                            val result = bookRepository.libraryGroupRepository.createGroup(inputText)
                            hideLoading()
                            // The warning is cleared before the result is checked, so a new
                            // failure message replaces any earlier one.
                            warningStringLiveData.value = ""
                            when (result) {
                                is Result.Success -> {
                                    postDialog(HideDialogState())
                                    // Only a successful create closes the dialog and hands the new
                                    // group id to the callback; a failure keeps the dialog open
                                    // with the error shown as a warning.
                                    callback?.invoke(result.data.groupId)
                                }

                                is Result.Failed -> {
                                    warningStringLiveData.value = getErrorMessage(result)
                                }

                                else -> {
                                    // Results that are neither success nor failure show a generic
                                    // toast and leave the dialog open.
                                    showToast(context.getString(R.string.global_error_tip))
                                }
                            }
                        }
                    }

                    DialogButton.Cancel -> {
                        postDialog(HideDialogState())
                    }
                }
            }
        )
        postDialog(dialogUIState)
    }

    private fun onClickDeleteBooksBtnInner(
        checkedBookListTemp: List<String>,
        checkedGroupListTemp: List<Int>,
        allSelectBookIdList: List<String>
    ) {
        viewModelScope.launch {
            // 只选中了分组时无需预检查书籍
            if (allSelectBookIdList.isEmpty() && checkedGroupListTemp.isNotEmpty()) {
                showDeleteConfirmDialog(checkedBookListTemp, null, checkedGroupListTemp)
                return@launch
            }
            showLoading()
            // Books are prechecked and split into blocked and deletable lists; the dialog shown
            // depends on which lists are empty.
            val result = bookRepository.deletePreCheck(allSelectBookIdList)
            // The loading indicator stays up at least 200 ms after the precheck returns, even if
            // the request was quick.
            delay(200L)
            hideLoading()
            ReaderLogger.info(logTag, "onClickDeleteBooksBtnInner: deletePreCheck result=" + result)
            if (result is Result.Success) {
                val (blockedList, deletableList) = result.data
                if (blockedList.isEmpty()) {
                    showDeleteConfirmDialog(checkedBookListTemp, allSelectBookIdList, checkedGroupListTemp)
                } else if (deletableList.isEmpty()) {
                    showCannotDeleteDialog(allSelectBookIdList, checkedGroupListTemp)
                } else {
                    showPartialDeleteDialog(
                        checkedBookListTemp,
                        blockedList,
                        deletableList,
                        allSelectBookIdList,
                        checkedGroupListTemp
                    )
                }
            } else {
                // When the precheck does not succeed, the plain confirm dialog opens with every
                // selected book, the same as if nothing were blocked.
                showDeleteConfirmDialog(checkedBookListTemp, allSelectBookIdList, checkedGroupListTemp)
            }
        }
    }

    fun onClickPinBtn(
        targetBooks: List<Book>,
        targetGroups: List<LibraryGroupInfo>,
        pinned: Boolean,
        pinTime: Long
    ) {
        viewModelScope.launch {
            // 先置顶分组，成功后再置顶书籍
            val groupResult = if (targetGroups.isEmpty()) {
                Result.Success(Unit)
            } else {
                bookRepository.libraryGroupRepository.pinGroups(
                    targetGroups.map { it.groupId },
                    pinned,
                    pinTime
                )
            }
            // If pinning groups fails, the books are left unpinned and the failure message is
            // shown, or the generic error when no message is present.
            if (groupResult !is Result.Success) {
                hideLoading()
                if (groupResult is Result.Failed) {
                    showToast(groupResult.errorMsg ?: context.getString(R.string.global_error_tip))
                } else {
                    showToast(context.getString(R.string.global_error_tip))
                }
                return@launch
            }
            val bookResult = if (targetBooks.isEmpty()) {
                Result.Success(Unit)
            } else {
                bookRepository.pinBook(targetBooks)
            }
            // hideLoading runs on every path that reaches here, whether or not any repository call
            // was made.
            hideLoading()
            when (bookResult) {
                is Result.Success -> {
                    onPinSuccess()
                }

                is Result.Failed -> {
                    showToast(bookResult.errorMsg ?: context.getString(R.string.global_error_tip))
                }

                else -> {
                    showToast(context.getString(R.string.global_error_tip))
                }
            }
        }
    }

    fun onClickShareBtn(allSelectBookIdList: List<String>) {
        viewModelScope.launch {
            val selectedBooks = bookRepository.allDisplayBookListWrapperFlow.value.books
                .filter { allSelectBookIdList.contains(it.bookId) }
            // All matched books go into pendingShareBooks, example books included, before the
            // shareable ones are filtered.
            pendingShareBooks.addAll(selectedBooks)
            // 示例书籍不参与分享
            val shareableBooks = selectedBooks.filter { !bookRepository.isExampleBook(it.bookId) }
            // If every selected book is an example book, or none of the ids match the displayed
            // list, the batch share is reported as canceled and nothing is shared.
            if (shareableBooks.isEmpty()) {
                showToastRes(2131822017)
                notifyBatchShareResult(BathShareResult.Canceled)
                return@launch
            }
            if (ReaderPreference.isShareOptionEnabled()) {
                shareBooksWithOption(shareableBooks)
            } else {
                shareBooks(shareableBooks)
            }
        }
    }

}
