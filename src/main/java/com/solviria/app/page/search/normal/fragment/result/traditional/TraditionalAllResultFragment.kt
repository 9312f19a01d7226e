/*
 * Shows a combined results tab with an ebook section and then a web section. Each section has a
 * header, at most four book cards and a "more" row that switches the parent fragment to that
 * source's own tab. createConcatAdapter builds the list adapters and fixes the row order once.
 * renderState refills both sections through bindSection on every ShowSearchBookItems state, and
 * clearResults empties all six section adapters. The list adapters are lateinit, so renderState
 * and clearResults depend on createConcatAdapter having run first.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import androidx.recyclerview.widget.ConcatAdapter
import app.binding.LayoutBindingAdapter
import app.image.source.TextSpec
import app.search.ui.SearchBookItemUiState as CardViewModel
import app.search.ui.SearchResultMoreUiState as SearchResultMoreItem
import app.search.ui.SearchResultHeaderUiState as SearchResultSectionHeaderItem
import app.search.ui.SearchState
import app.search.result.SearchResultMoreAdapter
import app.search.result.SearchSectionHeaderAdapter
import com.solviria.app.R
import com.solviria.app.page.search.normal.uistate.SearchResultTab

internal class TraditionalAllResultFragment : TraditionalResultTabFragment() {

    companion object {
        fun create() = TraditionalAllResultFragment()
    }

    private lateinit var ebookListAdapter: LayoutBindingAdapter<CardViewModel>
    private lateinit var webListAdapter: LayoutBindingAdapter<CardViewModel>

    /**
     * The base passes spanCount to the skeleton's item count, so two placeholders show while
     * loading.
     */
    override val spanCount: Int = 2
    /**
     * Overrides the base's default skeleton row with the layout for sectioned results.
     */
    override val skeletonLayout: Int = R.layout.item_skeleton_search_result_section_all

    private val sectionAdapter = SearchSectionHeaderAdapter(true)
    private val ebookMoreAdapter = SearchResultMoreAdapter()

    /**
     * Each source has its own header and more adapters, so either section can be emptied on its
     * own.
     */
    private val webSectionAdapter = SearchSectionHeaderAdapter(true)
    private val webMoreAdapter = SearchResultMoreAdapter()

    override fun createConcatAdapter(skeletonHeaderAdapter: SearchSectionHeaderAdapter): ConcatAdapter {
        // With standaloneSection false, cards get the page background colors and square corners on
        // every item.
        ebookListAdapter = createListAdapter(standaloneSection = false)
        webListAdapter = createListAdapter(standaloneSection = false)
        // The order here is the on-screen order: the skeleton header first, then ebook header,
        // cards and more row, then the same three for web.
        return ConcatAdapter(skeletonHeaderAdapter, sectionAdapter, ebookListAdapter, ebookMoreAdapter, webSectionAdapter, webListAdapter, webMoreAdapter)
    }

    /**
     * Example: with 10 ebook items, four cards are shown and the ebook more row is formatted with
     * 10.
     */
    override fun renderState(state: SearchState.ShowSearchBookItems) {
        bindSection(
            sectionAdapter = sectionAdapter,
            listAdapter = ebookListAdapter,
            moreAdapter = ebookMoreAdapter,
            titleRes = com.solviria.app.resource.R.string.str_search_result_tab_ebook,
            items = state.ebookItems.take(4),
            totalCount = state.ebookItems.size,
            moreTextRes = com.solviria.app.resource.R.string.str_search_result_more_ebooks,
            moreTab = SearchResultTab.EBOOK
        )
        bindSection(
            sectionAdapter = webSectionAdapter,
            listAdapter = webListAdapter,
            moreAdapter = webMoreAdapter,
            titleRes = com.solviria.app.resource.R.string.str_search_result_tab_web,
            items = state.webItems.take(4),
            totalCount = state.webTotal,
            moreTextRes = com.solviria.app.resource.R.string.str_search_result_more_web,
            moreTab = SearchResultTab.WEB
        )
    }

    /**
     * The base calls this from showSkeleton on each Loading state, so both sections start blank
     * before new results arrive.
     */
    override fun clearResults() {
        sectionAdapter.setData(emptyList())
        ebookListAdapter.setItems(ArrayList())
        ebookMoreAdapter.setData(emptyList())
        webSectionAdapter.setData(emptyList())
        webListAdapter.setItems(ArrayList())
        webMoreAdapter.setData(emptyList())
    }

    private fun bindSection(
        sectionAdapter: SearchSectionHeaderAdapter,
        listAdapter: LayoutBindingAdapter<CardViewModel>,
        moreAdapter: SearchResultMoreAdapter,
        titleRes: Int,
        items: List<CardViewModel>,
        totalCount: Int,
        moreTextRes: Int,
        moreTab: SearchResultTab
    ) {
        // A source with no items hides its header and more row too, so no empty heading is left on
        // screen.
        if (items.isEmpty()) {
            sectionAdapter.setData(emptyList())
            listAdapter.setItems(ArrayList())
            moreAdapter.setData(emptyList())
            return
        }
        // A single header item whose title is resolved from the string resource.
        sectionAdapter.setData(listOf(SearchResultSectionHeaderItem(TextSpec.FromResource(titleRes))))
        listAdapter.setItems(items.toMutableList())
        // The "more" row shows the full count, not the four shown. For ebooks that is the list
        // size; for web it is state.webTotal, which may differ from the size of webItems().
        moreAdapter.setData(
            listOf(
                SearchResultMoreItem(TextSpec.FromString(resources.getString(moreTextRes, totalCount))) {
                    // The tap reads the parent fragment when it happens, so it needs the fragment
                    // still attached to its parent.
                    parentSearchFragment.selectTab(moreTab)
                }
            )
        )
    }
}
