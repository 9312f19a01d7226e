package com.solviria.app.page.search.normal.fragment.recommend

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.viewModelScope
import app.image.source.TextSpec
import app.log.ReaderLogger
import app.search.state.SearchRecommendUiState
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

    private val _suggestions = MutableLiveData<List<SearchRecommendUiState>>()
    val suggestions: LiveData<List<SearchRecommendUiState>> = _suggestions

    private var loaded = false

    /** Runs once; later calls (a recreated fragment) keep the running collection. */
    fun loadPageData(params: SearchBooksActivity.Params) {
        if (loaded) return
        loaded = true
        ReaderLogger.debug(tag, "loadPageData: prompts=${params.latestPrompts.size}")
        viewModelScope.launch { searchBooksRepository.loadSearchRecordLists() }
        viewModelScope.launch {
            combine(
                searchBooksViewModel.searchModeData.asFlow(),
                searchBooksRepository.searchRecordListFlow,
                searchBooksRepository.aiSearchRecordListFlow,
            ) { mode, records, aiRecords ->
                buildItems(mode, if (mode == SearchMode.AI) aiRecords.map { it.text } else records.map { it.text }, params.latestPrompts)
            }.collect { _suggestions.value = it }
        }
    }

    private fun buildItems(mode: SearchMode, records: List<String>, prompts: List<String>): List<SearchRecommendUiState> =
        buildList {
            if (records.isNotEmpty()) {
                add(SearchRecommendUiState.GroupUiState(TextSpec.FromResource(com.solviria.app.resource.R.string.str_search_history)))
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
