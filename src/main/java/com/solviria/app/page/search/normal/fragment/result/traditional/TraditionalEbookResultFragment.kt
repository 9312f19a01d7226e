/*
 * Shows the ebook-only tab as one list holding every ebook item, with no header or more row of its
 * own. The list is replaced whole on each ShowSearchBookItems state.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import androidx.recyclerview.widget.ConcatAdapter
import app.binding.LayoutBindingAdapter
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.SearchState
import app.search.result.SearchSectionHeaderAdapter

internal class TraditionalEbookResultFragment : TraditionalResultTabFragment() {

    companion object {
        fun create() = TraditionalEbookResultFragment()
    }

    private lateinit var ebookListAdapter: LayoutBindingAdapter<CardViewModel>

    /**
     * A single skeleton placeholder is shown while loading.
     */
    override val spanCount: Int = 1

    override fun createConcatAdapter(skeletonHeaderAdapter: SearchSectionHeaderAdapter): ConcatAdapter {
        // Standalone cards get the dp_0 side margins and rounded outer corners on the first and
        // last items.
        ebookListAdapter = createListAdapter(standaloneSection = true)
        return ConcatAdapter(skeletonHeaderAdapter, ebookListAdapter)
    }

    override fun renderState(state: SearchState.ShowSearchBookItems) {
        ebookListAdapter.setItems(state.ebookItems.toMutableList())
    }

    override fun clearResults() {
        ebookListAdapter.setItems(ArrayList())
    }
}
