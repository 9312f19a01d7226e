/*
 * Drives in-book text search for a reader page. A search trims and debounces the query, pulls
 * result batches from a Readium SearchIterator on the IO dispatcher, and appends them as UI items
 * to searchResults, while every hit's Locator is collected in currentLocatorList. goNext,
 * goPrevious and a tap on a result move currentIndex through that list, hand the chosen Locator to
 * the callback and publish it alone in locatorsLiveData. An observer on currentIndex keeps
 * hasPrevious and hasNext in step with the index. Search history is read, updated and cleared per
 * book through the book repository, newest first and capped at maxSearchHistory entries.
 */
package com.solviria.app.reader.page

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.log.ReaderLogger
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.postOrSetValue
import com.solviria.app.core.utils.CoroutineDebouncer
import com.solviria.app.reader.Reader
import com.solviria.app.reader.widget.searchcontent.ChapterItem
import com.solviria.app.reader.widget.searchcontent.SearchContentItem
import com.solviria.app.reader.widget.searchcontent.SearchResultItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.search.SearchIterator
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.publication.services.search.search
import reader.session.PublicationHolder

/**
 * The callback receives each Locator the user lands on; when it is null, navigation only updates
 * locatorsLiveData.
 */
class SearchContentSubViewModel(
    private val viewModelScope: CoroutineScope,
    private var callback: SearchContentCallback? = null
) {

    /**
     * Last query that reached the debounced block; search ignores a new query equal to it, and
     * cancelSearch resets it to null so the same text can be searched again.
     */
    private var searchQuery: String? = null
    private var searchIterator: SearchIterator? = null
    private var searchService: SearchService? = null
    /**
     * Position handed back to the callback by onBackPressed, set through setPendingLocator.
     */
    private var pendingLocator: Locator? = null
    private val _searchResults =
        MutableLiveData<List<SearchContentItem>>(ArrayList())
    /**
     * Flat list of every Locator found for the current query, in the order the iterator returned
     * them; currentIndex points into it and cancelSearch empties it.
     */
    var currentLocatorList: MutableList<Locator> = ArrayList()
        private set
    val searchResults: LiveData<List<SearchContentItem>>
        get() = _searchResults
    private var _searchingLiveData = MutableLiveData<Boolean?>(null)
    val searchingLiveData: MutableLiveData<Boolean?>
        get() = _searchingLiveData
    /**
     * Set to true when a finished search produced no hits, and reset to false by cancelSearch.
     */
    private var searchingState = MutableLiveData<Boolean>(false)

    private val _currentIndex = MutableLiveData(0)
    val currentIndex: MutableLiveData<Int>
        get() = _currentIndex

    private val _hasPrevious = MutableLiveData(true)
    val hasPrevious: MutableLiveData<Boolean>
        get() = _hasPrevious

    private val _hasNext = MutableLiveData(true)
    val hasNext: MutableLiveData<Boolean>
        get() = _hasNext

    private val _locatorsLiveData = MutableLiveData<List<Locator>>(ArrayList())
    val locatorsLiveData: MutableLiveData<List<Locator>>
        get() = _locatorsLiveData

    /**
     * Cached history for the current book, newest first, kept in step with what saveSearchHistory
     * and clearSearchHistory persist.
     */
    private val searchHistory = MutableLiveData<List<String>>()
    private val maxSearchHistory = 15

    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing

    /**
     * Created on first use; search runs its work through submit and cancelSearch cancels any
     * pending run.
     */
    private val debouncer by lazy {
        CoroutineDebouncer(500L)
    }

    private val _clearEvent = MutableSharedFlow<Boolean>()
    val clearEvent: SharedFlow<Boolean> = _clearEvent

    // 初始化currentIndex的observer
    init {
        // Every change to currentIndex, including the reset to 0 in cancelSearch, recomputes
        // hasPrevious and hasNext.
        _currentIndex.observeForever {
            updateHasNextHasPrevious(it)
        }
    }

    /**
     * Runs when a result row is tapped: marks searching as active, emits a clear event, jumps to
     * the locator, moves currentIndex to its position and saves the current query to history.
     */
    private val onClickSearchResultItemAction: (Locator) -> Unit = { locator ->
        ReaderLogger.debug("ReaderViewModel", "onClickSearchResultItemAction!")
        _searchingLiveData.value = true
        viewModelScope.launch {
            _clearEvent.emit(true)
        }
        emitLocator(locator)
        _currentIndex.value = indexOfLocator(locator)
        saveSearchHistory(searchQuery ?: "")
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchResultList_searchResult")
    }

    private fun emitLocator(locator: Locator) {
        callback?.onLocatorSelected(locator)
        setLocatorsLiveData(locator)
    }

    /**
     * Replaces any earlier list instead of adding to it, so observers only ever see the one
     * selected locator.
     */
    private fun setLocatorsLiveData(locator: Locator) {
        val singleLocatorList = mutableListOf(locator)
        _locatorsLiveData.value = singleLocatorList
    }

    /**
     * Example: with 5 locators, index 0 gives hasPrevious false and hasNext true, and index 4
     * gives hasPrevious true and hasNext false; an empty list turns both off.
     */
    private fun updateHasNextHasPrevious(index: Int?) {
        val currentIndex = index ?: 0
        if(currentLocatorList.isEmpty()){
            _hasPrevious.postOrSetValue(false)
            _hasNext.postOrSetValue(false)
            return
        }
        _hasPrevious.postOrSetValue(currentIndex > 0)
        _hasNext.postOrSetValue(currentIndex < currentLocatorList.size - 1)
    }

    /**
     * Matches by Locator equality; a locator missing from the list falls back to index 0 instead
     * of -1.
     */
    private fun indexOfLocator(locator: Locator): Int {
        var index = currentLocatorList.indexOfFirst { it == locator }
        if (index < 0) {
            index = 0
        }
        return index
    }

    fun isSearching(): Boolean = _searchingLiveData.value == true

    fun setEditing(isEditing: Boolean) {
        _editing.value = isEditing
    }

    /**
     * Stops at the last hit without wrapping around, so at the last index nothing is emitted and
     * the index stays put.
     */
    fun goNext() {
        if (currentLocatorList.isEmpty()) {
            return
        }
        AnalyticsUtil.trackClick("rdify_ainvest_reader_searchBar_next")
        var index = _currentIndex.value ?: 0
        if (index < currentLocatorList.size - 1) {
            index += 1
            emitLocator(currentLocatorList[index])
            _currentIndex.value = index
        }

    }

    fun goPrevious() {
        AnalyticsUtil.trackClick("rdify_ainvest_reader_searchBar_prev")
        if (currentLocatorList.isEmpty()) {
            return
        }
        var index = _currentIndex.value ?: 0
        if (index > 0) {
            index = index - 1
            emitLocator(currentLocatorList[index])
            _currentIndex.value = index
        }


    }


    /**
     * Clears the result state and the search, then sends the reader back to pendingLocator if one
     * was set.
     */
    fun onBackPressed() {
        AnalyticsUtil.trackClick("rdify_ainvest_reader_searchBar_backBtn")
        clearResultState()
        cancelSearch()
        pendingLocator?.let {
            callback?.onLocatorSelected(it)
        }
    }

    fun loadSearchHistory() {
        viewModelScope.launch {
            // If no media controller or repository is available, the history becomes null.
            val history =
                Reader.getMediaController()?.bookRepository?.getSearchContentHistory(currentBookId())
            searchHistory.value = history
        }
    }

    fun setPendingLocator(locator: Locator) {
        pendingLocator = locator
    }

    /**
     * Example: with history [b, a] and input " a ", the trimmed "a" is removed and reinserted
     * first, giving [a, b]; the list is then cut to 15 entries before it is persisted and cached.
     */
    fun saveSearchHistory(editContent: String) {
        val validEditContent = editContent.trim()
        if (validEditContent.isEmpty()) {
            ReaderLogger.warn("ReaderViewModel","saveSearchHistory:editContent is empty!")
            return
        }
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_searchInput", mutableMapOf<String, Any>("content" to validEditContent))
        viewModelScope.launch {
            val updated = searchHistory.value?.toMutableList() ?: ArrayList()
            updated.remove(validEditContent)
            updated.add(0, validEditContent)
            val limited = updated.take(maxSearchHistory).toMutableList()
            Reader.getMediaController()?.bookRepository?.saveSearchContentHistory(
                currentBookId(), limited
            )
            searchHistory.value = limited.toMutableList()
        }
    }

    fun getHistory(): MutableLiveData<List<String>> {
        return searchHistory
    }

    fun search(readerInitData: PublicationHolder, searchKey: String) {
        val query = searchKey.trim()
        // An empty query resets the state through cancelSearch, while a query equal to searchQuery
        // is ignored until cancelSearch clears it.
        if (query.isEmpty() || query == searchQuery) {
            if(query.isEmpty()){
                ReaderLogger.debug("ReaderViewModel","search:query=$query not search 1!")
                // 恢复如果为空首次搜索的按钮状态
                cancelSearch()
            }else {
                ReaderLogger.debug("ReaderViewModel","search:query=$query not search 2!")
            }
            return
        }
        ReaderLogger.debug("ReaderViewModel", "search:query=$query start!")
        cancelSearch()
        // The block runs inside the debouncer on viewModelScope, after cancelSearch has been
        // launched to reset earlier results.
        debouncer.submit(scope = viewModelScope) {
            searchQuery = query
            _searchResults.value = emptyList()
            // Prefers the service set through setSearchService and otherwise searches the
            // publication directly.
            val iterator = searchService?.search(query)
                ?: readerInitData.publication.search(query)
            searchIterator = iterator
            var searchCount = 0
            var lastTitle: String? = null
            ReaderLogger.debug(
                "ReaderViewModel",
                "search:query=$query searchCount=$searchCount thread=${Thread.currentThread().name}!"
            )
            // Each next() call runs on Dispatchers.IO; the loop ends on a null result, a failed
            // result or an empty batch.
            var result = withContext(Dispatchers.IO) { searchIterator?.next() }
            while (true) {
                val currentResult = result
                if (currentResult != null && currentResult.isSuccess) {
                    currentResult.onSuccess { locatorCollection ->
                        val locators = locatorCollection?.locators
                        if (!locators.isNullOrEmpty()) {
                            ReaderLogger.debug(
                                "ReaderViewModel",
                                "search:query=$query result not null! size=${locators.size}"
                            )
                            // 每批结果最多一个章节标题，放在该批最前面
                            var chapterItem: ChapterItem? = null
                            // Only the first non-blank title in a batch that differs from
                            // lastTitle becomes a heading, and lastTitle carries across batches.
                            // Example: batches titled [A, A] then [A, B] give an A heading for the
                            // first batch, and a B heading placed before both results of the
                            // second.
                            val resultItems = locators.map { locator ->
                                if (chapterItem == null) {
                                    if (locator.title != null && locator.title!!.isNotBlank() &&
                                        locator.title != lastTitle
                                    ) {
                                        chapterItem = ChapterItem(locator.title!!)
                                        lastTitle = locator.title
                                    }
                                }
                                SearchResultItem(locator, onClickSearchResultItemAction)
                            }
                            currentLocatorList.addAll(locators)
                            // Recomputed here because appending hits does not change currentIndex,
                            // so its observer would not fire.
                            updateHasNextHasPrevious(_currentIndex.value)
                            val uiList = mutableListOf<SearchContentItem>()
                            chapterItem?.let { uiList.add(it) }
                            uiList.addAll(resultItems)
                            val currentResults = _searchResults.value
                            // Appends the batch to the items already shown instead of replacing
                            // them.
                            _searchResults.postOrSetValue(currentResults?.plus(uiList) ?: ArrayList())
                        } else {
                            // LocatorCollection 为空时结束搜索
                            result = null
                        }
                    }
                } else {
                    result = null
                }
                // searchCount only feeds the log output.
                searchCount++
                if (result == null) {
                    break
                }
                ReaderLogger.debug(
                    "ReaderViewModel",
                    "search:query=$query searchCount=$searchCount thread=${Thread.currentThread().name}!"
                )
                result = withContext(Dispatchers.IO) { searchIterator?.next() }
            }
            ReaderLogger.debug(
                "ReaderViewModel",
                "search:query=$query result=${_searchResults.value?.size}"
            )
            // True marks a completed search that found nothing.
            searchingState.value = currentLocatorList.isEmpty()
        }
    }

    /**
     * Falls back to an empty id when no reader state is available.
     */
    private fun currentBookId() =
        Reader.getMediaController()?.bookRepository?.observeReaderState()?.value?.bookId
            ?: ""

    fun setSearchService(searchService: SearchService?) {
        this.searchService = searchService
    }

    fun getSearchServiceValue(): SearchService? {
        return searchService
    }

    fun getSearchingState(): MutableLiveData<Boolean> = searchingState

    fun clearResultState() {
        _searchingLiveData.value = false
        _locatorsLiveData.value = ArrayList()
    }

    /**
     * The reset runs as a launched coroutine, so it takes effect when dispatched, not when this
     * returns. With searchIterator set to null, a loop still running gets null from its next fetch
     * and stops.
     */
    fun cancelSearch() = viewModelScope.launch {
        _searchResults.value = emptyList()
        searchIterator?.close()
        searchIterator = null
        debouncer.cancel()
        currentLocatorList.clear()
        _currentIndex.value = 0
        searchingState.value = false
        //重置查询
        searchQuery = null
    }

    /**
     * Persists an empty list for the current book and then clears the cached history.
     */
    fun clearSearchHistory() {
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_clearHistoryBtn")
        viewModelScope.launch {
            Reader.getMediaController()?.bookRepository?.saveSearchContentHistory(
                currentBookId(),
                ArrayList()
            )
            searchHistory.value = ArrayList()
        }

    }

    /**
     * The single hook through which this class asks its host to move the reader to a locator.
     */
    interface SearchContentCallback {
        fun onLocatorSelected(locator: Locator)
    }
}
