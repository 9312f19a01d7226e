/*
 * Drives the AI search result panel from a shared search view model: it turns a stream of AI
 * search events into answer text, a list of result rows, a title and a spinning icon. Events are
 * collected on the IO dispatcher; text goes out as replace or append updates, and rows go out as
 * incremental list changes that mirror `_itemsState`. Every read-modify-write of that list
 * synchronizes on `_itemsState` itself. After each connection-state or event change, layout
 * visibility is recomputed through a debouncer from the connection state, the newest event and the
 * rows. A new search resets all state, and a cancel stops cover fetches and book preloads.
 */
package com.solviria.app.page.search.normal.fragment.result.ai

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import analytics.AnalyticsManager
import app.image.source.ImageResource
import app.image.source.TextSpec
import app.log.ReaderLogger
import app.ui.state2.SearchAction
import collection.ListChange
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.isActiveState
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.search.advance.AdvanceSearchActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksViewModel
import com.solviria.app.resource.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import rj.AISearchResultItem
import rj.AISearchResultLayoutVisible
import rj.TextUpdate
import rj.toAdvanceSearchKey
import rj.toBookInfo
import rj.toReplace
import search.SearchAnalytics

/**
 * Holds per-search state that `clearAllData` resets on each new search; the shared
 * `searchBooksViewModel` is both the event source and the target for follow-up searches.
 */
class AISearchResultViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseSearchBooksViewModel(searchBooksViewModel) {

    // ========== SSE State and Loading Visibility ==========

    private val sseStateFlow = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    /**
     * Set directly in `updateLayoutVisible`; true only while the connection is active and no book
     * row exists yet.
     */
    val sseLoadingVisible = MutableLiveData(false)

    // ========== AI Search Event Handling ==========

    private val newestAiEventFlow = MutableStateFlow<AiSearchEvent?>(null)

    // ========== Debouncer for Layout Visibility ==========

    private val debouncer by lazy { createDebouncer() }

    // ========== Layout Visibility and Title State ==========

    private val titleState =
        MutableLiveData<TextSpec>(TextSpec.FromResource(R.string.str_searching_online_sources))
    /**
     * Written through `postValue`, so updates made on the IO collector reach observers later on
     * the main thread.
     */
    val titleLive: LiveData<TextSpec> = titleState

    /**
     * Has no initial value; the first value comes from `clearAllData` or a debounced
     * `updateLayoutVisible`.
     */
    private val _layoutVisibleLive = MutableLiveData<AISearchResultLayoutVisible>()
    val layoutVisibleLive: LiveData<AISearchResultLayoutVisible> = _layoutVisibleLive

    /**
     * Starts spinning; stops when a result batch arrives or on an End event.
     */
    private val _iconRotatingLive = MutableLiveData(true)
    val iconRotatingLive: LiveData<Boolean> = _iconRotatingLive

    // ========== Text Flow ==========

    private val _aiQueryFlow = createSharedFlow<TextUpdate>(extraBufferCapacity = 64)
    /**
     * Answer-text stream: a replace update sets the whole text and an append update adds a chunk
     * to it.
     */
    val aiQueryFlowReadOnly = _aiQueryFlow.asSharedFlow()
    /**
     * Mirrors the text built from the emitted updates, so `onResume` can replay it in full.
     */
    private var processText = ""

    // ========== Result Flow ==========

    private val _resultFlow =
        createSharedFlow<ListChange<AISearchResultItem>>(extraBufferCapacity = 64)
    /**
     * Consumers must apply these Added, Updated and Cleared changes in emission order to keep
     * their copy equal to `items`.
     */
    val resultFlowReadOnly = _resultFlow.asSharedFlow()

    // ========== Items List Management ==========

    private val _itemsState = MutableStateFlow<List<AISearchResultItem>>(emptyList())
    private val itemsReadOnly = _itemsState.asStateFlow()
    /**
     * Snapshot of the current rows; the returned list is replaced, not mutated, on each change.
     */
    val items: List<AISearchResultItem> get() = itemsReadOnly.value

    // ========== Event Tracking (for completion-state decisions) ==========

    private val queryEvents = CopyOnWriteArrayList<AiSearchEvent>()

    // ========== Cover Jobs Management ==========

    private val coverJobs = ConcurrentHashMap<RequestCoverKey, Job>()

