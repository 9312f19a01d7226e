/*
 * Models the stages of a search screen: idle, loading, empty, error, or results. Results are split
 * into ebook and web lists, along with the web list's total, loading and has-more paging state.
 */
package app.search.ui

import android.content.Context

sealed class SearchState {
    object Idle : SearchState()
    /**
     * Loading is a plain class, so each instance is distinct and equality compares identity,
     * unlike the single Idle object.
     */
    class Loading : SearchState()

    // 无搜索结果
    data class Empty(
        val clickOpenAmazonSearchAction: (context: Context) -> Unit
    ) : SearchState()

    //搜索错误
    data class Error(val clickRetryAction: () -> Unit) : SearchState()

    // 显示搜索结果列表
    data class ShowSearchBookItems(
        val ebookItems: List<SearchBookItemUiState>,
        val webItems: List<SearchBookItemUiState>,
        val webTotal: Int,
        val webPageLoading: Boolean,
        val webHasMore: Boolean
    ) : SearchState()
}
