/*
 * Turns each category emission into at most four home category UI states, each of which forwards
 * its click to the view model's onCategorySelected; null data is replaced by createDemoList(4).
 */
package com.solviria.app.page.home

import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import app.ui.state.HomeCategoryUiState
import kotlinx.coroutines.flow.FlowCollector

class BookCategoryCollector(private val viewModel: HomeViewModel) : FlowCollector<VersionDataWrapper<List<BookCategoryInfo>?>> {
    override suspend fun emit(value: VersionDataWrapper<List<BookCategoryInfo>?>) {
        collectCategoryData(value)
    }

    private fun collectCategoryData(dataWrapper: VersionDataWrapper<List<BookCategoryInfo>?>) {
        // Example: seven categories keep the first four, and two stay two. Only null data falls
        // back to the demo list, so an empty list stays empty.
        viewModel.groupItems.value = dataWrapper.data?.let {
            it.map { info: BookCategoryInfo ->
                HomeCategoryUiState(
                    data = info,
                    onItemClickAction = ::bindBookCategory
                )
            }
                .take(4)
                .toList()
        } ?: HomeCategoryUiState.createDemoList(4)

    }

    /**
     * Passed by reference as the click action of every category UI state.
     */
    private fun bindBookCategory(data: BookCategoryInfo) {
        viewModel.onCategorySelected(data)
    }
}