    // ========== Cover Cache ==========

    private val coverCache = ConcurrentHashMap<RequestCoverKey, String>()

    // ========== Preload Limit (max 5 preloaded search items) ==========

    private var preloadedCount = 0

    // ========== Has AI Result Flag ==========

    private var hasAiResult = false

    // ========== Overall State ==========
    //
    // The first `AiQueryOverall` event replaces the text; subsequent overall events are appended.
    private var overallStarted = false

    // ========== Search Start Time ==========
    private var searchStartTime: Long = 0

    /**
     * Kept as a field so that the same instance can be removed in `onCleared`.
     */
    private val searchActionObserver = Observer<SearchAction> { action -> handleSearchAction(action) }

    init {
        // Observe search session state
        viewModelScope.launch {
            // Copies the AI part of the session state into `sseStateFlow`, whose collector
            // reschedules the layout update.
            searchBooksViewModel.searchSessionFlow.collect { sessionState ->
                sseStateFlow.value = sessionState.aiSearchState
            }
        }

        // Observe AI search events
        viewModelScope.launch(Dispatchers.IO) {
            // Handlers run on the IO dispatcher, which is why LiveData is posted and the row list
            // is changed under a lock. The newest event is stored before dispatch, so the
            // debounced layout pass sees it. Because this is a StateFlow, an event equal to the
            // stored one does not wake the layout collector again.
            searchBooksViewModel.aiSearchEventFlow.collect { event ->
                newestAiEventFlow.value = event

                when (event) {
                    is AiSearchEvent.KeywordQuery -> {
                        // Do nothing
                    }

                    is AiSearchEvent.AiQueryProcess -> {
                        handleAiQueryProcess(event)
                    }

                    is AiSearchEvent.AiQueryOverall -> {
                        handleAiQueryOverall(event)
                    }

                    is AiSearchEvent.AiQueryResult -> {
                        handleAiQueryResult(event)
                    }

                    is AiSearchEvent.AiQueryExtra -> {
                        handleAiQueryExtra(event)
                    }

                    is AiSearchEvent.InvalidQuery -> {
                        handleInvalidQueryEvent(event)
                    }

                    is AiSearchEvent.End -> {
                        handleEndEvent()
                    }

                    is AiSearchEvent.Error -> {
                        handleErrorEvent(event)
                    }

                    is AiSearchEvent.Unknown -> {
                        // Do nothing
                    }
                }
            }
        }

        // Observe SSE state changes to update layout visibility
        viewModelScope.launch {
            // Goes through the shared debouncer rather than calling `updateLayoutVisible`
            // directly, like the event collector below.
            sseStateFlow.collect {
                updateLayoutVisibleWithDebouncer()
            }
        }

        // Observe search actions
        viewModelScope.launch {
            // The observer is removed in onCleared, so it lives no longer than this view model.
            searchBooksViewModel.searchActionData.observeForever(searchActionObserver)
        }

        // Observe event changes for layout updates
        viewModelScope.launch {
            // Also fires when `clearAllData` resets the event to null.
            newestAiEventFlow.collect {
                updateLayoutVisibleWithDebouncer()
            }
        }
    }

    // ——— Search action ——————————————————————————————————————————————————————————

    private fun handleSearchAction(action: SearchAction) {
        when (action) {
            SearchAction.CancelSearch -> {
                // A cancel only stops background work; rows, text and layout stay as they are.
                cancelAllAdvanceSearch()
                cancelAllImageJobs()
            }

            is SearchAction.StartAiSearch,
            is SearchAction.Search -> {
                // Update searchStartTime
                searchStartTime = System.currentTimeMillis()

                // The start time is reset here so that `analyticsSearchDuration` measures from the
                // latest search.
                ReaderLogger.debug(tag, "observe search action, clear data first")
                // Clear all data and related states
                clearAllData()
            }
        }
    }

    // Search duration analytics
    private fun analyticsSearchDuration() {
        ReaderLogger.debug(tag, "checkAndAnalyticsSearchDuration")
        // Reports only when at least one row exists; the duration counts from the last Search or
        // StartAiSearch action.
        if (_itemsState.value.isNotEmpty()) {
            val duration = System.currentTimeMillis() - searchStartTime
            AnalyticsManager.getTypedService(SearchAnalytics::class.java).reportBookLoad(duration)
            AnalyticsUtil.trackShow("rdify_ainvest_bookSearchResult")
        }
    }

