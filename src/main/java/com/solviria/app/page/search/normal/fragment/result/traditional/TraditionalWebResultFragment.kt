/*
 * Shows web results in one column after a header adapter. Paging runs through the refresh layout
 * footer and calls the parent fragment's loadMore. Load-more is off until the first renderState
 * call. That call turns it on and sets the no-more flag from webHasMore.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import app.binding.LayoutBindingAdapter
import androidx.recyclerview.widget.ConcatAdapter
import com.solviria.app.widget.ReadLoadingFooter
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.SearchState
import app.search.result.SearchSectionHeaderAdapter

internal class TraditionalWebResultFragment : TraditionalResultTabFragment() {

    override val spanCount = 1

    private lateinit var webListAdapter: LayoutBindingAdapter<CardViewModel>

    companion object {
        fun newInstance() = TraditionalWebResultFragment()
    }

    override fun configureRefresh() {
        viewBinding.refreshLayout.setRefreshFooter(ReadLoadingFooter(requireContext()))
        // With auto load-more off, a page is only requested when the user pulls the footer.
        viewBinding.refreshLayout.setEnableAutoLoadMore(false)
        viewBinding.refreshLayout.setEnableLoadMore(false)
        viewBinding.refreshLayout.setOnLoadMoreListener {
            parentSearchFragment.loadMore()
        }
    }

    override fun createConcatAdapter(skeletonHeaderAdapter: SearchSectionHeaderAdapter): ConcatAdapter {
        // Must run before clearResults or renderState, because both use this lateinit adapter.
        webListAdapter = createListAdapter(true)
        return ConcatAdapter(skeletonHeaderAdapter, webListAdapter)
    }

    override fun clearResults() {
        webListAdapter.setItems(ArrayList())
    }

    override fun renderState(state: SearchState.ShowSearchBookItems) {
        webListAdapter.setItems(state.webItems.toMutableList())
        viewBinding.refreshLayout.setEnableLoadMore(true)
        viewBinding.refreshLayout.setNoMoreData(!state.webHasMore)
        // The footer is only finished once the page request ends, so its loading indicator stays
        // visible while webPageLoading is true.
        if (!state.webPageLoading) {
            viewBinding.refreshLayout.finishLoadMore()
        }
    }
}
