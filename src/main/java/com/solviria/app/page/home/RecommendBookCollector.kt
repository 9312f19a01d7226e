/*
 * Turns each recommended-book emission into at most six UI states for groupListLiveData. Clicking
 * one opens that book's detail through the view model, and null data yields createDemoList(6)
 * instead.
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import app.ui.state.HomeRecommendBookUiState
import kotlinx.coroutines.flow.FlowCollector

class RecommendBookCollector(private val viewModel: HomeViewModel) :
    FlowCollector<VersionDataWrapper<List<RecommendBookInfo>?>> {
    override suspend fun emit(value: VersionDataWrapper<List<RecommendBookInfo>?>) {
        collectRecommendData(value)
    }

    private fun collectRecommendData(dataWrapper: VersionDataWrapper<List<RecommendBookInfo>?>) {
        viewModel.groupListLiveData.value =
            dataWrapper.data?.let {
                // Example: ten recommendations are all mapped and take keeps the first six. An
                // empty list stays empty, because only null triggers the demo list.
                it.map { info: RecommendBookInfo ->
                    HomeRecommendBookUiState(
                        recommendBook = info,
                        onItemClickAction = ::bindRecommendBook
                    )
                }
                    .take(6)
                    .toList()
            } ?: HomeRecommendBookUiState.createDemoList(6)
    }

    /**
     * Passed by reference as the click action of every recommended-book UI state.
     */
    private fun bindRecommendBook(data: RecommendBookInfo) {
        viewModel.openRecommendBookDetail(data)
    }
}