    /**
     * Receives every book row in the list. It cancels cover jobs whose titles are gone and starts
     * one fetch per title that has neither a cached cover nor a running job. Example: rows titled
     * A and B, cache {A}, jobs {C}: the C job is cancelled and only B is fetched.
     */
    private fun checkAndGetBookCover(newBookInfos: List<AISearchResultItem.BookInfo>) {
        // Clean up jobs whose keys are no longer in the new list
        val newIds = newBookInfos.map { coverKeyOf(it) }
            .toSet()
        val jobsToRemove = coverJobs.keys - newIds
        jobsToRemove.toList().forEach { id ->
            coverJobs.remove(id)?.cancel()
        }

        // Start new cover jobs for items not yet in cache or with active job
        val needsCoverIds = newBookInfos.map { coverKeyOf(it) }
            .toSet() - coverCache.keys
        needsCoverIds.forEach { requestKey ->
            if (!coverJobs.containsKey(requestKey)) {
                val job = viewModelScope.launch {
                    try {
                        val response = searchBooksRepository.getBookCover(requestKey.title)
                        if (response is Result.Success<String>) {
                            val normalized = normalizeUrl(response.data)
                            // Takes the same lock as the other list writers, so a cover patch
                            // cannot interleave with an append. An empty URL is not cached, so a
                            // later call fetches that title again.
                            if (normalized.isNotEmpty()) synchronized(_itemsState) {
                                coverCache[requestKey] = normalized

                                // Update list items with loaded cover
                                val currentList = _itemsState.value.toMutableList()
                                val updatedInThisEmit = mutableListOf<AISearchResultItem.BookInfo>()

                                // Every row with the same title gets the cover, so duplicate
                                // titles share one request.
                                currentList.forEachIndexed { index, item ->
                                    if (item is AISearchResultItem.BookInfo && coverKeyOf(item) == requestKey) {
                                        val updated = item.copy(
                                            cover = item.cover.copy(imageRes = ImageResource.DrawablePath(normalized))
                                        )
                                        currentList[index] = updated
                                        updatedInThisEmit.add(updated)
                                    }
                                }

                                // Emits only if some row still matched; if the list was cleared
                                // meanwhile, the URL stays cached for the next search.
                                if (updatedInThisEmit.isNotEmpty()) {
                                    _itemsState.value = currentList
                                    ReaderLogger.debug(
                                        tag,
                                        "checkAndGetBookCover: updatedList=$updatedInThisEmit"
                                    )
                                    _resultFlow.tryEmit(
                                        ListChange.Updated(updatedInThisEmit)
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failed fetch is printed, and the row keeps its current cover.
                        e.printStackTrace()
                    } finally {
                        // The two-argument remove drops the entry only if it still maps to this
                        // job, so a newer job for the same key is not lost.
                        coverJobs.remove(requestKey, coroutineContext.job)
                    }
                }
                coverJobs[requestKey] = job
            }
        }
    }

    /**
     * Preloads at most five books across all result batches of one search; the counter resets only
     * in `cancelAllAdvanceSearch`. Example: preloaded 3 and a batch of 4 gives remaining 2, sends
     * the first 2 and sets the counter to 5; later calls return early.
     */
    private fun checkAndPreloadItem(list: List<AISearchResultItem.BookInfo>) {
        ReaderLogger.debug(tag, "checkAndPreloadItem: input=${list.size}, preloaded=$preloadedCount, max=5")
        // Preload limit: max 5 items
        if (preloadedCount >= 5) {
            ReaderLogger.debug(tag, "checkAndPreloadItem: skip, already reached limit")
            return
        }
        val remaining = 5 - preloadedCount
        ReaderLogger.debug(tag, "checkAndPreloadItem: remaining=$remaining")
        val toPreload = list.take(remaining).takeIf { it.isNotEmpty() } ?: run {
            ReaderLogger.debug(tag, "checkAndPreloadItem: no items to preload")
            return
        }
        ReaderLogger.debug(tag, "checkAndPreloadItem: preload count=${toPreload.size}")
        val requests = toPreload.map { it.toAdvanceSearchKey(appContext) }
        // Called directly on the caller's thread, which is the IO collector when it comes from
        // `handleAiQueryResult`.
        searchBooksRepository.batchAdvanceSearch(requests)
        preloadedCount += toPreload.size
        ReaderLogger.debug(tag, "checkAndPreloadItem: updated preloaded=$preloadedCount")
    }

    // ——— Clear all data ————————————————————————————————————————————————————————

    private fun clearAllData() {
        // Resets every per-search field, cancels outstanding work, then emits Cleared so that
        // consumers drop their rows.
        ReaderLogger.debug(tag, "clearAllData")
        // Update both values together
        setTitleAndIconRotating(TextSpec.FromResource(R.string.str_searching_online_sources), true)
        // Emits an empty replace update, which also blanks `processText`.
        updateSearchProcessAndNotify("")
        cancelAllAdvanceSearch()
        cancelAllImageJobs()
        hasAiResult = false
        overallStarted = false
        queryEvents.clear()
        // Setting null wakes the event collector, so a debounced layout pass follows this reset.
        newestAiEventFlow.value = null
        _itemsState.value = emptyList()
        _resultFlow.tryEmit(ListChange.Cleared())
        setLayoutVisible(AISearchResultLayoutVisible())
    }

    // ——— Cache helpers ——————————————————————————————————————————————————————————

    private fun requestCoverKey(result: AiQueryResultData): RequestCoverKey {
        // Built from the raw result title; the lookup in `handleAiQueryResult` hits only when that
        // string equals what `coverKeyOf` resolves for the row.
        return RequestCoverKey(
            title = result.title
        )
    }

    private fun coverKeyOf(bookInfo: AISearchResultItem.BookInfo): RequestCoverKey {
        // Resolves the row's title text with the app context, so the same title from a resource or
        // a string yields the same key.
        val titleStr = bookInfo.title.resolve(appContext).toString()
        return RequestCoverKey(titleStr)
    }

    /**
     * A data class, so keys compare by title alone; this makes a title the identity for both the
     * cache and the job map.
     */
    private data class RequestCoverKey(
        val title: String
    )

    // ——— Layout visibility ——————————————————————————————————————————————————————

    private fun buildAnswerLayout(): AISearchResultLayoutVisible {
        /**
         * Text is always visible in this layout; the row list shows only after a non-empty result
         * batch has set `hasAiResult`.
         */
        return AISearchResultLayoutVisible(
            showProcessLayout = true,
            showResultLayout = hasAiResult
        )
    }

    private fun createDebouncer(): CoroutineDebouncer {
        return CoroutineDebouncer(100)
    }

    /**
     * Maps the newest event to a layout. A null return means "leave the current layout as it is",
     * which the keyword, End and Unknown events and a missing event all produce.
     */
    private fun layoutForEvent(newestAiSearchEvent: AiSearchEvent?): AISearchResultLayoutVisible? {
        return when (newestAiSearchEvent) {
            is AiSearchEvent.KeywordQuery -> null

            is AiSearchEvent.AiQueryProcess,
            is AiSearchEvent.AiQueryOverall -> {
                AISearchResultLayoutVisible(
                    showProcessLayout = true
                )
            }

            is AiSearchEvent.AiQueryResult -> buildAnswerLayout()
            is AiSearchEvent.AiQueryExtra -> buildAnswerLayout()

            is AiSearchEvent.InvalidQuery -> {
                AISearchResultLayoutVisible(
                    showResultEmptyLayout = true
                )
            }

            is AiSearchEvent.End -> null

            is AiSearchEvent.Error -> {
                ReaderLogger.warn(tag, "receive error: show error layout")
                AISearchResultLayoutVisible(
                    showErrorLayout = true
                )
            }

            is AiSearchEvent.Unknown, null -> null
        }
    }

    /**
     * Appends suggestion rows at the end of the list. The group header with its fixed id is added
     * only when none exists yet, so repeated extra events add more suggestions under one header.
     * An empty or missing suggestion list changes nothing.
     */
    private fun handleAiQueryExtra(event: AiSearchEvent.AiQueryExtra) {
        val suggestions = event.data?.suggestions.orEmpty()
        if (suggestions.isEmpty()) return

        val existingHeader = _itemsState.value.find {
            it is AISearchResultItem.GroupHeader && it.id == "group_header_id_suggestion"
        }

        val items = mutableListOf<AISearchResultItem>()

        if (existingHeader == null) {
            val header = AISearchResultItem.GroupHeader(
                id = "group_header_id_suggestion",
                text = TextSpec.FromResource(R.string.str_you_can_also_try_searching_for)
            )

            items.add(header)
        }

        // Each row calls `onSuggestionClick` with itself when clicked.
        val suggestionItems = suggestions.map { suggestion ->
            AISearchResultItem.Suggestion(
                text = TextSpec.FromString(suggestion),
                onItemClickAction = ::onSuggestionClick
            )
        }

        items.addAll(suggestionItems)

        // One Added change carries the header (if created) and the suggestions, in the same order
        // they are appended to the list.
        synchronized(_itemsState) {
            val currentList = _itemsState.value.toMutableList()
            currentList.addAll(items)

            _itemsState.value = currentList
            _resultFlow.tryEmit(ListChange.Added(items))
        }
    }

    private fun onSuggestionClick(suggestion: AISearchResultItem.Suggestion) {
        ReaderLogger.debug(tag, "onClick Suggestion")
        // Puts the suggestion text into the search box and starts a new search with it.
        searchBooksViewModel.updateSearchBooksTextAndSearch(suggestion.text.resolve(appContext).toString())
        AnalyticsManager.getTypedService(SearchAnalytics::class.java).clickExpandSearch()
    }

    /**
     * The first non-empty overall text of a search replaces everything shown so far; later ones
     * append. Example: process chunks "a" and "b" show "ab", overall "X" shows "X", and then
     * overall "Y" shows "XY".
     */
    private fun handleAiQueryOverall(event: AiSearchEvent.AiQueryOverall) {
        val incoming = event.text
        if (incoming.isEmpty()) return
        // Update both
        setTitleAndIconRotating(TextSpec.FromResource(R.string.str_organizing_answer), true)
        if (!overallStarted) {
            overallStarted = true
            updateSearchProcessAndNotify(incoming)
            return
        }
        processText += incoming
        // `emit` suspends, so each update is sent from its own launched coroutine.
        viewModelScope.launch {
            _aiQueryFlow.emit(TextUpdate.Append(text = incoming))
        }
    }

    private fun handleAiQueryProcess(event: AiSearchEvent.AiQueryProcess) {
        val chunk = event.chunk
        // Empty chunks are skipped, so they neither emit nor change the title.
        if (chunk.isEmpty()) return
        // Update both
        setTitleAndIconRotating(TextSpec.FromResource(R.string.str_organizing_answer), true)
        processText += chunk
        viewModelScope.launch {
            _aiQueryFlow.emit(TextUpdate.Append(text = chunk))
        }
    }

    /**
     * Appends one result batch as book rows and keeps the group flags consistent across batches.
     * Example: rows b1, b2 (b2 last in group) plus 3 results give r1, r2, r3 with r3 last; b2 is
     * copied with the flag cleared and sent as Updated before r1 to r3 go out as Added. In a list
     * with no book yet, r1 is also first in group.
     */
    private fun handleAiQueryResult(event: AiSearchEvent.AiQueryResult) {
        val incomingList = event.results
        if (incomingList.isEmpty()) return
        hasAiResult = true
        val newList: MutableList<AISearchResultItem>
        val newItemList: List<AISearchResultItem.BookInfo>
        synchronized(_itemsState) {
            val currentList = _itemsState.value
            // Index of the last book row, or -1 when there is none.
            val _lastIndexBook = currentList.indexOfLast { it is AISearchResultItem.BookInfo }
            newItemList = incomingList.mapIndexed { index, resultData ->
                val cachedCover = coverCache[requestCoverKey(resultData)] ?: ""
                val isFirst = _lastIndexBook < 0 && index == 0
                resultData.toBookInfo(cachedCover, ::onBookInfoClick).copy(
                    isFirstInGroup = isFirst,
                    isLastInGroup = index == incomingList.lastIndex
                )
            }
            // `getOrNull(-1)` returns null, so the first batch changes no existing row.
            val lastIndexBook = currentList.getOrNull(_lastIndexBook) as? AISearchResultItem.BookInfo
            val updatedLastItem = lastIndexBook?.copy(isLastInGroup = false)
            newList = currentList.toMutableList().apply { updatedLastItem?.let { this[_lastIndexBook] = it } }
            newList.addAll(newItemList)
            _itemsState.value = newList

            // The first result batch switches the title and stops the icon.
            setTitleAndIconRotating(TextSpec.FromResource(R.string.str_referenced_online_sources), false)

            if (updatedLastItem != null) {
                _resultFlow.tryEmit(ListChange.Updated(listOf(updatedLastItem)))
            }
            _resultFlow.tryEmit(ListChange.Added(newItemList))
        }
        // Passes every book row, not just the new ones, so cover jobs for earlier rows are not
        // cancelled as stale.
        checkAndGetBookCover(newList.filterIsInstance<AISearchResultItem.BookInfo>())
        // Only the new batch counts toward the preload limit.
        checkAndPreloadItem(newItemList)
    }

    /**
     * Opens advanced search for the clicked book and reports its position among book rows only.
     */
    private fun onBookInfoClick(bookInfo: AISearchResultItem.BookInfo) {
        val params = AdvanceSearchActivity.Params(
            aiSearchBookNativeUUID = bookInfo.nativeUUID,
            title = bookInfo.title.resolve(appContext).toString(),
            author = bookInfo.author.resolve(appContext).toString()

        )
        postNavigateActivity(AdvanceSearchActivity.createRoute(params))

        // Calculate position by counting only BookInfo items
        val bookUuid = bookInfo.nativeUUID
        // Zero-based count of book rows before the first one with the same UUID; if none matches,
        // it equals the number of book rows.
        var position = 0
        val currentItems = _itemsState.value
        for (item in currentItems) {
            if (item is AISearchResultItem.BookInfo) {
                if (bookUuid == item.nativeUUID) break
                position++
            }
        }

        AnalyticsManager.getTypedService(SearchAnalytics::class.java)
            .clickBook(position)
        // The tracked number is one-based.
        AnalyticsUtil.trackClick("rdify_ainvest_bookSearchResult_bookList_bookCard", mutableMapOf<String, Any>("num" to (position + 1)))
    }

    private fun handleEndEvent() {
        ReaderLogger.debug(tag, "handleEndEvent")
        // End stops the icon here; `layoutForEvent` gives End no layout, so the current layout
        // stays.
        _iconRotatingLive.postValue(false)
        analyticsSearchDuration()
    }

    private fun handleErrorEvent(event: AiSearchEvent.Error) {
        ReaderLogger.debug(tag, "handleErrorEvent: event=$event")
        // Recorded for the Completed-state decision in `updateLayoutVisible`; the error layout
        // itself comes from `layoutForEvent`.
        queryEvents.add(event)
    }

    // ========== Invalid query handling ==========

    private fun handleInvalidQueryEvent(event: AiSearchEvent.InvalidQuery) {
        ReaderLogger.debug(tag, "handleInvalidQueryEvent")
        // When the search completes with no rows, a recorded invalid query picks the empty layout
        // instead of the error layout.
        queryEvents.add(event)
    }

    // ========== Layout visibility ==========

    private fun updateLayoutVisible() {
        // Picks the panel layout from the connection state, the newest event and the rows. While
        // the connection is active and a book row exists, only the result list shows. Otherwise
        // the state decides; for example, Completed with no rows and no recorded invalid query
        // shows the error layout.
        val currentSseState = sseStateFlow.value
        val newestAiSearchEvent = newestAiEventFlow.value
        val currentList = _itemsState.value
        val isAiSearchResultListEmpty = currentList.isEmpty()
        val existAnyBookInfo = currentList.any { it is AISearchResultItem.BookInfo }
        val newVisibility = currentSseState.isActiveState()
        // The loading indicator disappears as soon as the first book row exists, even while the
        // connection is still active.
        sseLoadingVisible.value = newVisibility && !existAnyBookInfo

        if (newVisibility && existAnyBookInfo) {
            setLayoutVisible(
                AISearchResultLayoutVisible(
                    showResultLayout = true
                )
            )
            return
        }

        ReaderLogger.debug(
            tag,
            "updateAISearchResultLayoutVisible: currentSseState=${currentSseState}, isAiSearchResultListEmpty=${isAiSearchResultListEmpty}, existAnyBookInfo=${existAnyBookInfo}, newestAiSearchEvent=${newestAiSearchEvent}"
        )
        // Only the Connected case and the non-empty Completed case look at the newest event.
        val layout = when (currentSseState) {
            ConnectionState.Idle -> {
                // Idle with no book rows, including right after a reset, shows the empty layout.
                if (existAnyBookInfo) {
                    AISearchResultLayoutVisible(
                        showProcessLayout = true,
                        showResultLayout = true
                    )
                } else {
                    AISearchResultLayoutVisible(
                        showResultEmptyLayout = true
                    )
                }
            }

            ConnectionState.Connecting,
            is ConnectionState.Reconnecting -> {
                AISearchResultLayoutVisible(
                    showProcessLayout = true
                )
            }

            is ConnectionState.Error,
            ConnectionState.Timeout -> {
                AISearchResultLayoutVisible(
                    showErrorLayout = true
                )
            }

            ConnectionState.Completed -> {
                if (isAiSearchResultListEmpty) {
                    val hasInvalidQuery =
                        queryEvents.toList().firstOrNull { it is AiSearchEvent.InvalidQuery } != null
                    if (hasInvalidQuery) {
                        AISearchResultLayoutVisible(
                            showResultEmptyLayout = true
                        )
                    } else {
                        // Empty list without an invalid query: show the error layout
                        AISearchResultLayoutVisible(
                            showErrorLayout = true
                        )
                    }
                } else {
                    // A finished answer ends with End, which has no layout of its own: the answer (text and rows) shows.
                    layoutForEvent(newestAiSearchEvent) ?: buildAnswerLayout()

                }
            }

            // While connected, events that map to null keep the previous layout.
            ConnectionState.Connected -> {
                layoutForEvent(newestAiSearchEvent)
            }
        }

        if (layout != null) {
            setLayoutVisible(layout)
        }
    }

    private fun setLayoutVisible(visible: AISearchResultLayoutVisible) {
        ReaderLogger.debug(
            tag,
            "updateAISearchResultLayoutVisible: visible=$visible"
        )
        // This is the only writer of `_layoutVisibleLive`, so every layout change is logged here.
        _layoutVisibleLive.postOrSetValue(visible)
    }

    private fun updateLayoutVisibleWithDebouncer() {
        ReaderLogger.debug(tag, "updateAISearchResultLayoutVisibleWithDebouncer")
        debouncer.submit(viewModelScope) { updateLayoutVisible() }
    }

    // ========== Internal State Management ==========

    private fun setTitleAndIconRotating(title: TextSpec, isIconRotating: Boolean) {
        // Title and icon are posted separately, so observers may see one change before the other.
        titleState.postValue(title)
        _iconRotatingLive.postValue(isIconRotating)
    }

    private fun updateSearchProcessAndNotify(value: String) {
        ReaderLogger.debug(tag, "updateFullFullSearchProcessDataAndNotify: value=$value")
        // Keeps `processText` in step with the replace update emitted below.
        processText = value
        viewModelScope.launch {
            _aiQueryFlow.emit(value.toReplace())
        }
    }

    // ========== Job management ==========

    private fun cancelAllAdvanceSearch() {
        ReaderLogger.debug(tag, "cancelAllAdvanceSearch")
        searchBooksRepository.cancelAllAdvanceSearch()
        // Resets the preload budget, so the next search can preload five books again.
        preloadedCount = 0
    }

    private fun cancelAllImageJobs() {
        ReaderLogger.debug(tag, "cancelAllImageJobs")
        // Copies the jobs to a list first, because finishing jobs remove themselves from the map
        // during iteration.
        coverJobs.values.toList().forEach { job ->
            job.cancel()
        }
        coverJobs.clear()
    }

    fun normalizeUrl(url: String): String {
        return if (url.startsWith("http://", ignoreCase = true)) {
            url.replace("http://", "https://", ignoreCase = true)
        } else {
            url
        }
    }

    // ========== Research ==========

    fun onResearchClick() {
        ReaderLogger.debug(tag, "onClickResearchBtn")
        // Hands the retry to the shared search view model.
        searchBooksViewModel.research()
    }

    // ========== Lifecycle ==========

    override fun onCleared() {
        super.onCleared()
        // Removing the same observer instance ends the `observeForever` registration made in
        // `init`.
        searchBooksViewModel.searchActionData.removeObserver(searchActionObserver)
        cancelAllAdvanceSearch()
        cancelAllImageJobs()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Replays the whole accumulated text as one replace update, so a view that resumes shows
        // the full answer.
        updateSearchProcessAndNotify(processText)
    }

    companion object {
    }
}
