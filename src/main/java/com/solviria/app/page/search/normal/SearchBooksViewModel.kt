/*
 * Drives the book search page: it gates first entry behind a disclaimer dialog, tracks the typed
 * text, the chosen mode and the result tabs, and runs either a traditional search or a streamed AI
 * search. Page, text, tab and session-state changes all feed one debounced routine that rebuilds
 * the search bar from the current values. The AI path keys each run with a fresh SearchKey
 * instance, and stream items are dropped once that key is no longer current. The AI path can hand
 * over to the traditional results page partway through. Analytics are sent on page show, submit,
 * input click and stop.
 */
package com.solviria.app.page.search.normal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import search.SearchAnalytics
import com.solviria.app.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.isActiveState
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.core.utils.FlowUtils
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream
import com.solviria.app.page.search.normal.uistate.SearchResultTab
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import app.livedata.Event
import app.log.ReaderLogger
import app.ui.state2.DisclaimerDialogUiState
import app.ui.state2.SearchAction
import app.ui.state2.SearchBarUiState
import app.ui.state2.SearchResult
import app.ui.state2.SearchStateSession
import app.ui.state2.ShowDisclaimerDialogUiState
import app.image.source.TextSpec

/**
 * Holds all page state in LiveData and StateFlow fields that the UI observes. The boolean flags
 * below are plain vars that only the methods of this class change.
 */
