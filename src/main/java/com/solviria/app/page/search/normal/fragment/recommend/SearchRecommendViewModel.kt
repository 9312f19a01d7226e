/*
 * Feeds two parts of the page through LiveData the fragment observes: the suggestion list and the
 * book source settings sheet. Suggestions come from combining the parent's search mode with the
 * repository's two record flows, and the whole list is rebuilt on each emission.
 * openBookSourceSetting fills bookSourceInfo, the source list and the capture state, and the
 * callbacks built in showBookSourceInfo then edit those values until confirm sends an edited copy
 * of the info to the repository. Submitting does nothing until openBookSourceSetting has stored an
 * info, since submit returns while bookSourceInfo is null.
 */
package com.solviria.app.page.search.normal.fragment.recommend

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.image.source.TextSpec
import app.livedata.Event
import app.log.ReaderLogger
import app.search.state.BookSourceCaptureUiState
import app.search.state.BookSourceUiState
import app.search.state.SearchRecommendUiState
import app.search.state.toBookSource
import app.search.state.toBookSourceUiState
import app.search.state.toCaptureUiState
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.SearchBooksViewModel
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksViewModel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The search page before a search: the search history of the selected mode (tap searches it
 * again, the delete icon removes it) and, in AI mode, the example prompts the page was opened with
 * (tap searches the prompt).
 */
