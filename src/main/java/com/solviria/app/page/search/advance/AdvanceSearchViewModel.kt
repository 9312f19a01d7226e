/*
 * Runs one title-and-author book search and turns its streamed results into a single navigation
 * decision. loadPageData resets all search state, shows the loading fragment and then calls
 * advanceSearch, which subscribes to the repository stream. Each connection-state change or book
 * event updates searchStateFlow or searchResultFlow. Either kind of update then calls
 * handleSearchResultAndState, which picks book detail, the not-matched list, the browser search
 * page, the empty flag or an interrupt toast. The resultHandled flag lets only the first decision
 * through. params must be set before advanceSearch runs, because the matching and navigation code
 * reads them.
 */
package com.solviria.app.page.search.advance

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.isActiveState
import com.solviria.app.core.network.sse.isTerminalFailure
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.page.book.detail.openlibrary.BookDetailFragment
import com.solviria.app.page.book.detail.thirdparty.ThirdPartyBookDetailFragment
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.search.advance.fragment.loading.AdvanceLoadingFragment
import com.solviria.app.page.search.advance.fragment.notmatch.NotMatchBookListFragment
import com.solviria.app.resource.R
import com.solviria.data.model.book.BookSource
import analytics.AnalyticsManager
import tracking.BookEventTracker
import app.search.match.SearchMatchResult
import app.log.ReaderLogger
import app.navigation.NavCommand
import app.fragment.nav.FragmentAnimations
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdvanceSearchViewModel(
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {
    private val logTag: String get() = tag


    // Search start timestamp (for reporting how long the match took)
    private var searchStartTime = 0L

    // Current search job, cancelled when a new search starts
    private var searchJob: Job? = null

    // Current search keyword
    private var searchKey = SearchKey.AdvanceSearchKey()
    /**
     * The current key is passed both to the repository search and to the book detail params, so
     * both see the same search.
     */
    val advanceSearchKey: SearchKey.AdvanceSearchKey
        get() = searchKey

    // Connection state
    private val searchStateFlow = MutableStateFlow<ConnectionState>(ConnectionState.Idle)

    // Search results flow
    private val searchResultFlow = MutableStateFlow(SearchBookResult())
    private val searchResults = searchResultFlow.asStateFlow()

    /**
     * Set to true in only one case: the search completed and no source returned any book.
     */
    val emptyResultLiveData = MutableLiveData(false)
    /**
     * Set once a navigation or failure decision has been made. It blocks further decisions until
     * loadPageData resets it.
     */
    private var resultHandled = false

    /**
     * Stays null until loadPageData runs; readers fall back to empty strings.
     */
    private var params: AdvanceSearchActivity.Params? = null
    fun loadPageData(params: AdvanceSearchActivity.Params) {
        ReaderLogger.debug(logTag,
            "loadPageData: params=${params}")

        this.params = params

        // Every piece of state from a previous search is reset before the new one starts, so an
        // old result or flag cannot trigger navigation for the new params.
        emptyResultLiveData.value = false
        resultHandled = false
        searchStateFlow.value = ConnectionState.Idle
        searchResultFlow.value = SearchBookResult()
        searchKey = SearchKey.AdvanceSearchKey(
            aiSearchBookNativeUUID = params.aiSearchBookNativeUUID,
            title = params.title,
            author = params.author,
        )
        // The loading fragment is posted before the search starts, so any detail or list
        // navigation the stream triggers lands after it.
        navigateToLoading()
        advanceSearch()
    }

    private fun advanceSearch() {
        ReaderLogger.debug(logTag,
            "advanceSearch")

        // Cancel old search if it exists
        searchJob?.cancel()

        // Starting point for the load duration that reportSearchHit measures.
        searchStartTime = System.currentTimeMillis()

        // Each stream item starts its own coroutine as a child of searchJob, so cancelling
        // searchJob also stops items already dispatched. searchJob stays active until it is
        // cancelled, since the stream calls back after advanceSearch has returned.
        searchJob = viewModelScope.launch {
            val title = params?.title ?: ""
            val author = params?.author ?: ""

            // The repository calls this callback for every stream item. State items and Event
            // items both end up in handleSearchResultAndState, so whichever arrives last sees both
            // flows up to date.
            searchBooksRepository.advanceSearch(advanceSearchKey) { searchStream ->
                launch {
                    ReaderLogger.debug(logTag, "search: collect stream=$searchStream")
                    when (searchStream) {
                        is SearchStream.State -> {
                            // The state is stored before handling, because
                            // handleSearchResultAndState reads it from the flow rather than from
                            // the argument.
                            searchStateFlow.value = searchStream.state
                            handleSearchResultAndState()
                        }

                        is SearchStream.Event -> {
                            handleSearchEvent(searchStream.event)
                        }
                    }
                }
            }
            // Keeps searchJob alive so that the child coroutines launched from the callback stay
            // cancellable through it.
            awaitCancellation()
        }
    }

    /**
     * Reports the time from advanceSearch to the match against the matched store. For example, a
     * search started at 1000 ms and matched at 3500 ms reports 2500.
     */
    private fun reportSearchHit(matchedBook: SearchBookInfo) {
        val trackingService = AnalyticsManager.getTypedService(BookEventTracker::class.java)
        val loadTime = System.currentTimeMillis() - searchStartTime
        trackingService.trackPageLoadDuration(matchedBook.storeName, loadTime)
    }

    /**
     * Returns Idle for an empty list, otherwise the first exact title-and-author match, otherwise
     * the first book whose title and author contain the requested ones, otherwise Empty. For
     * example, with a title of "Dune" and no exact hit, a book titled "Dune Messiah" by the same
     * author matches through the second pass.
     */
    private fun findMatchedBook(searchBookInfoList: List<SearchBookInfo>): SearchMatchResult {
        val title = params?.title ?: ""
        val author = params?.author ?: ""
        if (searchBookInfoList.isEmpty()) {
            return SearchMatchResult.Idle
        }

        val matchedBook = searchBookInfoList.firstOrNull {
            title == it.title && author == it.author
        } ?: searchBookInfoList.firstOrNull {
            it.title.contains(title) && it.author.contains(author)
        }

        return if (matchedBook == null) {
            SearchMatchResult.Empty
        } else {
            SearchMatchResult.Match(matchedBook)
        }
    }

    private fun handleSearchEvent(event: KeywordSearchEvent) {
        when (event) {
            is KeywordSearchEvent.Book -> {
                // Each Book event carries the whole result so far, so it replaces the flow value
                // rather than adding to it.
                searchResultFlow.value = event.totalBookResult
                handleSearchResultAndState()
            }

            // End and Unknown change nothing; completion is detected through the Completed
            // connection state instead.
            KeywordSearchEvent.End,
            is KeywordSearchEvent.Unknown -> {
            }
        }
    }


    /**
     * Handle optimal book based on connection state and search results
     */
    private fun handleSearchResultAndState() {
        // Stream items keep arriving after a decision, and this guard stops a second navigation.
        if (resultHandled) {
            ReaderLogger.debug(logTag,
                "handleSearchResultAndState: search result already handled")
            return
        }

        val currentState = searchStateFlow.value
        val bookList = searchResultFlow.value.searchBookInfoList

        // Completed: an empty list only raises emptyResultLiveData. A non-empty list goes either
        // to the matched book's detail page or, when nothing matches, to the not-matched list.
        if (currentState is ConnectionState.Completed) {
            // Scenario 1: Search completed
            if (bookList.isEmpty()) {
                // Search completed but no records found from all sources
                emptyResultLiveData.value = true
            } else {
                // Match the most suitable book by title and author
                val matchResult = findMatchedBook(bookList)
                //直接跳转Book详情页
                if (matchResult is SearchMatchResult.Match) {
                    val matchedBook = matchResult.matchedBook
                    navigateToBookDetail(matchedBook)
                    reportSearchHit(matchedBook)
                } else {
                    navigateNotMatchBookListPage()
                }
            }

            resultHandled = true
        } else if (currentState.isTerminalFailure()) {
            // A termination state indicating that the connection failed.
            // In this scenario, it will never succeed anymore,
            // so simply notify the user that the search has been interrupted.
            ReaderLogger.debug(logTag,
                "handleSearchResultAndState: search failed: currentState=${currentState}")
            // A terminal failure cannot recover, so the user is told and the page is recreated.
            showToastResource(R.string.str_search_interrupted)
            postRecreateActivity()

            resultHandled = true
        } else if (currentState.isActiveState()) {
            // Search still running
            // Has the most suitable book been found?
            val matchResult = findMatchedBook(bookList)
            //直接跳转Book详情页
            when (matchResult) {
                // While the search is still active, a missing match is not final; later Book
                // events get another chance to match.
                SearchMatchResult.Idle, SearchMatchResult.Empty -> {
                    // Do nothing, continue to wait for search results
                }

                is  SearchMatchResult.Match -> {
                    // 直接跳转Book details page
                    val matchedBook = matchResult.matchedBook
                    navigateToBookDetail(matchedBook)
                    resultHandled = true
                    reportSearchHit(matchedBook)
                }
            }
        } else {
            // States that are neither completed, terminal failures nor active end the search with
            // whatever has arrived so far. A match opens its detail page, an empty list opens the
            // browser search, and unmatched books open the not-matched list.
            val matchResult = findMatchedBook(bookList)
            when (matchResult) {
                is SearchMatchResult.Match -> {
                    val matchedBook = matchResult.matchedBook
                    navigateToBookDetail(matchedBook)
                    resultHandled = true
                    reportSearchHit(matchedBook)
                }

                // No books at all, so the search falls back to a web search for the title.
                SearchMatchResult.Idle -> {
                    navigateToAmazonBookPage()
                    resultHandled = true
                }

                SearchMatchResult.Empty -> {
                    navigateNotMatchBookListPage()
                    resultHandled = true
                }
            }
        }
    }

    private fun navigateNotMatchBookListPage() {
        ReaderLogger.debug(
            logTag,
            "navigateNotMatchBookListPage",
        )
        postFragmentNavigation(
            NavCommand.ToFragment(
                destination = NotMatchBookListFragment.createRoute()
            )
        )
    }

    private fun navigateToAmazonBookPage() {
        ReaderLogger.debug(
            logTag,
            "navigateToAmazonBookPageAndFinishCurrentPage",
        )
        //没有查询到任何记录， 跳转到亚马逊搜索结果页面
        val title = params?.title ?: ""
        // A null URL becomes an empty string before it is passed to the browser intent.
        val amazonSearchUrl = searchBooksRepository.getAmazonSearchUrl(title)
        val intent = BrowserActivity.buildIntent(amazonSearchUrl.orEmpty())
        postNavigateActivity(intent)
        // The browser is opened first, then this page is recreated.
        postRecreateActivity()
    }

    private fun navigateToBookDetail(matchedBook: SearchBookInfo) {
        ReaderLogger.debug(
            logTag,
            "navigateToBookDetail",
        )

        // The flag on the matched book decides which of the two detail fragments opens. Both
        // receive searchKey and showMoreEditions set to true.
        when (matchedBook.isOpenLibraryBook()) {
            true -> {
                // Jump to OpenLibrary book details page
                navigateToOpenLibraryBookDetail(matchedBook)
            }

            false -> {
                // Jump to third-party book details page
                navigateToThirdPartyBookDetail(matchedBook)
            }
        }
    }

    private fun navigateToLoading() {
        ReaderLogger.debug(
            logTag,
            "navigateToLoading",
        )

        postFragmentNavigation(
            NavCommand.ToFragment(
                destination = AdvanceLoadingFragment.createRoute()
            )
        )
    }

    private fun navigateToOpenLibraryBookDetail(matchedBook: SearchBookInfo) {
        ReaderLogger.debug(
            logTag,
            "navigateToOpenLibraryBookDetail",
        )

        // A null s3Id is passed as an empty string.
        val fragmentUiState = BookDetailFragment.createFragmentRoute(
            params = BookDetailFragment.Params(
                nativeUUID = matchedBook.nativeUUID,
                searchKey = searchKey,

                s3Id = matchedBook.s3Id ?: "",
                bookSource = matchedBook.storeId,
                showMoreEditions = true,
            )
        )

        postFragmentNavigation(
            NavCommand.ToFragment(
                destination = fragmentUiState,
                animations = FragmentAnimations.noAnimation
            )
        )
    }

    private fun navigateToThirdPartyBookDetail(matchedBook: SearchBookInfo) {
        ReaderLogger.debug(
            logTag,
            "navigateToThirdPartyBookDetail",
        )

        // A null detail URL is passed as an empty string. The store id and store name become the
        // third-party source.
        val fragmentUiState = ThirdPartyBookDetailFragment.createRoute(
            ThirdPartyBookDetailFragment.Params(
                nativeUUID = matchedBook.nativeUUID,
                searchKey = searchKey,
                webUrl = matchedBook.thirdPartyBookDetailUrl ?: "",
                title = matchedBook.title,
                author = matchedBook.author,
                cover = matchedBook.cover,
                thirdPartySource = BookSource.ThirdPartySource(
                    sourceId = matchedBook.storeId,
                    sourceName = matchedBook.storeName,
                ),
                showMoreEditions = true,
            ),
        )

        postFragmentNavigation(
            NavCommand.ToFragment(
                destination = fragmentUiState,
                animations = FragmentAnimations.noAnimation
            )
        )
    }


    /**
     * Every time this is asked, it posts a back navigation command and answers true.
     */
    override fun isAutoRecreate(): Boolean {
        postFragmentNavigation(NavCommand.Back)
        return true
    }

    override fun onCleared() {
        super.onCleared()
        ReaderLogger.debug(
            logTag,
            "onCleared",
        )
    }

}
