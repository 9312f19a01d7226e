package com.solviria.app.page.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.page.book.cover.ChangeBookCoverActivity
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
import com.solviria.app.page.group.MyLibraryInGroupActivity
import app.navigation.NavCommand
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.textimport.TextImportActivity
import app.ui.state.BookCompareItem
import app.ui.state.HomeAllBooksTitleBarUiState
import app.ui.state.ShelvesSortUiState
import app.ui.state.ShowBookInfoEditDialogUiState
import app.ui.state.ShowDeletePreCheckDialogUiState
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.ShowSensitiveCheckDialogUiState
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.page.language.BookLanguageHelper
import com.solviria.app.reader.page.uistate.RemindDialogUiState
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.combine
import androidx.lifecycle.asLiveData
import app.image.source.ImageResource
import app.ui.binding.ImageResData
import app.ui.state.HomeBannerItemUiState
import app.ui.state.HomeReadingStatsUiState
import app.ui.state.HomeSearchBarUiState
import app.ui.state.HomeTitleUiState
import app.ui.state.toHomeBannerItemUiState
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.router.RouteRequest
import com.solviria.app.data.router.RouteSource
import com.solviria.app.page.home.uistate.HomeSectionConfig
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.app.page.setting.SettingsActivity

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
        viewModelScope.launch { bookRepository.getImportPrepareProcessDataFlow().collect { ImportPrepareAction(this@HomeViewModel)(it) } }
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

    /** Picked or shared files are imported as user books; files of a type the app can't read are left out with a warning. */
    fun handleSelectFile(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val supported = uris.filter { bookRepository.checkSupportedFileType(it) }
            if (supported.size < uris.size) {
                showToastResource(if (supported.isEmpty()) ResR.string.str_import_warning_all_not_support else ResR.string.str_import_warning_some_not_support)
            }
            if (supported.isEmpty()) return@launch
            bookRepository.importBooks(
                appContext,
                supported.map { IBookRepository.ImportBookParams.createUserImportParams(appContext, it) }
            )
        }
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

    /** Import header and empty shelf: pick files from the device (the pages open the system picker on this event). */
    fun onImportFromFilesClick() {
        loadingEventLiveData.value = Event(Unit)
    }

    /** Import header: the guide for importing from a computer. */
    fun onImportFromPcClick() = postNavigateActivity(ComputerImportGuideActivity.createIntent())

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
    val isSelectionMode = MutableStateFlow(false)

    /** Whether Home shows its search bar (before the banner, which then drops its top margin). */
    val selectionFlow = MutableStateFlow(true)

    private val checkedBookIds = LinkedHashSet<String>()
    private var latestBooks: List<Book> = emptyList()
    private var updateBooksJob: Job? = null

    /** Rebuilds the list state off the main thread; a newer list cancels an older rebuild. */
    fun updateAllBooks(books: List<Book>) {
        latestBooks = books
        checkedBookIds.retainAll(books.map { it.bookId }.toSet())
        refreshEditMenuState()
        updateBooksJob?.cancel()
        val ref = Ref.ObjectRef<List<Book>>().apply { element = books }
        val mode = displayMode
        updateBooksJob = viewModelScope.launch(Dispatchers.Default) { updateAllBooksToUiState(this@HomeViewModel, ref, mode) }
    }

    fun selectMode() {
        isEditEnabledLive.value = latestBooks.isNotEmpty()
        if (latestBooks.isEmpty() && isSelectionMode.value) isSelectionMode.value = false
    }

    fun toBookUiState(book: Book, mode: HomeAllBookDisplayMode): HomeAllBookUiState =
        book.toHomeItemState(
            displayMode = mode,
            isEditMode = isSelectionMode.value,
            isChecked = checkedBookIds.contains(book.bookId),
            onItemClickAction = ::onBookItemClick,
            onItemLongClickAction = ::onBookItemLongClick,
            onRetryBtnClickAction = { bookRepository.retry(it.bookId) },
        )

    fun loadingVisible(book: Book, mode: HomeAllBookDisplayMode): HomeAllBookUiState = toBookUiState(book, mode)

    fun updateItem(listName: String, data: Any) = notifyItemUpdated(listName, data)

    private fun onBookItemClick(item: HomeAllBookUiState) {
        if (isSelectionMode.value) {
            setBookChecked(item.bookId, !checkedBookIds.contains(item.bookId))
        } else {
            readerLauncher.launchFromViewModel(this, ReaderLauncher.ReaderLaunchParam(item.bookId))
        }
    }

    /** A long press starts selection with the pressed book checked. */
    private fun onBookItemLongClick(item: HomeAllBookUiState): Boolean {
        if (isSelectionMode.value) return false
        checkedBookIds.add(item.bookId)
        isSelectionMode.value = true
        editMenuEvent.value = Event(true)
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
        checkedGroupIds.clear()
        editMenuEvent.value = Event(false)
        isSelectionMode.value = false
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
            // The deleted groups' books stay in the library, at its top level.
            if (groupResult is Result.Success) bookRepository.moveBooksToGroupInDb(bookRepository.getAllDisplayBookList().filter { it.groupId in groupIds }.map { it.bookId }, null)
            val bookResult = if (bookIds.isEmpty()) Result.Success(true) else bookRepository.deleteBooks(bookIds)
            hideLoading()
            if (groupResult is Result.Success && bookResult is Result.Success) {
                showToastResource(ResR.string.str_delete_books_success)
                clearAllSelect()
                if (groupIds.isNotEmpty()) refreshGroups()
                // A deleted group's own page closes to the library.
                if (selectedGroupId in groupIds) postFragmentNavigation(NavCommand.Back)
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

    /** A created share link, for the page to hand to the system share sheet. */
    val shareInfoEvent = MutableLiveData<Event<ShareInfo>>()

    /** The share disclaimer first; agreeing shares the books (its box: don't remind again). */
    fun shareBooksWithOption(books: List<Book>) {
        remindDialogEvent.value = Event(
            RemindDialogUiState(
                tag = "share_confirm",
                titleRes = ResR.string.str_disclaimer,
                contentRes = ResR.string.str_share_disclaimer_content,
                sureTxtRes = ResR.string.str_agree_and_continue,
                onSureClick = { dontRemind -> viewModelScope.launch { shareAfterDisclaimer(this@HomeViewModel, dontRemind, books) } },
            )
        )
    }

    /**
     * Checks the books' names first; when some fail the check, its dialog lists them and its share
     * button goes on with the rest, which are uploaded when needed and shared.
     */
    fun shareBooks(books: List<Book>) {
        viewModelScope.launch {
            showLoading()
            val (passed, blocked) = shareUserCase.sensitiveCheck(books)
            if (blocked.isNotEmpty()) {
                hideLoading()
                sensitiveCheckDialogEvent.value = Event(ShowSensitiveCheckDialogUiState(ArrayList(blocked), ArrayList(passed)) { shareable ->
                    viewModelScope.launch { showLoading(); HomeViewModelUploadAndShare(shareable, this@HomeViewModel).run() }
                })
                return@launch
            }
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
            model.pinnedVisible.postOrSetValue(value)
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
                bookRepository.pinBook(targetBooks.map { it.copy(pinned = pinned, pinTime = pinTime) })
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
            val selectedBooks = bookRepository.getAllDisplayBookListWrapperFlow().value.books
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
            if (!ReaderPreference.getShareDisclaimerRemind()) {
                shareBooksWithOption(shareableBooks)
            } else {
                shareBooks(shareableBooks)
            }
        }
    }


    // ---- Home tab: sections, banners, popup, onboarding, reading stats ----

    /** Order and visibility of the home sections, as saved in the app config. */
    val shelfSections: StateFlow<List<HomeSectionConfig>> get() = appConfigRepository.homeSectionConfig

    /** A value asks the home page to open the section-order dialog. */
    val showHomeManageDialogEvent = MutableLiveData<Event<Unit>>()

    fun onManageSectionsClick() {
        showHomeManageDialogEvent.value = Event(Unit)
    }

    fun loadHomeConfig() {
        viewModelScope.launch { appConfigRepository.loadHomeSectionConfig() }
    }

    fun saveHomeSectionConfig(config: List<HomeSectionConfig>) {
        viewModelScope.launch { appConfigRepository.saveHomeSectionConfig(config) }
    }

    /** The classics title opens the full category list. */
    fun onClassicsTitleClick() = onClickAllCategory()

    /** The settings icon of the home title bar. */
    fun onClickConfig() {
        postNavigateActivity(SettingsActivity.createRouteConfig())
    }

    /** Avatar of the home title bar; a click opens the profile page. */
    val bookListState: LiveData<HomeTitleUiState> = userRepository.userInfoFlow.map { info ->
        HomeTitleUiState(
            avatarData = ImageResData(
                imageRes = ImageResource.DrawablePath(info?.avatar.orEmpty()),
                placeholder = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
                error = ImageResource.ColorSource(com.solviria.app.core.R.drawable.core_ic_default_placeholder),
            ),
            avatarClickAction = { postNavigateActivity(ProfileActivity.createRoute()) },
        )
    }.asLiveData()

    /** Search bar of the home page: its hint, and a click opens the online search. */
    val searchHint = MutableLiveData(
        HomeSearchBarUiState(TextSpec.FromResource(ResR.string.str_search_input_hint)) {
            postNavigateActivity(SearchBooksActivity.createNavigationUiState(SearchBooksActivity.Params(emptyList())))
        }
    )

    /** Whether the banner section shows: the server switch and at least one banner. */
    val showBanner: LiveData<Boolean> = serverConfigRepository.showHomeBannerFlow
        .combine(serverConfigRepository.bannerListFlow) { show, list -> show && list.isNotEmpty() }
        .asLiveData()

    /** Banners of the home page; a click routes the banner link, closing hides the section. */
    val bannerList: LiveData<List<HomeBannerItemUiState>> = serverConfigRepository.bannerListFlow.map { list ->
        list.map { banner ->
            banner.toHomeBannerItemUiState(
                context = appContext,
                onBannerClickAction = { openLink(it.link, RouteSource.BANNER_CLICK) },
                onCloseClickAction = { viewModelScope.launch { appPreference.saveShowHomeBanner(false) } },
            )
        }
    }.asLiveData()

    fun onBannerSelected(banner: HomeBannerItemUiState) {
        ReaderLogger.debug(logTag, "onBannerSelected: ${banner.link}")
    }

    private var popupDisabled = false
    private var shownPopup: PopupConfig? = null

    /** The server popup, left out once shown (by id) or after a show-once popup this session. */
    val popupConfigFlow: Flow<PopupConfig?> = serverConfigRepository.popupConfigFlow
        .filter { config -> config != null && !popupDisabled && !appPreference.hasShownPopupConfig(config.id) }
        .onEach { shownPopup = it }

    fun disablePopup() {
        popupDisabled = true
    }

    fun markPopupShown() {
        val config = shownPopup ?: return
        viewModelScope.launch { appPreference.saveShownPopupConfig(config.id, true) }
    }

    fun openLink(link: String, source: RouteSource = RouteSource.HOME_POPUP) {
        if (link.isEmpty()) return
        routeDispatcher.dispatch(appContext, RouteRequest(link, source))
    }

    private var homeVisible = false

    fun setHomeVisible(visible: Boolean) {
        homeVisible = visible
    }

    /** Today's reading time and goal for the reading-stats section. */
    val readingStatsUiState = MutableLiveData(
        readingStatRepository.getCachedTodayReadingStatForHome()?.let { HomeReadingStatsUiState.fromDto(it) }
            ?: HomeReadingStatsUiState.empty()
    )

    fun requestReadingStats() {
        viewModelScope.launch {
            readingStatsUiState.value = HomeReadingStatsUiState.fromDto(readingStatRepository.getTodayReadingStatForHome())
        }
    }

    /** Loads what the home tab shows: recommendations, categories, reading stats, onboarding. */
    fun loadData() {
        loadRecommendData()
        requestReadingStats()
        viewModelScope.launch {
            readingStatRepository.getReadingStatChangedFlow().collect { requestReadingStats() }
        }
        checkGuestOnboarding()
    }

    fun onHomeResume() {
        if (homeVisible) requestReadingStats()
    }

    /** Pull to refresh: recommendations and reading stats reload, then the refresh ends. */
    fun onRefresh() {
        viewModelScope.launch {
            refreshingLiveData.value = true
            recommendRepository.requestRecommendBookList()
            recommendRepository.requestBookCategoryList()
            readingStatsUiState.value = HomeReadingStatsUiState.fromDto(readingStatRepository.getTodayReadingStatForHome())
            refreshingLiveData.value = false
        }
    }

    /** Guest onboarding: a guide first, then the question where the user found the app. */
    val guestOnboardingStartEvent = MutableLiveData<Event<GuestOnboardingStartTarget>>()
    val guestOnboardingDismissEvent = MutableLiveData<Event<Unit>>()

    private fun checkGuestOnboarding() {
        viewModelScope.launch {
            if (!userRepository.loginInfo.isGuestLogin || appPreference.hasCompletedGuestOnboarding()) return@launch
            val target = if (appPreference.hasPendingGuestOnboardingSource()) GuestOnboardingStartTarget.SOURCE else GuestOnboardingStartTarget.GUIDE
            guestOnboardingStartEvent.value = Event(target)
        }
    }

    /** The source step was reached: a later start resumes there. */
    fun onGuestOnboardingSourceShown() {
        viewModelScope.launch { appPreference.savePendingGuestOnboardingSource() }
    }

    /** The source answer is sent like feedback; onboarding is then complete. */
    fun onGuestOnboardingSourceSelected(reason: Int, remark: String) {
        viewModelScope.launch {
            val result = userRepository.feedbacks("", "source:$reason $remark".trim())
            ReaderLogger.info(logTag, "onGuestOnboardingSourceSelected: reason=$reason, result=$result")
            appPreference.saveCompletedGuestOnboarding()
            guestOnboardingDismissEvent.value = Event(Unit)
        }
    }


    // ---- Library tab: rows, dialogs, sort, groups, book info ----

    /** Rows of the library page: the groups (top level only) and the books of the shown level. */
    val libraryItems = MutableLiveData<List<BookCompareItem>>()

    private val checkedGroupIds = LinkedHashSet<Int>()

    /** Rebuilds [libraryItems] from the current book states and the group list. */
    fun rebuildLibraryItems() {
        val books = dialogState.value?.list.orEmpty()
        val groupId = selectedGroupId
        val shownBooks = books.filter { it.groupId == groupId }
        val groups = if (groupId != null) emptyList() else
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data.orEmpty().map { info ->
                HomeAllBookGroupUiState(
                    groupInfo = info,
                    displayMode = displayMode,
                    checkable = isSelectionMode.value,
                    showCheckBox = isSelectionMode.value,
                    isChecked = checkedGroupIds.contains(info.groupId),
                ).also { group ->
                    group.books = books.filter { it.groupId == info.groupId }
                    group.action = {
                        if (isSelectionMode.value) setGroupChecked(info.groupId, !group.isChecked)
                        else postNavigateActivity(MyLibraryInGroupActivity.createNavigation(info.groupId))
                    }
                }
            }
        libraryItems.value = (groups + shownBooks).sortedWith(sortOrder())
    }

    fun setGroupChecked(groupId: Int, checked: Boolean) {
        if (checked) checkedGroupIds.add(groupId) else checkedGroupIds.remove(groupId)
        refreshEditMenuState()
        rebuildLibraryItems()
    }

    /** Starts the library: books, groups and single-book updates are followed. */
    fun refreshBookData() {
        viewModelScope.launch {
            bookRepository.getAllDisplayBookListWrapperFlow().collect { AllBookListFlowAction(this@HomeViewModel)(it) }
        }
        viewModelScope.launch { bookRepository.getUpdateBookFlow().collect(BookUpdateCollector(this@HomeViewModel)) }
        viewModelScope.launch {
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.collect { rebuildLibraryItems() }
        }
        viewModelScope.launch { displayMode = appConfigRepository.getHomeAllBookDisplayMode() }
        viewModelScope.launch { currentSortType = ShelvesSortType.fromValue(appConfigRepository.getShelvesSortType()); rebuildLibraryItems() }
        refreshGroups()
        onRefreshBooks()
    }

    /** Shows or hides the bottom edit menu (true while selecting). */
    val editMenuEvent = MutableLiveData<Event<Boolean>>()
    val remindDialogEvent = MutableLiveData<Event<RemindDialogUiState>>()
    val sensitiveCheckDialogEvent = MutableLiveData<Event<ShowSensitiveCheckDialogUiState>>()
    val deletePreCheckDialogEvent = MutableLiveData<Event<ShowDeletePreCheckDialogUiState>>()
    val bookInfoEditDialogEvent = MutableLiveData<Event<ShowBookInfoEditDialogUiState>>()
    val generateShareDialogEvent = MutableLiveData<Event<ShowGenerateShareDialogUiState>>()
    /** Shows (first = true) or hides the select-group dialog; second is the group checked first. */
    val selectGroupDialogEvent = MutableLiveData<Event<Pair<Boolean, Int?>>>()

    /** Select-group dialog: the groups the checked books can move to. */
    fun getLibraryGroups(): LiveData<List<LibraryGroupInfo>> =
        bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.map { it.data.orEmpty() }.asLiveData()

    fun onCreateGroupMenuClick() = addGroup()

    fun addBooksToGroup(groupId: Int) = moveCheckedBooksToGroup(groupId)

    /** Takes the checked books out of their group, back to the library's top level. */
    fun removeBooksFromGroup() = moveCheckedBooksToGroup(null)

    /** On success the select-group dialog closes and the selection ends; a failure only shows its message. */
    private fun moveCheckedBooksToGroup(targetGroupId: Int?) {
        val bookIds = checkedBookIds.toList()
        viewModelScope.launch {
            val result = bookRepository.moveBooksToGroup(bookIds, targetGroupId)
            if (result is Result.Success) {
                selectGroupDialogEvent.value = Event(false to null)
                clearAllSelect()
                refreshGroups()
            } else {
                showToast((result as? Result.Failed)?.errorMsg ?: context.getString(R.string.global_error_tip))
            }
        }
    }

    // ---- Edit menu of the library (bottom bar while selecting; layouts fragment_my_library, dialog_shelves_edit_menu) ----

    /** The share action is offered unless only groups are checked; it is enabled by the selection. */
    val shareVisible = MutableLiveData(true)
    val shareEnabled = MutableLiveData(false)
    val renameEnabled = MutableLiveData(false)
    val addToGroupEnabled = MutableLiveData(false)
    val deleteEnabled = MutableLiveData(false)
    val pinEnabled = MutableLiveData(false)
    val infoEnabled = MutableLiveData(false)
    val coverEnabled = MutableLiveData(false)
    val groupEnabled: LiveData<Boolean> get() = addToGroupEnabled
    /** The group rows (true: only groups checked) or the book rows with the cover row (false). */
    val primaryLayout = MutableLiveData(true)
    /** Exactly one group and no book checked: the info action renames that group. */
    val renameMode = MutableLiveData(false)
    /** Every checked item is pinned already: the pin action unpins. */
    val pinned = MutableLiveData(false)

    private fun checkedBooks(): List<Book> = latestBooks.filter { checkedBookIds.contains(it.bookId) }

    private fun checkedGroups(): List<LibraryGroupInfo> =
        bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data.orEmpty()
            .filter { checkedGroupIds.contains(it.groupId) }

    /** Recomputes which edit actions apply to the current selection. */
    private fun refreshEditMenuState() {
        val books = checkedBooks()
        val groups = checkedGroups()
        val any = books.isNotEmpty() || groups.isNotEmpty()
        val oneBook = books.size == 1 && groups.isEmpty()
        shareEnabled.postOrSetValue(books.isNotEmpty() && groups.isEmpty())
        renameEnabled.postOrSetValue(oneBook || (books.isEmpty() && groups.size == 1))
        addToGroupEnabled.postOrSetValue(books.isNotEmpty() && groups.isEmpty())
        deleteEnabled.postOrSetValue(any)
        pinEnabled.postOrSetValue(any)
        infoEnabled.postOrSetValue(oneBook || (books.isEmpty() && groups.size == 1))
        coverEnabled.postOrSetValue(oneBook)
        primaryLayout.postOrSetValue(books.isEmpty() && groups.isNotEmpty())
        shareVisible.postOrSetValue(books.isNotEmpty() || groups.isEmpty())
        renameMode.postOrSetValue(books.isEmpty() && groups.size == 1)
        pinned.postOrSetValue(any && books.all { it.pinned } && groups.all { it.pinned })
    }

    fun onPinClick() {
        val books = checkedBooks()
        val groups = checkedGroups()
        if (books.isEmpty() && groups.isEmpty()) return
        val unpin = books.all { it.pinned } && groups.all { it.pinned }
        showLoading()
        onClickPinBtn(books, groups, !unpin, System.currentTimeMillis())
    }

    /** One book: its info dialog; one group: rename it. */
    fun onInfoClick() {
        val books = checkedBooks()
        val groups = checkedGroups()
        if (books.isEmpty() && groups.size == 1) {
            renameCheckedGroup(groups.first().groupId)
            return
        }
        val book = books.singleOrNull() ?: return
        showBookInfoEditDialog(
            ShowBookInfoEditDialogUiState(
                bookId = book.bookId,
                title = book.title,
                author = book.author,
                added = java.text.DateFormat.getDateInstance().format(java.util.Date(book.createdAtMillis)),
                languageCode = book.specifiedLang,
                languageName = book.specifiedLang?.let { BookLanguageHelper.getDisplayName(context, it) }.orEmpty(),
            )
        )
    }

    private fun renameCheckedGroup(groupId: Int) {
        val shown = selectedGroupId
        selectedGroupId = groupId
        renameGroup()
        selectedGroupId = shown
    }

    /** One book: the change-cover page. */
    fun onCoverClick() {
        val book = checkedBooks().singleOrNull() ?: return
        postNavigateActivity(
            ChangeBookCoverActivity.createIntent(ChangeBookCoverActivity.Params(book.bookId, book.title, book.author, book.cover))
        )
    }

    fun onShareClick() = onClickShareBtn(checkedBookIds.toList())

    /** Opens the select-group dialog, with the group of the checked books marked when they share one. */
    fun onGroupClick() {
        val books = checkedBooks()
        if (books.isEmpty()) return
        selectGroupDialogEvent.value = Event(true to books.map { it.groupId }.distinct().singleOrNull())
    }

    fun onDeleteClick() {
        val bookIds = checkedBookIds.toList()
        val groupIds = checkedGroupIds.toList()
        if (bookIds.isEmpty() && groupIds.isEmpty()) return
        onClickDeleteBooksBtnInner(bookIds, groupIds, bookIds)
    }

    val scrollToTopEvent = MutableLiveData<Event<Boolean>>()

    /** Title bar of the library (inside a group, the group's name): select, grid/list switch. */
    val sortState: LiveData<HomeAllBooksTitleBarUiState> = isSelectionMode.combine(bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow) { selecting, groups ->
        HomeAllBooksTitleBarUiState(
            title = groups.data.firstOrNull { it.groupId == selectedGroupId }?.let { TextSpec.FromString(it.name) } ?: TextSpec.FromResource(ResR.string.str_library),
            showSelectAll = selecting,
            selectAllText = TextSpec.FromResource(ResR.string.str_notedetail_selectall),
            clickSelectAllAction = { latestBooks.forEach { checkedBookIds.add(it.bookId) }; updateAllBooks(latestBooks) },
            showBackButton = selectedGroupId != null,
            showCancel = selecting,
            clickCancelAction = { clearAllSelect() },
            showBookCheckBtn = !selecting,
            clickBookCheckAction = { startSelection() },
            showDisplayModeSwitchBtn = !selecting,
            displayModeSwitchBtnImageRes = 0,
            clickDisplayModeSwitchAction = { mode -> changeDisplayMode(mode) },
            showGridMode = displayMode == HomeAllBookDisplayMode.GRID,
        )
    }.asLiveData()

    private fun startSelection() {
        if (latestBooks.isEmpty()) return
        isSelectionMode.value = true
        editMenuEvent.value = Event(true)
        updateAllBooks(latestBooks)
    }

    private fun changeDisplayMode(mode: HomeAllBookDisplayMode) {
        if (displayMode == mode) return
        displayMode = mode
        viewModelScope.launch { appConfigRepository.saveHomeAllBookDisplayMode(mode) }
        updateAllBooks(latestBooks)
    }

    /** The sort options; picking one saves it, reloads the list and calls [onPicked]. */
    fun getSortItems(onPicked: () -> Unit): List<ShelvesSortUiState> {
        val current = currentSortType
        return ShelvesSortType.entries.map { type ->
            ShelvesSortUiState(type.name, TextSpec.FromResource(type.titleRes), type == current) {
                currentSortType = type
                rebuildLibraryItems()
                viewModelScope.launch {
                    appConfigRepository.saveShelvesSortType(type.value)
                    onRefreshBooks()
                }
                onPicked()
            }
        }
    }

    private var currentSortType: ShelvesSortType = ShelvesSortType.default()

    /** Pinned rows first (latest pin first), then the picked order; ties keep the shelf's order. */
    private fun sortOrder(): Comparator<BookCompareItem> = compareByDescending<BookCompareItem> { it.isPinned }
        .thenByDescending { if (it.isPinned) it.createdAt else 0L }
        .then(when (currentSortType) {
            ShelvesSortType.RECENT_READ -> compareByDescending { it.updatedAt }
            ShelvesSortType.RECENT_IMPORT -> compareByDescending { it.createdTime }
            ShelvesSortType.READ_PROGRESS -> compareByDescending { it.score }
            ShelvesSortType.READ_PROGRESS_ASC -> compareBy { it.score }
            ShelvesSortType.BOOK_TITLE -> compareBy(String.CASE_INSENSITIVE_ORDER) { it.compareTitle }
            ShelvesSortType.BOOK_TITLE_DESC -> compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.compareTitle }
        })

    fun addGroup() = onClickCreateGroupMenuInner(MutableLiveData())

    /** Renames the shown group through the name dialog. */
    fun renameGroup() {
        val groupId = selectedGroupId ?: return
        val warning = MutableLiveData<String>()
        postDialog(NewGroupDialogState(
            cancelBtnText = context.getString(R.string.dialog_button_cancel),
            submitBtnText = context.getString(R.string.dialog_button_ok),
            warningStringLiveData = warning,
            callback = { state, text ->
                if (state == DialogButton.Start) {
                    viewModelScope.launch {
                        renameGroupFromDialog(this@HomeViewModel, Ref.ObjectRef<String>().apply { element = text }, groupId, warning)
                    }
                } else {
                    postDialog(HideDialogState())
                }
            }
        ))
    }

    /** Deletes the shown group (its books stay in the library). */
    fun deleteGroup() {
        val groupId = selectedGroupId ?: return
        onClickDeleteBooksBtnInner(emptyList(), listOf(groupId), emptyList())
    }

    /** Book info being edited in the info dialog. */
    val bookInfoEditState = MutableLiveData<ShowBookInfoEditDialogUiState?>()

    fun showBookInfoEditDialog(state: ShowBookInfoEditDialogUiState) {
        bookInfoEditState.value = state
        bookInfoEditDialogEvent.value = Event(state)
    }

    fun onEditTitleChanged(title: String?) {
        bookInfoEditState.value = bookInfoEditState.value?.copy(title = title.orEmpty())
    }

    fun onEditAuthorChanged(author: String?) {
        bookInfoEditState.value = bookInfoEditState.value?.copy(author = author.orEmpty())
    }

    fun saveSelectLang(locale: Locale?) {
        val state = bookInfoEditState.value ?: return
        if (locale == null) return
        bookInfoEditState.value = state.copy(languageCode = locale.toLanguageTag(), languageName = locale.displayName)
    }

    fun clearDialogState() {
        bookInfoEditState.value = null
    }

    /** Saves the changed title, author and language of the edited book. */
    fun saveBookInfo() {
        val state = bookInfoEditState.value ?: return
        bookInfoEditState.value = null
        viewModelScope.launch {
            val result = bookRepository.renameBook(state.bookId, state.title, state.author, state.getDisplayLanguageCode())
            if (result is Result.Failed) showToast(getErrorMessage(result)) else onRefreshBooks()
        }
    }

}
