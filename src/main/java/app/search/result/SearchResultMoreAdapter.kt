/*
 * Shows each "more" row of the search results by setting the whole item as the binding's
 * presenter, inflating R.layout.item_search_result_more through BindingListAdapter.
 */
package app.search.result

import app.binding2.BindingListAdapter
import app.binding3.PresenterBinding
import app.search.ui.SearchResultMoreUiState as SearchResultMoreItem
import com.solviria.app.R

class SearchResultMoreAdapter : BindingListAdapter<SearchResultMoreItem, PresenterBinding>(R.layout.item_search_result_more) {
    override fun bindItem(binding: PresenterBinding, item: SearchResultMoreItem, position: Int) {
        binding.presenter = item
    }

}
