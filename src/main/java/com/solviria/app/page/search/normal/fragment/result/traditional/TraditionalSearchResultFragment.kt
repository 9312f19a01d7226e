/*
 * Hosts the all, ebook and web result lists as child fragments in one container, and switches
 * between them by hiding every child and showing the one for the selected tab. Two LiveData
 * sources drive the screen: this fragment's own uiState sets searchState, and the shared
 * searchBooksViewModel's selected tab sets currentTab. Either change re-runs renderUiState, so the
 * visibility of the tab bar, error panel and fragment container always reflects the latest pair.
 * Children call selectTab and loadMore to send tab changes and page requests back up.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.solviria.app.page.search.normal.uistate.SearchResultTab
import app.binding3.SearchResultBinding
import app.search.ui.SearchState

internal class TraditionalSearchResultFragment : BaseSearchBooksFragment<SearchResultBinding, TraditionalSearchResultViewModel>(
    R.layout.fragment_traditional_search_result
) {
    override fun getBindingVariableId(): Int = 61

    /**
     * Starts as Idle, so every panel stays hidden until uiState first emits.
     */
    private var searchState: SearchState = SearchState.Idle
    private var currentTab: SearchResultTab = SearchResultTab.ALL

    /**
     * Exposes the view model outside this class.
     */
    val searchResultViewModel get() = viewModel

    companion object {
        fun newInstance() = TraditionalSearchResultFragment()
    }

    override fun initListeners() {
        viewBinding.tabBar.goToAmazonCardView.throttleClick {
            onAmazonClick()
        }
        viewBinding.tabContent.retryBtn.throttleClick {
            onRetryClick()
        }
    }

    override fun initObservers() {
        // Runs before the observers attach, because showTabFragment only finds children that are
        // already registered under their tags.
        setupTabFragments()
        viewModel.uiState.observe(viewLifecycleOwner) {
            searchState = it
            renderUiState()
        }
        searchBooksViewModel.selectedResultTabData.observe(viewLifecycleOwner) {
            currentTab = it
            showTabFragment(it)
            renderUiState()
        }
    }

    fun selectTab(tab: SearchResultTab) {
        searchBooksViewModel.onSearchTabSelected(tab)
    }

    fun loadMore() {
        viewModel.loadMoreWebPage()
    }

    /**
     * The Empty and Error branches come before the item-list branch. Any ShowSearchBookItems state
     * except an empty web list falls through to else and shows the child container. For example,
     * Empty on EBOOK shows the button, while Empty on WEB hides it.
     */
    private fun renderUiState() {
        when {
            searchState is SearchState.Idle -> hideAllStates()
            searchState is SearchState.Empty -> {
                val showAmazonButton = currentTab != SearchResultTab.WEB
                showAmazonState(showAmazonButton)
            }

            searchState is SearchState.Error -> showErrorState()
            // An empty web tab falls back to the no-result view, without the Amazon button
            searchState is SearchState.ShowSearchBookItems && currentTab == SearchResultTab.WEB && (searchState as SearchState.ShowSearchBookItems).webItems.isEmpty() -> showAmazonState(
                false
            )

            else -> showEmptyLoadingState()
        }
    }

    private fun showTabFragment(tab: SearchResultTab) {
        val tag = when (tab) {
            SearchResultTab.ALL -> "traditional_all_result"
            SearchResultTab.EBOOK -> "traditional_ebook_result"
            SearchResultTab.WEB -> "traditional_web_result"
            // AI has no child here, so the current visibility is left as it is.
            SearchResultTab.AI -> return
        }
        // If the tag is not registered yet, nothing is changed.
        val targetFragment = childFragmentManager.findFragmentByTag(tag) ?: return
        childFragmentManager.commit {
            // Every child is hidden and the target shown in the same transaction, so exactly one
            // shown tab is committed.
            childFragmentManager.fragments.forEach { hide(it) }
            show(targetFragment)
        }
    }

    private fun setupTabFragments() {
        val allFragment = childFragmentManager.findFragmentByTag("traditional_all_result")
            ?: TraditionalAllResultFragment.create()
        val ebookFragment = childFragmentManager.findFragmentByTag("traditional_ebook_result")
            ?: TraditionalEbookResultFragment.create()
        val webFragment = childFragmentManager.findFragmentByTag("traditional_web_result")
            ?: TraditionalWebResultFragment.newInstance()

        childFragmentManager.commit {
            // Skips fragments that are already added, such as ones found again by tag, so no tag
            // is registered twice.
            fun add(fragment: Fragment, tag: String) {
                if (!fragment.isAdded) {
                    add(R.id.resultTabFragmentContainer, fragment, tag)
                }
            }

            add(allFragment, "traditional_all_result")
            add(ebookFragment, "traditional_ebook_result")
            add(webFragment, "traditional_web_result")

            // All three start hidden. The following showTabFragment call reveals the stored tab,
            // or ALL if none is stored.
            hide(allFragment)
            hide(ebookFragment)
            hide(webFragment)
        }
        showTabFragment(searchBooksViewModel.selectedResultTabData.value ?: SearchResultTab.ALL)
    }

    private fun hideAllStates() {
        viewBinding.tabBar.root.isVisible = false
        viewBinding.tabContent.root.isVisible = false
        viewBinding.fragmentContainer.isVisible = false
    }

    /**
     * The tab bar stays visible while the list container is hidden. The flag only controls the
     * card button.
     */
    private fun showAmazonState(showAmazonButton: Boolean) {
        viewBinding.tabBar.root.isVisible = true
        viewBinding.tabBar.goToAmazonCardView.isVisible = showAmazonButton
        viewBinding.tabContent.root.isVisible = false
        viewBinding.fragmentContainer.isVisible = false
    }

    private fun showErrorState() {
        viewBinding.tabBar.root.isVisible = false
        viewBinding.tabContent.root.isVisible = true
        viewBinding.fragmentContainer.isVisible = false
    }

    private fun showEmptyLoadingState() {
        viewBinding.tabBar.root.isVisible = false
        viewBinding.tabContent.root.isVisible = false
        viewBinding.fragmentContainer.isVisible = true
    }

    private fun onAmazonClick() {
        // Reads the current value at click time. The click is ignored unless the state is Empty or
        // the fragment has no context.
        val state = viewModel.uiState.value as? SearchState.Empty ?: return
        context?.let {
            state.clickOpenAmazonSearchAction.invoke(it)
        }
    }

    private fun onRetryClick() {
        // Does nothing unless the current state is Error.
        val state = viewModel.uiState.value as? SearchState.Error ?: return
        state.clickRetryAction.invoke()
    }
}