class SearchRecommendViewModel(
    searchBooksViewModel: SearchBooksViewModel,
    private val appContext: Context,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseSearchBooksViewModel(searchBooksViewModel) {

    /**
     * Replaced by a whole new list on each combined emission and never edited item by item.
     */
    private val _suggestions = MutableLiveData<List<SearchRecommendUiState>>()
    val suggestions: LiveData<List<SearchRecommendUiState>> = _suggestions

    /**
     * Belongs to the ViewModel, so it outlives fragment recreation; it is never reset.
     */
    private var loaded = false

    // Book source settings sheet: Event(true) opens it, Event(false) closes it.
    private val _loading = MutableLiveData<Event<Boolean>>()
    val loading: LiveData<Event<Boolean>> = _loading

    private val _bookSources = MutableLiveData<List<BookSourceUiState>>()
    val bookSources: LiveData<List<BookSourceUiState>> = _bookSources

    private val _captureUiState = MutableLiveData<BookSourceCaptureUiState>()
    val captureUiState: LiveData<BookSourceCaptureUiState> = _captureUiState

    // Book source info as last loaded; the sheet edits a copy until confirm submits it.
    private var bookSourceInfo: BookSourceInfo? = null

    /** Loads the book sources (refreshing from the server) and opens the settings sheet. */
    fun openBookSourceSetting() {
        viewModelScope.launch {
            searchBooksRepository.loadBookSourceInfo(refresh = true)
            // Read after the load returns: any value other than Result.Success gives null, so a
            // failed refresh shows the network-error toast and the sheet stays closed.
            val info = (searchBooksRepository.bookSourceInfoFlow.value as? Result.Success)?.data
            if (info == null) {
                showToastResource(com.solviria.app.resource.R.string.str_network_error)
                return@launch
            }
            showBookSourceInfo(info)
            // Set only after both lists are filled, so the opened sheet already shows the loaded
            // data.
            _loading.value = Event(true)
        }
    }

    private fun showBookSourceInfo(info: BookSourceInfo) {
        // Reset calls this again with the stored info, which drops unsaved checks and any typed or
        // stepped count.
        bookSourceInfo = info
        _bookSources.value = info.bookSourceList.map { source ->
            source.toBookSourceUiState { state -> onClickBookSource(state.id) }
        }
        // Each action gets the sheet's current state; with no count yet, the steps start from the
        // minimum, e.g. minimum 1 and increase gives 2, then clamped.
        _captureUiState.value = info.toCaptureUiState(
            onClickIncreaseAction = { state -> updateCaptureCount(state, (state.captureCountEachSource ?: state.minCaptureCountEachSource) + 1) },
            onClickDecreaseAction = { state -> updateCaptureCount(state, (state.captureCountEachSource ?: state.minCaptureCountEachSource) - 1) },
            // A typed value is kept as typed; out of range it only disables confirm.
            onCaptureCountTextChangedAction = { text, state -> _captureUiState.value = state.withCaptureCount(text.toString().toIntOrNull()) },
            onClickResetAction = { bookSourceInfo?.let { showBookSourceInfo(it) } },
            onClickConfirmAction = { state -> submitBookSourceSetting(state) },
            onClickCloseAction = { _loading.value = Event(false) },
        )
    }

    private fun onClickBookSource(id: String) {
        // Flips the matching source and keeps list order; an unknown id leaves every item as it
        // was.
        _bookSources.value = _bookSources.value.orEmpty().map { if (it.id == id) it.copy(checked = !it.checked) else it }
    }

    // The +/- buttons keep the count inside the allowed range.
    private fun updateCaptureCount(state: BookSourceCaptureUiState, value: Int) {
        // Example: minimum 1, maximum 10, count 10 and increase asks for 11, which is stored as
        // 10.
        _captureUiState.value = state.withCaptureCount(value.coerceIn(state.minCaptureCountEachSource, state.maxCaptureCountEachSource))
    }

    private fun submitBookSourceSetting(state: BookSourceCaptureUiState) {
        val info = bookSourceInfo ?: return
        val count = state.captureCountEachSource
        // An empty or out-of-range count makes confirm do nothing, with no toast.
        if (count == null || !state.isCaptureCountValid()) return
        // Sources come from the sheet's current checks, not from info, so toggles made since
        // opening are what gets saved.
        val newInfo = info.copy(
            bookSourceList = _bookSources.value.orEmpty().map { it.toBookSource(appContext) },
            captureCountEachSource = count,
        )
        viewModelScope.launch {
            val result = searchBooksRepository.submitBookSource(newInfo)
            if (result is Result.Success) {
                // Stored only on success, so after a failed submit a reset returns to the last
                // saved setting and the sheet stays open.
                bookSourceInfo = newInfo
                _loading.value = Event(false)
            } else {
                showToastResource(com.solviria.app.resource.R.string.str_network_error)
            }
        }
    }

    /** Runs once; later calls (a recreated fragment) keep the running collection. */
    fun loadPageData(params: SearchBooksActivity.Params) {
        if (loaded) return
        loaded = true
        ReaderLogger.debug(tag, "loadPageData: prompts=${params.latestPrompts.size}")
        // Runs in its own coroutine so the collection below starts at once and picks up the lists
        // when the repository flows emit.
        viewModelScope.launch { searchBooksRepository.loadSearchRecordLists() }
        viewModelScope.launch {
            // combine emits nothing until each of the three flows has emitted once; after that a
            // change of mode or of either record list rebuilds the items.
            combine(
                searchBooksViewModel.searchModeData.asFlow(),
                searchBooksRepository.searchRecordListFlow,
                searchBooksRepository.aiSearchRecordListFlow,
            ) { mode, records, aiRecords ->
                buildItems(mode, if (mode == SearchMode.AI) aiRecords.map { it.text } else records.map { it.text }, params.latestPrompts)
            }.collect { _suggestions.value = it }
        }
    }

    /**
     * Example: AI mode with 2 records and 3 prompts gives 7 items, a header plus 2 records, then a
     * header plus 3 prompts; both empty gives an empty list.
     */
    private fun buildItems(mode: SearchMode, records: List<String>, prompts: List<String>): List<SearchRecommendUiState> =
        buildList {
            if (records.isNotEmpty()) {
                add(SearchRecommendUiState.GroupUiState(TextSpec.FromResource(com.solviria.app.resource.R.string.str_search_history)))
                // Delete passes the mode captured when this list was built, so the record is
                // removed from the history it was shown in.
                records.forEach { text ->
                    add(
                        SearchRecommendUiState.RecordUiState(
                            content = TextSpec.FromString(text),
                            onClickItemAction = { searchBooksViewModel.updateSearchBooksTextAndSearch(text) },
                            onClickDeleteAction = { searchBooksRepository.deleteSearchRecord(text, mode) },
                        )
                    )
                }
            }
            // The prompts are the ones from the params of the first loadPageData call; later calls
            // do not change them.
            if (mode == SearchMode.AI && prompts.isNotEmpty()) {
                add(SearchRecommendUiState.GroupUiState(TextSpec.FromResource(com.solviria.app.resource.R.string.str_try_saying_something_like_this)))
                prompts.forEach { prompt ->
                    add(
                        SearchRecommendUiState.PromptUiState(
                            content = TextSpec.FromString(prompt),
                            onClickItemAction = { searchBooksViewModel.updateSearchBooksTextAndSearch(prompt) },
                        )
                    )
                }
            }
        }
}