class SearchBooksViewModel(
    private val appConfigRepository: IAppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {

    // 用户是否点击了服务协议弹框的确定按钮
    private var clickToConfirmDisclaimer: Boolean = false

    // 是否提交过本次搜索
    private var searchSubmitted: Boolean = false

    // AI 综合搜索 Job
    private var aiSearchJob: Job? = null

    // AI 综合搜索 key
    private var aiSearchKey: SearchKey.AISearchKey? = null
    /**
     * Set true by startAiSearch and false by search; cancelling does not reset it, so
     * onSearchTabSelected can reopen the existing AI result instead of starting a new one.
     */
    private var isAiSearch = false

    // AI 搜索是否已切换为传统搜索结果
    private var traditionalSearchSwitched = false

    /*
     * navigationEvent
     */
    private val _navigationEvent = MutableLiveData<Event<DisclaimerDialogUiState>>()
    /**
     * Carries the disclaimer dialog state to the UI, wrapped in an Event.
     */
    val navigationEvents: LiveData<Event<DisclaimerDialogUiState>> = _navigationEvent

    /**
     * Reads the persisted flag in its own coroutine. It either posts the dialog, or records that
     * no dialog is showing and raises the keyboard.
     */
    private fun checkAndShowDisclaimerDialog() {
        // 检查是否已经展示过服务协议弹框
        viewModelScope.launch {
            val hasShownDialog = appConfigRepository.hasShownDisclaimerDialog()
            ReaderLogger.debug(tag, "checkAndShowDisclaimerDialog: hasShownDisclaimerDialog=$hasShownDialog")
            if (!hasShownDialog) {
                _navigationEvent.value = Event(
                    ShowDisclaimerDialogUiState(
                        title = TextSpec.FromResource(com.solviria.app.resource.R.string.str_about_the_service),
                        description = TextSpec.FromResource(com.solviria.app.resource.R.string.str_about_the_service_desc),
                        onClickConfirmBtn = { checked ->
                            ReaderLogger.debug(tag, "onClickConfirmBtn: checked=$checked")
                            clickToConfirmDisclaimer = true
                            if (checked) {
                                // The flag is saved only when the box is checked. An unchecked
                                // confirm lets the user continue now, but the dialog appears again
                                // on the next page load.
                                viewModelScope.launch {
                                    appConfigRepository.saveShownDisclaimerDialog()
                                }
                            }
                        }
                    )
                )
                // Passing true skips the recreate and keyboard branches in
                // updateIsDisclaimerDialogShown.
                updateIsDisclaimerDialogShown(true)
            } else {
                // Written directly rather than through updateIsDisclaimerDialogShown(false):
                // clickToConfirmDisclaimer is still false here, so that path would call
                // postRecreateActivity.
                _disclaimerDialogShown.postOrSetValue(false)
                updateShowHideSoftInputEvent(true)
            }
        }
    }

    /**
     * 页面初始化
     */
    private fun loadPageData() {
        ReaderLogger.debug(tag, "loadPageData")
        AnalyticsManager.getTypedService(SearchAnalytics::class.java).showPage()
        // checkAndShowDisclaimerDialog launches its own coroutine, so initCurrentPage runs without
        // waiting for the repository read to finish.
        viewModelScope.launch {
            checkAndShowDisclaimerDialog()
            initCurrentPage()
        }
    }

    /**
     * 页面返回事件
     */
    override fun isAutoRecreate(): Boolean {
        // Back presses go through handleClickBackAction, which either recreates or returns to the
        // recommend page.
        ReaderLogger.debug(tag, "handleBackEvent")
        handleClickBackAction()
        return true
    }

    /*
     * currentPage
     */
    private val _currentPage: MutableLiveData<SearchResult> = MutableLiveData()
    val currentPageData: LiveData<SearchResult> = _currentPage

    private fun initCurrentPage() {
        ReaderLogger.debug(tag, "initCurrentPage current page is RECOMMEND")
        // The currentPageData observer set up in init turns this into onCurrentPageChanged, which
        // drives the keyboard and the search bar.
        switchCurrentPage(SearchResult.Recommend())
    }

    private fun onCurrentPageChanged(page: SearchResult?) {
        if (page != null) {
            when (page) {
                is SearchResult.Recommend -> {
                    // The check is against false, not null. Before the disclaimer check has posted
                    // a value, the recommend page does not raise the keyboard.
                    if (_disclaimerDialogShown.value == false) {
                        updateShowHideSoftInputEvent(true)
                    }
                }

                is SearchResult.TraditionalResult -> {
                    // Any results page hides the keyboard.
                    updateShowHideSoftInputEvent(false)
                }

                else -> {
                    updateShowHideSoftInputEvent(false)
                }
            }

            updateSearchBarUiStateWithDebouncer()
        }
    }

    /*
     * 关于协议弹框
     */
    private val _disclaimerDialogShown = MutableLiveData<Boolean>()

    /**
     * Called by the UI when the dialog opens or closes. Closing it without confirming calls
     * postRecreateActivity, while closing after confirming raises the keyboard.
     */
    fun updateIsDisclaimerDialogShown(shown: Boolean) {
        ReaderLogger.debug(tag, "updateIsDisclaimerDialogShown: shown=${shown}, clickToConfirmDisclaimer=$clickToConfirmDisclaimer")
        _disclaimerDialogShown.postOrSetValue(shown)
        if (!shown) {
            if (!clickToConfirmDisclaimer) {
                postRecreateActivity()
            } else {
                updateShowHideSoftInputEvent(true)
            }
        }
    }

    /*
     * searchText
     */
    private val _searchText: MutableLiveData<String> = MutableLiveData("")
    /**
     * The raw, untrimmed text as typed, starting at "".
     */
    val searchTextData: LiveData<String> = _searchText

    private fun onSearchTextObserved(searchText: String) {
        // searchText 变化时更新搜索框 UI 状态
        updateSearchBarUiStateWithDebouncer()
    }

    /**
     * Trimmed copy used for checks and analytics, for example "  abc " gives "abc". A null value
     * gives "".
     */
    val currentSearchText: String
        get() = _searchText.value?.trim() ?: ""

    // 搜索框 UI 状态更新的防抖器，间隔 100 毫秒
    @get:JvmName("lazySearchDebouncer")
    private val searchDebouncer by lazy { createDebouncer() }

    /*
     * searchMode
     */
    private val _searchMode = MutableLiveData(SearchMode.TRADITIONAL)
    val searchModeData: LiveData<SearchMode> = _searchMode

    /**
     * 搜索模式选择只在推荐页生效
     */
    fun onSearchModeSelected(searchMode: SearchMode) {
        // Only TRADITIONAL and AI are accepted; any other mode is ignored.
        when (searchMode) {
            SearchMode.TRADITIONAL, SearchMode.AI -> {}
            else -> return
        }

        if (_currentPage.value is SearchResult.Recommend) {
            _searchMode.postOrSetValue(searchMode)
        }
    }

    /**
     * The tab the user is on, which may be AI. search() and startAiSearch also overwrite it.
     */
    private val _searchResultTab = MutableLiveData(SearchResultTab.ALL)
    val searchResultTabData: LiveData<SearchResultTab> = _searchResultTab

    /**
     * The last traditional sub-tab. Every write in this class is ALL, EBOOK or WEB, never AI.
     */
    private val _selectedResultTab = MutableLiveData(SearchResultTab.ALL)
    val selectedResultTabData: LiveData<SearchResultTab> = _selectedResultTab

    private fun onSearchTabObserved(tab: SearchResultTab?) {
        updateSearchBarUiStateWithDebouncer()
    }

    /**
     * With an empty trimmed keyword the tab does not change at all.
     */
    fun onSearchTabSelected(tab: SearchResultTab) {
        val keyword = currentSearchText
        if (keyword.isEmpty()) {
            return
        }
        _searchResultTab.postOrSetValue(tab)
        when (tab) {
            SearchResultTab.ALL,
            SearchResultTab.EBOOK,
            SearchResultTab.WEB -> {
                // Traditional tabs only switch the page. The search stays the same one, so it is
                // not restarted.
                _selectedResultTab.postOrSetValue(tab)
                switchCurrentPage(SearchResult.TraditionalResult(keyword = keyword))
            }

            SearchResultTab.AI -> {
                if (!isAiSearch) {
                    startAiSearch(keyword)
                } else {
                    // After a KeywordQuery hand-over, picking AI again shows the traditional
                    // results on EBOOK instead of an AI page.
                    if (traditionalSearchSwitched) {
                        _selectedResultTab.postOrSetValue(SearchResultTab.EBOOK)
                        switchCurrentPage(SearchResult.TraditionalResult(keyword = keyword))
                    } else {
                        switchCurrentPage(SearchResult.AIResult(keyword = keyword))
                    }
                }
            }
        }
    }

    /**
     * On the recommend page the chosen mode applies, defaulting to TRADITIONAL when unset. On a
     * results page, the mode is AI only if the AI tab is current.
     */
    private fun resolveSearchMode(): SearchMode {
        return if (_currentPage.value is SearchResult.Recommend) {
            _searchMode.value ?: SearchMode.TRADITIONAL
        } else if (_searchResultTab.value == SearchResultTab.AI) {
            SearchMode.AI
        } else {
            SearchMode.TRADITIONAL
        }
    }

    /*
     * ui 交互
     * showHideSoftInputEvent
     */
    private val _showHideSoftInputEvent = MutableLiveData<Event<Boolean>>()
    /**
     * true asks the UI to show the keyboard, false to hide it.
     */
    val softInputEvents: LiveData<Event<Boolean>> = _showHideSoftInputEvent

    /*
     * searchAction
     */
    private val _searchAction = MutableLiveData<SearchAction>()
    val searchActionData: LiveData<SearchAction> = _searchAction

    /**
     * AI stream events other than KeywordQuery are emitted here from a separate coroutine, so the
     * stream callback does not suspend on emit.
     */
    private val _aiSearchEventChannel = FlowUtils.createSharedFlow<AiSearchEvent>(
        capacity = 64,
    )
    val aiSearchEventFlow: SharedFlow<AiSearchEvent> = _aiSearchEventChannel.asSharedFlow()

    /*
     * SearchStateSession
     */
    // 搜索会话状态
    private val _searchSessionState = MutableStateFlow(SearchStateSession())
    val searchSessionFlow: StateFlow<SearchStateSession> = _searchSessionState.asStateFlow()

    /**
     * Entry point for the traditional search's connection state. It replaces only
     * traditionalSearchState and keeps aiSearchState, which updateSearchState owns.
     */
    fun updateSearchSessionState(
        state: ConnectionState
    ) {
        updateSearchSession(
            newSearchStateSession = _searchSessionState.value.copy(traditionalSearchState = state)
        )
    }

    private fun updateSearchSession(
        newSearchStateSession: SearchStateSession
    ) {
        ReaderLogger.debug(tag, "updateSearchSession: newSearchSession=${newSearchStateSession}")
        // Every assignment is picked up by the collector in init, which schedules a search bar
        // refresh.
        _searchSessionState.value = newSearchStateSession
    }

    /*
     * SearchUiState
     */
    private val defaultSearchBarState = SearchBarUiState(
        startSearchBtnVisible = true,
        startSearchBtnEnable = false,
        startSearchBtnImgResId = R.drawable.ic_start_search_unclickable,
        onClickSearchAction = ::onStartSearchClicked,
        onClickSearchInputAction = ::trackSearchInput,
        searchEditTextEnabled = true,
        stopSearchBtnVisible = false,
        stopSearchBtnImgResId = R.drawable.ic_stop_search,
        onClickStopSearchAction = ::onStopSearchClicked,
    )

    private val _searchBarState = MutableLiveData(defaultSearchBarState)
    val searchBarStateData: LiveData<SearchBarUiState> = _searchBarState

    /**
     * Observers are registered before loadPageData, so the first page switch reaches
     * onCurrentPageChanged. _searchText and _searchResultTab already hold values, so their
     * observers fire once at registration.
     */
    init {
        currentPageData.observeForever { onCurrentPageChanged(it) }
        searchTextData.observeForever { onSearchTextObserved(it) }
        searchResultTabData.observeForever { onSearchTabObserved(it) }
        // 搜索会话变化时更新搜索框 UI 状态
        viewModelScope.launch {
            // StateFlow delivers its current value first, so one refresh is scheduled right away.
            _searchSessionState.collect {
                updateSearchBarUiStateWithDebouncer()
            }
        }
        loadPageData()
    }

    private fun onStartSearchClicked() {
        handleClickStartSearchAction()
    }

    private fun trackSearchInput() {
        val keyword = currentSearchText
        // Reports the trimmed text as it is when the input is clicked.
        AnalyticsUtil.trackClick(
            "rdify_ainvest_findBooksPage_searchArea_searchInput",
            hashMapOf("content" to keyword)
        )
    }

    private fun onStopSearchClicked() {
        handleClickStopSearchAction()
    }

    private fun getSearchDebouncer(): CoroutineDebouncer {
        return searchDebouncer
    }

    /**
     * Every trigger routes here. The block reads the current state when it runs, not the value
     * that triggered it.
     */
    private fun updateSearchBarUiStateWithDebouncer() {
        ReaderLogger.debug(tag, "updateSearchBarUiStateWithDebouncer")
        getSearchDebouncer().submit(viewModelScope) {
            updateSearchBarUiState()
        }
    }

    private fun createDebouncer(): CoroutineDebouncer {
        return CoroutineDebouncer(delayMillis = 100L)
    }

    /**
     * 依据搜索会话、搜索文案和当前结果 tab 更新搜索框 UI 状态
     */
    private fun updateSearchBarUiState() {
        // For example, on the AI tab with an active aiSearchState and text "book", the start
        // button is hidden and disabled and the stop button is shown. On the ALL tab while idle
        // with text "  ", the start button is visible but disabled, because the trimmed text is
        // empty.
        val searchStateSession = _searchSessionState.value
        val isSearching = searchStateSession.isSearching
        val isAiSearching = searchStateSession.aiSearchState.isActiveState()
        val isSearchTextNotEmpty = currentSearchText.isNotEmpty()
        ReaderLogger.debug(
            tag,
            "updateSearchBarUiState: searchSession=${searchStateSession}, isSearching=${isSearching}, isSearchTextNotEmpty=${isSearchTextNotEmpty}"
        )

        // 1. 更新开始搜索按钮状态
        val isStartSearchBtnVisible = !(isAiSearching && _searchResultTab.value == SearchResultTab.AI)
        val isStartSearchBtnEnable = isStartSearchBtnVisible && isSearchTextNotEmpty
        val startSearchBtnImgResId = if (isStartSearchBtnEnable) {
            R.drawable.ic_start_search_clickable
        } else {
            R.drawable.ic_start_search_unclickable
        }

        // 2. 更新搜索框状态
        val isSearchEditTextEnabled = !isSearching

        // 3. 更新终止搜索按钮状态
        val isStopSearchBtnVisible = isAiSearching && _searchResultTab.value == SearchResultTab.AI

        _searchBarState.postOrSetValue(
            defaultSearchBarState.copy(
                startSearchBtnVisible = isStartSearchBtnVisible,
                startSearchBtnEnable = isStartSearchBtnEnable,
                startSearchBtnImgResId = startSearchBtnImgResId,
                searchEditTextEnabled = isSearchEditTextEnabled,
                stopSearchBtnVisible = isStopSearchBtnVisible,
            )
        )
    }

    /**
     * Stores the text untrimmed; trimming happens only when it is read through currentSearchText.
     */
    private fun updateSearchBooksText(searchContent: String) {
        ReaderLogger.debug(tag, "updateSearchBooksText: searchContent=${searchContent}")
        _searchText.postOrSetValue(searchContent)
    }

    /*
     * 业务处理逻辑
     */

    private fun updateSearchAction(action: SearchAction) {
        ReaderLogger.debug(tag, "updateSearchAction: searchAction=${action}")
        _searchAction.value = action
    }

    private fun switchCurrentPage(newPage: SearchResult) {
        ReaderLogger.debug(tag, "switchCurrentPage: newPage=${newPage}")
        _currentPage.postOrSetValue(newPage)
    }

    /**
     * Runs a traditional search: any AI run is stopped first, and the page always becomes
     * TraditionalResult.
     */
    private fun search(
        keyword: String
    ) {
        ReaderLogger.debug(tag, "search: keyword=${keyword}")

        cancelCurrentSearch()

        isAiSearch = false
        traditionalSearchSwitched = false

        // From the recommend page the tab resets to ALL. From a results page the current tab is
        // kept unless it is AI (or null), in which case it becomes ALL. For example, EBOOK stays
        // EBOOK.
        val resultTab = if (_currentPage.value is SearchResult.Recommend) {
            SearchResultTab.ALL
        } else {
            _searchResultTab.value?.takeIf { it != SearchResultTab.AI } ?: SearchResultTab.ALL
        }

        _searchResultTab.postOrSetValue(resultTab)
        _selectedResultTab.postOrSetValue(resultTab)

        updateSearchAction(SearchAction.Search(keyword = keyword))

        val newPage = SearchResult.TraditionalResult(keyword = keyword)
        switchCurrentPage(newPage)

        // Cleared and reported at once, so a traditional search always sends one TRADITIONAL
        // submit.
        searchSubmitted = false
        recordSearchSubmit(SearchMode.TRADITIONAL)
    }

    private fun startAiSearch(
        keyword: String,
    ) {
        ReaderLogger.debug(tag, "startAiSearch: keyword=${keyword}")
        // Stops any earlier AI run before the new key is set, so the old run's callbacks can no
        // longer match.
        cancelCurrentSearch()
        isAiSearch = true
        traditionalSearchSwitched = false
        _searchResultTab.postOrSetValue(SearchResultTab.AI)
        switchCurrentPage(SearchResult.AIResult(keyword = keyword))
        updateSearchAction(SearchAction.StartAiSearch(keyword = keyword))
        // Reset without reporting; the submit is sent by the first stream event or by the
        // KeywordQuery hand-over.
        searchSubmitted = false
        aiSearchJob = viewModelScope.launch {
            // A new instance per run. The identity check below relies on this, not on equality.
            val key = SearchKey.AISearchKey(keyword)
            aiSearchKey = key
            searchBooksRepository.aiSearch(key) { searchStream ->
                viewModelScope.launch {
                    // Drops items from a run that was cancelled, including by a newer search,
                    // because cancelCurrentSearch nulls aiSearchKey.
                    if (aiSearchKey !== key) {
                        return@launch
                    }
                    ReaderLogger.debug(tag, "search: collect stream=${searchStream}")
                    when (searchStream) {
                        is SearchStream.State -> updateSearchState(searchStream.state)
                        is SearchStream.Event -> {
                            // KeywordQuery hands over to traditional search: it marks the switch,
                            // sends the Search action and then ends the AI run.
                            if (searchStream.event is AiSearchEvent.KeywordQuery) {
                                ReaderLogger.debug(tag, "startAiSearch: is KeywordQuery, switch to traditional search page")
                                recordSearchSubmit(SearchMode.TRADITIONAL)
                                traditionalSearchSwitched = true
                                updateSearchAction(SearchAction.Search(keyword = keyword))
                                // The page moves only if the user is still on the AI tab.
                                // Otherwise the user's current page is left alone.
                                if (_searchResultTab.value == SearchResultTab.AI) {
                                    _selectedResultTab.postOrSetValue(SearchResultTab.EBOOK)
                                    switchCurrentPage(SearchResult.TraditionalResult(keyword = keyword))
                                }
                                // Clears aiSearchKey so later items from this stream are dropped,
                                // and resets aiSearchState to Idle.
                                cancelCurrentSearch()
                            } else {
                                // Called for every event, but the searchSubmitted guard limits it
                                // to one report per run.
                                recordSearchSubmit(SearchMode.AI)
                                viewModelScope.launch {
                                    _aiSearchEventChannel.emit(searchStream.event)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Also used before every new search. When nothing is running, it only resets the AI state to
     * Idle.
     */
    private fun cancelCurrentSearch() {
        val currentKey = aiSearchKey
        // Cleared before cancelling, so callbacks already queued fail the key check in
        // startAiSearch.
        aiSearchKey = null
        aiSearchJob?.cancel()
        aiSearchJob = null
        currentKey?.let {
            searchBooksRepository.cancelAiSearch(it)
        }
        updateSearchState(state = ConnectionState.Idle)
    }

    private fun updateSearchState(
        state: ConnectionState
    ) {
        // Replaces only aiSearchState, the counterpart of updateSearchSessionState.
        updateSearchSession(_searchSessionState.value.copy(aiSearchState = state))
    }

    /**
     * 响应开始搜索按钮：按钮不可用或搜索文案为空时不处理
     */
    fun handleClickStartSearchAction() {
        ReaderLogger.info(tag, "handleClickStartSearchAction")
        // This checks the last posted bar state. Because bar updates are debounced, a click right
        // after typing can still see the button as disabled.
        if (_searchBarState.value?.startSearchBtnEnable != true) {
            ReaderLogger.warn(tag, "handleClickStartSearchAction: searchBtnEnable is false")
            return
        }
        val keyword = currentSearchText
        if (keyword.isEmpty()) {
            ReaderLogger.warn(tag, "handleClickStartSearchAction: searchText is empty")
            return
        }

        val mode = resolveSearchMode()
        // The search history is written with the resolved mode before the search starts.
        searchBooksRepository.addOrUpdateSearchRecordList(keyword, mode)
        if (mode == SearchMode.AI) {
            startAiSearch(keyword)
        } else {
            search(keyword)
        }
        updateShowHideSoftInputEvent(false)

        AnalyticsManager.getTypedService(SearchAnalytics::class.java).clickSearch(keyword)
    }

    private fun handleClickStopSearchAction() {
        ReaderLogger.info(tag, "handleClickStopSearchAction")
        cancelSearch()
    }

    private fun cancelSearch() {
        ReaderLogger.debug(tag, "cancelSearch")

        // 仅当搜索中点击停止搜索，才上报停止搜索埋点
        if (_searchSessionState.value.isSearching) {
            AnalyticsManager.getTypedService(SearchAnalytics::class.java).clickStopSearch()
            AnalyticsUtil.trackClick(
                "rdify_ainvest_findBook_searchArea_stop",
                hashMapOf("content" to currentSearchText),
            )
        }

        cancelCurrentSearch()

        // Only the AI run is cancelled here. The traditional side learns of the cancel through
        // this action.
        updateSearchAction(SearchAction.CancelSearch)
    }

    /**
     * 用搜索框中的文案重新搜索，当前 tab 为 AI 时进行 AI 搜索
     */
    fun research() {
        ReaderLogger.debug(tag, "research")
        // The text is trimmed here, like currentSearchText. Whitespace-only text therefore fails
        // the empty check.
        val keyword = _searchText.value?.trim()
        if (keyword.isNullOrEmpty()) {
            ReaderLogger.error(tag, "research: currentSearchText is null or empty")
            return
        }
        // The mode follows the current tab only; _searchMode is not read here.
        if (_searchResultTab.value == SearchResultTab.AI) {
            startAiSearch(keyword)
        } else {
            search(keyword)
        }
    }

    /**
     * 更新搜索框文案并立即搜索
     */
    fun updateSearchBooksTextAndSearch(
        searchContent: String
    ) {
        ReaderLogger.debug(tag, "updateSearchBooksTextAndSearch: searchContent=${searchContent}")
        // The text is set before the mode is resolved. searchContent is passed on as given,
        // without trimming, to the record and to the search.
        updateSearchBooksText(searchContent)
        val mode = resolveSearchMode()
        searchBooksRepository.addOrUpdateSearchRecordList(searchContent, mode)
        if (mode == SearchMode.AI) {
            startAiSearch(searchContent)
        } else {
            search(searchContent)
        }
    }

    /*
     * ui 处理逻辑
     */
    fun onSearchBooksTextChanged(
        text: CharSequence
    ) {
        ReaderLogger.debug(tag, "onSearchBooksTextChanged: text=${text}")
        // Every keystroke goes through here to _searchText, whose observer schedules a bar
        // refresh.
        updateSearchBooksText(text.toString())
    }

    private fun updateShowHideSoftInputEvent(show: Boolean) {
        ReaderLogger.debug(tag, "updateShowHideSoftInputEvent: show=${show}")
        // Assigned with .value, so the call must be on the main thread.
        _showHideSoftInputEvent.value = Event(show)
    }

    /*
     * 导航
     */
    private fun handleClickBackAction() {
        ReaderLogger.debug(tag, "handleClickBackAction")
        // Any running search is cancelled first, before any page change.
        cancelSearch()
        // With no current page, nothing happens beyond the cancel.
        val newCurrentPage: SearchResult = currentPageData.value ?: return
        when (newCurrentPage) {
            is SearchResult.Recommend -> {
                postRecreateActivity()
            }

            is SearchResult.TraditionalResult,
            is SearchResult.AIResult -> {
                // Clearing the text and returning to Recommend lets onCurrentPageChanged raise the
                // keyboard again.
                updateSearchBooksText("")
                switchCurrentPage(SearchResult.Recommend())
            }
        }
    }

    // 每次搜索只上报一次提交埋点
    private fun recordSearchSubmit(mode: SearchMode) {
        // searchSubmitted is cleared by search() and startAiSearch, which marks the start of a new
        // run.
        if (!searchSubmitted) {
            searchSubmitted = true
            AnalyticsManager.getTypedService(SearchAnalytics::class.java).reportSearchType(mode)

            val analyticsContent = when (mode) {
                // For example, ADVANCE is sent as "precise" like TRADITIONAL, and UNKNOWN is sent
                // as an empty type.
                SearchMode.UNKNOWN -> ""
                SearchMode.TRADITIONAL,
                SearchMode.ADVANCE -> "precise"

                SearchMode.AI -> "ai_search"
            }
            AnalyticsUtil.trackClick(
                "rdify_ainvest_findBooksPage_searchArea_searchSubmitBtn",
                hashMapOf(
                    "content" to currentSearchText,
                    "type" to analyticsContent,
                )
            )
        }
    }
}
