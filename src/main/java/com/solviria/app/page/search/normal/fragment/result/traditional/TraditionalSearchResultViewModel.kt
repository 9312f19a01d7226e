/*
 * Runs the traditional keyword search for the results page: it reacts to search actions from the
 * parent SearchBooksViewModel, starts a streamed multi-source search and a paged web search
 * through the repository, and turns both into one SearchState and a header state. Connection
 * states go into sseStateFlow, which drives the header and a debounced UI update, while stream
 * events replace totalBookResult. Web pages are fetched one at a time, and paging fields record
 * the next page, whether more pages exist and whether a failure can be retried. search() must set
 * currentSearchKey before any result arrives, because stream callbacks and web page results are
 * checked against it and dropped when they belong to an older search.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.image.source.TextSpec
import app.ui.state2.SearchAction
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.isActiveState
import com.solviria.app.core.network.sse.isRequestFailure
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.page.book.detail.openlibrary.BookDetailActivity
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailActivity
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.book.detail.web.WebBookDetailActivity
import com.solviria.app.page.book.detail.web.WebBookDetailParams
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksViewModel
import com.solviria.app.resource.R
import com.solviria.data.model.book.BookSource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.image.source.ImageResource
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.SearchResultHeaderUiState as LoadingState
import app.search.ui.SearchState
import app.search.ui.toSearchBookItem

internal class TraditionalSearchResultViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository
) : BaseSearchBooksViewModel(searchBooksViewModel) {

    // 创建一个StateFlow来热流保存SSE状态
    private val sseStateFlow = MutableStateFlow<ConnectionState>(ConnectionState.Idle)

    /**
     * Written only by showLoadingHeader and showNormalHeader; handleKeywordSearchEvent reads its
     * showLoading flag to decide whether the store counter should be refreshed.
     */
    private val headerLiveData = MutableLiveData<LoadingState>()
    private val headerStateSource = headerLiveData

    private val uiStateLiveData = MutableLiveData<SearchState>()
    val uiState: LiveData<SearchState> = uiStateLiveData
    /**
     * True only while both result lists are empty and either the connection is Connecting or the
     * first web request hit a request failure.
     */
    val emptyLoading = MutableLiveData<Boolean>(false)
    /**
     * Created on first use; bursts of stream events within 200 ms collapse into one updateUiState
     * call.
     */
    private val debouncer by lazy { CoroutineDebouncer(200L) }

    private var searchJob: Job? = null
    private var webPageJob: Job? = null
    /**
     * Identifies the running search; stream callbacks compare it by reference and web page results
     * compare it by equality, so results from an older search are discarded.
     */
    private var currentSearchKey: SearchKey.TraditionalSearchKey? = null

    /**
     * Paging state for web results; it is reset together by clearTotalSearchBookResult and
     * resetAndRequestWebPage.
     */
    private var webRequesting = false
    private var webTotal = 0
    private var nextWebPage = 1
    private var webHasMore = true
    private var webRetryable = false
    private var webError = false
    private var webResults: List<SearchBookInfo> = emptyList()

    /**
     * A shared empty result that is both the default value and the lock object for writes to
     * totalBookResult.
     */
    private val emptyResult = SearchBookResult()
    private var totalBookResult = emptyResult

    /**
     * A single Loading instance is reused, so repeated loading updates post an identical object.
     */
    private val loadingState3 = SearchState.Loading()

    /**
     * Assigned in init and removed in onCleared, because observeForever is not tied to any
     * lifecycle.
     */
    private val searchActionObserver: Observer<SearchAction>

    init {
        // 监听viewModel中SSE状态Flow
        // lifecycleScope和repeatOnLifecycle是协程中的概念，而ViewModel只有viewModelScope。
        // 要使用collect或combine收集Flow数据（如stateIn），只能在协程或suspend函数中调用
        // 用viewModelScope.launch启动协程，在协程中调用Flow操作符
        viewModelScope.launch {
            // StateFlow starts at Idle, so the normal header is shown once as soon as collection
            // begins; later values that equal the current one are not re-emitted.
            sseStateFlow.collect { sseState ->
                ReaderLogger.debug(tag, "searchBookStateFlow collect: sseState=$sseState")
                when (sseState) {
                    ConnectionState.Idle -> {
                        showNormalHeader()
                    }
                    ConnectionState.Connecting -> {
                        showLoadingHeader()
                    }
                    ConnectionState.Connected -> {
                        showLoadingHeader()
                    }
                    ConnectionState.Completed -> {
                        showNormalHeader()
                    }
                    is ConnectionState.Reconnecting -> Unit
                    is ConnectionState.Error -> {
                        showNormalHeader()
                        showToastResource(R.string.str_connection_unstable)
                    }
                    ConnectionState.Timeout -> {
                        showNormalHeader()
                        showToastResource(R.string.str_connection_unstable)
                    }
                }
                // Every state, including Reconnecting, schedules a UI refresh, since updateUiState
                // reads the same flow value.
                scheduleUiStateUpdate()
            }
        }

        searchActionObserver = Observer<SearchAction> {
            when (it) {
                is SearchAction.Search -> {
                    // Repeating the keyword already being searched is ignored, so sending "dune"
                    // twice starts only one search.
                    if (currentSearchKey?.keyword != it.keyword) {
                        search(it.keyword)
                    }
                }
                is SearchAction.StartAiSearch -> {
                    if (currentSearchKey?.keyword != it.keyword) {
                        search(it.keyword)
                    }
                }
                SearchAction.CancelSearch -> {
                    ReaderLogger.debug(tag, "observe cancel search action, cancel traditional search")
                    cancelSearch()
                    // Clearing the key lets the next Search action run even when its keyword
                    // matches the cancelled one.
                    currentSearchKey = null
                }
            }
        }
        searchBooksViewModel.searchActionData.observeForever(searchActionObserver)
    }

    /**
     * 取消传统搜索
     */
    private fun cancelSearch() {
        ReaderLogger.debug(tag, "cancelSearch")
        // The repository cancel needs the current key, so nothing is cancelled there when no
        // search has started.
        currentSearchKey?.let { key ->
            searchBooksRepository.cancelTraditionalSearch(key)
        }
        webPageJob?.cancel()
        webPageJob = null
        // Resetting this flag keeps the guard in requestWebPage from blocking the next search's
        // first page.
        webRequesting = false
    }

    /**
     * 取消传统搜索并清除传统搜索结果
     */
    private fun cancelSearchAndClearData() {
        ReaderLogger.debug(tag, "cancelSearchAndClearData")
        cancelSearch()
        clearTotalSearchBookResult()
    }

    private fun clearTotalSearchBookResult() {
        ReaderLogger.debug(tag, "clearTotalSearchBookResult")
        // Uses the same lock as the write in search(), so the reset and the seeding with source
        // ids do not interleave.
        synchronized(emptyResult) {
            totalBookResult = emptyResult
        }
        webResults = emptyList()
        webTotal = 0
        nextWebPage = 1
        webHasMore = true
        webRetryable = false
        webError = false
    }

    /**
     * The Empty state carries a click action that opens the browser at the repository's search
     * URL, or at an empty URL if none is returned.
     */
    private fun buildAmazonSearchAction(keyword: String) = SearchState.Empty { _ ->
        val amazonSearchUrl = searchBooksRepository.getAmazonSearchUrl(keyword)
        postNavigateActivity(BrowserActivity.buildIntent(amazonSearchUrl.orEmpty()))
    }

    /**
     * Retrying reruns the full search, which clears data and restarts both the stream and the web
     * paging.
     */
    private fun buildRetryAction(keyword: String) = SearchState.Error {
        search(keyword)
    }

    // 创建最终的UI状态
    private fun buildSearchResultUiState(
        ebookInfoList: List<SearchBookInfo>,
        webInfoList: List<SearchBookInfo>,
        webTotal: Int
    ): SearchState.ShowSearchBookItems {
        // Ebook items open through handleClickSearchBookItemUiState; web items are built with the
        // extra true flag and open the web detail page instead.
        val ebookItems = ebookInfoList.map { bookInfo ->
            bookInfo.toSearchBookItem(appContext) { clicked ->
                handleClickSearchBookItemUiState(clicked)
            }
        }
        val webItems = webInfoList.map { bookInfo ->
            bookInfo.toSearchBookItem(appContext, true) {
                openWebBookDetail(bookInfo)
            }
        }
        // webPageLoading and webHasMore come from the fields at build time, not from the
        // parameters.
        return SearchState.ShowSearchBookItems(
            ebookItems = ebookItems,
            webItems = webItems,
            webTotal = webTotal,
            webPageLoading = webRequesting,
            webHasMore = webHasMore
        )
    }

    /**
     * 点击搜索结果中的某本书，类型是(CardViewModel) -> Unit。
     *
     * 非第三方书跳转到ThirdPartyBookDetailActivity，携带原始详情url；
     * 第三方书凭s3Id跳转到BookDetailActivity，s3Id为空时不跳转。
     *
     * Side Effect: Jump to [ThirdPartyBookDetailActivity] or [BookDetailActivity].
     */
    private fun handleClickSearchBookItemUiState(cardViewModel: CardViewModel) {
        val type = cardViewModel
        val thirdPartyBookDetailUrl = type.thirdPartyBookDetailUrl
        val bookName = type.title.resolve(appContext).toString()
        val author = type.author.resolve(appContext).toString()
        // The cover URL is only taken when the image is a DrawablePath; any other image kind gives
        // an empty string.
        val bookCoverUrl = (type.cover.imageRes as? ImageResource.DrawablePath)?.path.orEmpty()
        val sourceId = type.bookSourceId
        val sourceName = type.bookSource.resolve(appContext).toString()
        val nativeUuid = type.nativeUUID
        val searchKey = type.searchKey
        ReaderLogger.debug(tag, "handleClickSearchBookItemUiState: title=$bookName, thirdPartyBookDetailUrl=$thirdPartyBookDetailUrl")

        val activityLauncher: NavigationUiState? = if (type.hasNoDetailUrl.not()) {
            // The book is not thirdParty book.
            ThirdPartyBookDetailActivity.createLaunchRequest(
                ThirdPartyBookDetailFragment.Params(
                    nativeUUID = nativeUuid,
                    searchKey = searchKey,
                    webUrl = thirdPartyBookDetailUrl,
                    title = bookName,
                    author = author,
                    cover = bookCoverUrl,
                    thirdPartySource = BookSource.ThirdPartySource(sourceId, sourceName),
                    showMoreEditions = false
                )
            )
        } else {
            val s3Id = type.s3Id
            if (s3Id.isNotEmpty()) {
                // The book is thirdParty book.
                BookDetailActivity.createIntent(
                    BookDetailFragment.Params(
                        nativeUUID = nativeUuid,
                        searchKey = searchKey,
                        s3Id = s3Id,
                        bookSource = BookSource.OpenLibrarySource.sourceName,
                        showMoreEditions = false
                    )
                )
            } else {
                ReaderLogger.error(tag,"handleClickSearchBookItemUiState: s3Id is empty")
                null
            }
        }
        // A null launcher means the click is logged and ignored.
        activityLauncher?.let { postNavigateActivity(it) }
    }

    private fun openWebBookDetail(bookInfo: SearchBookInfo) {
        // A missing detail URL is passed as an empty string.
        val params = WebBookDetailParams(
            bookUnifiedId = bookInfo.bookUnifiedId,
            searchKey = bookInfo.searchKey,
            nativeUUID = bookInfo.nativeUUID,
            bookName = bookInfo.title,
            author = bookInfo.author,
            bookCoverUrl = bookInfo.cover,
            bookDescription = bookInfo.description,
            storeId = bookInfo.storeId,
            storeName = bookInfo.storeName,
            thirdPartyBookDetailUrl = bookInfo.thirdPartyBookDetailUrl.orEmpty(),
            onlineSourceCount = bookInfo.onlineSourceCount
        )
        postNavigateActivity(WebBookDetailActivity.createLauncher(params))
    }

    /**
     * Handle keyword search events: a book event replaces [totalBookResult] and refreshes the header and result list.
     */
    private fun handleKeywordSearchEvent(event: KeywordSearchEvent) {
        when (event) {
            is KeywordSearchEvent.Book -> {
                totalBookResult = event.totalBookResult
                // Refreshes the loaded/total counter only while the loading header is already
                // shown, so a finished search's normal header is not turned back into loading.
                if (headerLiveData.value?.showLoading ?: false) {
                    showLoadingHeader()
                }
                scheduleUiStateUpdate()
            }
            // Completion is handled through the connection state, so End and Unknown need no
            // action here.
            KeywordSearchEvent.End -> Unit
            is KeywordSearchEvent.Unknown -> Unit
        }
    }

    /**
     * Keeps current items first and drops later duplicates; if a page repeats an item whose s3Id
     * is already present, the earlier copy stays and the list grows by one fewer.
     */
    private fun mergeSearchBookResults(
        current: List<SearchBookInfo>,
        incoming: List<SearchBookInfo>
    ): List<SearchBookInfo> {
        // De-duplicate by the first non-blank identifier, falling back to store/title/author
        return (current + incoming).distinctBy { info ->
            info.s3Id?.takeIf { it.isNotBlank() }
                ?: info.thirdPartyBookDetailUrl?.takeIf { it.isNotBlank() }
                ?: info.md5?.takeIf { it.isNotBlank() }
                ?: "${info.storeId}|${info.title}|${info.author}"
        }
    }

    // ---------- Others Methods ----------
    /**
     * 开始搜索时的动画
     */
    private fun showLoadingHeader() {
        // The counter is clamped so it never shows more loaded stores than exist; 7 loaded of 5
        // displays as 5/5.
        var loadedSourceCount = totalBookResult.loadedSourceIdSet.size
        val totalSourceCount = totalBookResult.totalSourceIdSet.size
        if (loadedSourceCount > totalSourceCount) {
            ReaderLogger.error(tag,"showLoadingHeader: loadedSourceCount large than totalSourceCount. " +
                    "loadedSourceIdSet=${totalBookResult.loadedSourceIdSet}, " +
                    "totalSourceIdSet=${totalBookResult.totalSourceIdSet}")
            loadedSourceCount = totalSourceCount
        }

        val match = appContext.getString(R.string.str_stores_loaded, "$loadedSourceCount/$totalSourceCount")
        val newHeaderLoadingState = LoadingState(text = TextSpec.FromString(match), showLoading = true)
        headerLiveData.postOrSetValue(newHeaderLoadingState)
    }

    /**
     * 加载停止后，动画显示“已找到”和搜索词
     */
    private fun showNormalHeader() {
        ReaderLogger.debug(tag,"showNormalHeader")
        // The header shows the parent's current search text, not the keyword held in
        // currentSearchKey.
        val searchText = searchBooksViewModel.searchTextData.value.orEmpty()
        val match = appContext.getString(R.string.str_here_are_the_books_we_found_for, searchText)
        val newHeaderLoadingState = LoadingState(text = TextSpec.FromString(match), showLoading = false)
        headerLiveData.postOrSetValue(newHeaderLoadingState)
    }

    /**
     * Picks one state in priority order: loading, then retry or Amazon fallback when empty, then
     * the result list.
     */
    private fun updateUiState() {
        val sseState = sseStateFlow.value
        val totalBookInfoList = totalBookResult.searchBookInfoList
        // Only the very first web page counts as loading; later pages show webPageLoading inside
        // the result list instead.
        val isWebLoadingFirstPage = webRequesting && webResults.isEmpty() && nextWebPage == 1
        val isResultEmpty = totalBookInfoList.isEmpty() && webResults.isEmpty()
        // Set through value rather than a post, so this must run on the main thread.
        emptyLoading.value = isResultEmpty && (sseState is ConnectionState.Connecting || webError)
        // While the stream is active or the first web page is pending, the list stays in loading
        // even if some books have arrived.
        val state: SearchState = if (sseState.isActiveState() || isWebLoadingFirstPage) {
            loadingState3
        } else if (isResultEmpty) {
            val keyword = searchBooksViewModel.searchTextData.value.orEmpty()
            // Retry is offered when the stream failed or timed out, or when the first web page
            // failed; an empty but successful search falls back to the Amazon action.
            if (sseState is ConnectionState.Error ||
                sseState is ConnectionState.Timeout ||
                webRetryable
            ) {
                buildRetryAction(keyword)
            } else {
                buildAmazonSearchAction(keyword)
            }
        } else {
            buildSearchResultUiState(totalBookInfoList, webResults, webTotal)
        }

        uiStateLiveData.value = state
    }

    /**
     * Streaming updates go through the debouncer, whereas requestWebPage calls updateUiState
     * directly so paging changes show at once.
     */
    private fun scheduleUiStateUpdate() {
        // Keep UI updates bounded during streaming results
        debouncer.submit(viewModelScope) { updateUiState() }
    }

    /**
     * Clears the flag before requesting, so the guard in requestWebPage lets this reset request
     * through.
     */
    private fun resetAndRequestWebPage(searchKey: SearchKey.TraditionalSearchKey) {
        webPageJob?.cancel()
        webResults = emptyList()
        webTotal = 0
        nextWebPage = 1
        webHasMore = true
        webRetryable = false
        webError = false
        webRequesting = false
        requestWebPage(searchKey, requestedPage = 1, reset = true)
    }

    private fun requestWebPage(
        searchKey: SearchKey.TraditionalSearchKey,
        requestedPage: Int,
        reset: Boolean
    ) {
        // Skips when a page is in flight, or when more pages are requested after the last one; a
        // reset request ignores webHasMore.
        if (webRequesting || (!reset && !webHasMore)) return
        webRequesting = true
        // Updates immediately so the loading indicator appears before the network call returns.
        updateUiState()
        webPageJob = viewModelScope.launch {
            val result = searchBooksRepository.searchWebBooks(
                keyword = searchKey.keyword,
                page = requestedPage,
                size = 20
            )
            // Results for a superseded search are dropped; the new search has already reset
            // webRequesting itself.
            if (currentSearchKey != searchKey) return@launch
            webRequesting = false
            when (result) {
                is Result.Success -> {
                    val pageData = result.data
                    val mergedResults = if (reset) {
                        pageData.items
                    } else {
                        mergeSearchBookResults(webResults, pageData.items)
                    }
                    webResults = mergedResults
                    // The total never goes below the number held; a page reporting total 0 with 15
                    // items gives 15.
                    webTotal = maxOf(pageData.total, webResults.size)
                    // Falls back to the requested page when the server reports no page number.
                    val resolvedPage = if (pageData.page > 0) pageData.page else requestedPage
                    nextWebPage = resolvedPage + 1
                    // With total 45 and 40 held, more pages remain; with no total and size 20, a
                    // page of 12 items ends paging.
                    val reachedTotal = if (pageData.total > 0) {
                        webResults.size >= pageData.total
                    } else {
                        pageData.items.isEmpty() ||
                            if (pageData.size > 0) pageData.items.size < pageData.size
                            else pageData.items.size < 20
                    }
                    webHasMore = !reachedTotal
                    webRetryable = false
                    webError = false
                }
                is Result.EmptyData -> {
                    // Empty data ends paging; retry is offered only when it was the first page.
                    webHasMore = false
                    webRetryable = reset
                    webError = false
                }
                is Result.Failed -> {
                    // Only request failures set webError, which is what keeps emptyLoading true on
                    // an empty screen.
                    webError = result.isRequestFailure
                    webRetryable = reset
                }
                is Result.Error -> {
                    webError = false
                    webRetryable = reset
                }
                Result.Idle -> {
                    webError = false
                    webRetryable = reset
                }
            }
            updateUiState()
        }
    }

    /**
     * @param keyword: the keyword to search
     *
     * This method is called when the user searches for a book.
     */
    private fun search(keyword: String) {
        ReaderLogger.debug(tag,"search: keyword=$keyword")
        // Old results are cleared before loading is shown, so the previous keyword's books do not
        // appear for the new one.
        cancelSearchAndClearData()

        uiStateLiveData.postOrSetValue(loadingState3)
        // Setting Connecting at once shows the loading header and state before the repository
        // responds.
        sseStateFlow.value = ConnectionState.Connecting
        searchJob?.cancel()
        val key = SearchKey.TraditionalSearchKey(keyword)
        // Set before the coroutine starts so every stream callback and web result can be compared
        // against it.
        currentSearchKey = key
        searchJob = viewModelScope.launch {
            // The total source ids seed the header's denominator before any source reports.
            val totalSourceIdSet = searchBooksRepository.getTotalSourceIdSet()
            synchronized(emptyResult) {
                totalBookResult = emptyResult.copy(totalSourceIdSet = totalSourceIdSet)
            }
            // The first web page is requested before the streamed search is started.
            resetAndRequestWebPage(key)
            searchBooksRepository.traditionalSearch(key) { stream ->
                viewModelScope.launch {
                    val current = currentSearchKey
                    if (current != null && current !== key) return@launch
                    ReaderLogger.debug(tag, "search: collect stream=$stream")
                    when (stream) {
                        is SearchStream.State -> {
                            val state = stream.state
                            sseStateFlow.value = state
                            // The parent ViewModel receives the same connection states for its
                            // session state.
                            searchBooksViewModel.updateSearchSessionState(state)
                        }
                        is SearchStream.Event -> {
                            handleKeywordSearchEvent(stream.event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Called by the UI to fetch the next web page; it does nothing with no active search, a
     * request in flight, or no pages left.
     */
    fun loadMoreWebPage() {
        val key = currentSearchKey ?: return
        if (webRequesting || !webHasMore) return
        requestWebPage(key, requestedPage = nextWebPage, reset = false)
    }

    override fun onCleared() {
        super.onCleared()
        // Removes the forever observer so the parent's LiveData no longer calls into this cleared
        // ViewModel.
        searchBooksViewModel.searchActionData.removeObserver(searchActionObserver)
        cancelSearchAndClearData()
    }
}
