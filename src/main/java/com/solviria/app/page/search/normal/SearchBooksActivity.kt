/*
 * Runs the book search screen. It reads a Params parcel from the launching intent, connects the
 * search bar, the mode tabs and the result tabs to SearchBooksViewModel, and renders whatever the
 * view model's LiveData streams emit. Page changes arrive through currentPageData and go to
 * showPage. showPage hides every fragment in the container and shows one, creating the
 * recommendation, traditional or AI fragment on demand through getOrAddFragment. observeViewModel
 * needs the parsed params, so setupListeners calls it only after the params check passes.
 */
package com.solviria.app.page.search.normal

import android.os.Parcelable
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.CheckBox
import androidx.core.os.bundleOf
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.getTagValue
import com.solviria.app.core.extensions.setTagValue
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.KeyboardActionHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.repository.search.handler.search.strategy.SearchMode
import com.solviria.app.page.search.normal.fragment.recommend.SearchRecommendFragment
import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultFragment
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultFragment
import com.solviria.app.page.search.normal.uistate.SearchResultTab
import app.binding3.ButtonRowBinding
import app.binding3.SearchBooksBinding
import kotlinx.parcelize.Parcelize
import app.log.ReaderLogger
import app.image.source.NavigationUiState
import app.ui.state2.HideDisclaimerDialogUiState
import app.ui.state2.SearchResult
import app.ui.state2.ShowDisclaimerDialogUiState

class SearchBooksActivity : BaseVMActivity<SearchBooksBinding, SearchBooksViewModel>(R.layout.activity_search_books) {
    companion object {
        /**
         * Builds the navigation state that opens this screen, with params stored in the extras
         * bundle under the key "params". setupListeners reads it back under the same key, so the
         * two keys must stay in step.
         */
        fun createNavigationUiState(
            params: Params
        ) = NavigationUiState(
            SearchBooksActivity::class.java,
            bundleOf(
                "params" to params
            )
        )
    }

    @Parcelize
    data class Params(
        /** The latest prompts, passed to the search recommendation page */
        val latestPrompts: List<String>,
    ) : Parcelable

    override fun getBindingVariableId(): Int = 55

    override fun isImmersiveMode(): Boolean {
        return true
    }

    @Suppress("DEPRECATION")
    override fun initViews() {
        // The status bar inset goes on the search row at the top. The navigation bar inset is
        // applied separately to the fragment container in setupWindowInsets.
        SystemBarsUtils.applyStatusBarInsets(binding.llSearch)
        setupWindowInsets()

        SystemBarsUtils.setStatusBarColor(
            this,
            resources.getColor(com.solviria.app.core.R.color.core_color_card_page_bg_5)
        )

        // Hide the base empty layout
        findViewById<View>(com.solviria.app.core.R.id.emptyLayout)?.visibility = View.GONE

        addTouchExemptView(binding.searchBar.searchBooksCardView)

        // set max length
        binding.searchBar.searchEditText.filters = arrayOf(InputFilter.LengthFilter(300))

        // trigger the search on the IME search action
        KeyboardActionHelper.attachImeAction(
            binding.searchBar.searchEditText,
            KeyboardActionHelper.ImeAction.SEARCH
        ) {
            // The lambda asks the view model to start the search and returns true to the helper.
            viewModel.handleClickStartSearchAction()
            true
        }

        // Routing through onBackPressedDispatcher makes any registered back callbacks run exactly
        // as they would for a system back press.
        binding.btnBackContainer.throttleClick {
            onBackPressedDispatcher.onBackPressed()
        }

        // These clicks only notify the view model. The visual selection is applied later by the
        // searchModeData and selectedResultTabData observers, so the view model holds the
        // selection state.
        binding.tvSearchModePrecise.throttleClick {
            viewModel.onSearchModeSelected(SearchMode.TRADITIONAL)
        }
        binding.searchModeAiTab.throttleClick {
            viewModel.onSearchModeSelected(SearchMode.AI)
        }
        binding.tvTabAll.throttleClick {
            viewModel.onSearchTabSelected(SearchResultTab.ALL)
        }
        binding.tvTabEbook.throttleClick {
            viewModel.onSearchTabSelected(SearchResultTab.EBOOK)
        }
        binding.tvTabWeb.throttleClick {
            viewModel.onSearchTabSelected(SearchResultTab.WEB)
        }
        binding.tvTabAi.throttleClick {
            viewModel.onSearchTabSelected(SearchResultTab.AI)
        }
    }

    /**
     * Setup WindowInsets listener to apply navigation bar padding dynamically.
     */
    private fun setupWindowInsets() {
        // Only the bottom padding changes, set to the navigation bar height; the other sides keep
        // their padding. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.fragmentContainer) { view, windowInsets ->
            val navigationBarBottom = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, navigationBarBottom)
            windowInsets
        }
        // Requests a new inset pass so the padding is applied even if insets were dispatched
        // before the listener was attached.
        ViewCompat.requestApplyInsets(binding.fragmentContainer)
    }

    override fun setupListeners() {
        // parse the params from intent bundle
        val params = intent.extras?.getParcelable<Params>("params")
        // When the extras hold no Params, the error is logged and the activity finishes without
        // observing the view model, so no page or dialog is ever shown.
        if (params == null) {
            ReaderLogger.error(logTag, "initView: params is null")
            this.finish()
            return
        }

        // Observe the ViewModel
        observeViewModel(params)
    }

    private fun getOrAddFragment(
        tag: String,
        transaction: FragmentTransaction,
        factory: () -> Fragment
    ): Fragment {
        // Reuses a fragment the manager already knows by this tag, such as one restored after
        // recreation. Otherwise it creates one and adds it hidden inside the caller's transaction,
        // so it becomes visible only if the caller shows it later.
        return supportFragmentManager.findFragmentByTag(tag) ?: factory().also { fragment ->
            transaction.add(binding.fragmentContainer.id, fragment, tag)
            transaction.hide(fragment)
        }
    }

    private fun observeViewModel(params: Params) {
        // observe the disclaimer dialog state, and show/hide it
        viewModel.navigationEvents.observe(this) { event ->
            val state = event.getContentIfNotHandled() ?: return@observe
            when (state) {
                is ShowDisclaimerDialogUiState -> {
                    // Shows the disclaimer as a bottom dialog. The close icon dismisses it and
                    // also finishes this activity, while the confirm button passes the checkbox
                    // state to the state's callback and dismisses only the dialog.
                    VipDialogHelper.showVipDialog(this, state.dialogId) {
                        setLayoutRes(R.layout.view_disclaimer_dialog)
                        onBindView<ButtonRowBinding> { binding ->
                            ViewCompat.setAccessibilityDelegate(
                                binding.noMorePromptLayout,
                                CheckBoxAccessibilityDelegate(binding)
                            )
                            binding.closeIv.throttleClick {
                                dismiss()
                                this@SearchBooksActivity.finish()
                            }
                            binding.noMorePromptLayout.throttleClick {
                                // The "no more prompt" checked state lives in a tag on
                                // noMorePromptIv, and a missing tag reads as false. For example,
                                // the first tap reads null, so isChecked is false and newChecked
                                // is true; the checked icon is shown and the tag becomes true.
                                val isChecked = binding.noMorePromptIv.getTagValue<Boolean>() ?: false
                                val newChecked = !isChecked
                                binding.noMorePromptIv.setImageResource(
                                    if (!isChecked) R.drawable.ic_rect_checked else R.drawable.ic_rect_unchecked
                                )
                                binding.noMorePromptIv.setTagValue(newChecked)
                                binding.noMorePromptLayout.isSelected = newChecked
                                // Tells accessibility services to query the node again.
                                // CheckBoxAccessibilityDelegate reads its checked state from the
                                // same tag.
                                binding.noMorePromptLayout.sendAccessibilityEvent(
                                    AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                                )
                            }
                            binding.confirmBtn.throttleClick {
                                val isChecked = binding.noMorePromptIv.getTagValue<Boolean>() ?: false
                                // The confirm button reads the tag again rather than keeping a
                                // copy, so it always reports the state the user last toggled.
                                state.onClickConfirmBtn(isChecked)
                                dismiss()
                            }
                            setDialogCancelable(false)
                        }
                        doOnInit {
                            // When the dialog has a window, the window is pinned to the bottom and
                            // given the bottom sheet animation. If the dialog or its window is
                            // null, the default placement stays.
                            dialog?.window?.let { window ->
                                window.setGravity(Gravity.BOTTOM)
                                window.setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
                            }
                        }
                    }.doOnDismiss {
                        // On dismissal the view model is told that the disclaimer is no longer
                        // shown.
                        viewModel.updateIsDisclaimerDialogShown(false)
                    }
                }

                is HideDisclaimerDialogUiState -> {
                    // Dismisses by the same dialogId used when showing, so the ids from the two
                    // states must match.
                    VipDialogHelper.dismissVipDialog(this, state.dialogId)
                }
            }
        }

        // observe the keyboard state, and show/hide it
        viewModel.softInputEvents.observe(this) { event ->
            val showKeyboard = event.getContentIfNotHandled() ?: return@observe
            val editText = binding.searchBar.searchEditText
            if (showKeyboard) {
                // Showing the keyboard waits 500 ms, then moves the cursor to the end of the
                // current text. For example, the text "cats" gives selection 4, and null text
                // counts as empty.
                editText.postDelayed({
                    KeyboardUtils.showSoftInput(editText)
                    editText.setSelection((editText.text ?: "").length)
                }, 500L)
            } else {
                // Hiding happens at once and also clears focus from the search field.
                KeyboardUtils.hideSoftInput(editText)
                editText.clearFocus()
            }
        }

        // observe the result page, handle the logic for showing different pages
        viewModel.currentPageData.observe(this) { event ->
            val searchPage = event ?: return@observe
            // On the recommendation page the recommend header is shown and the result tabs are
            // hidden; every result page does the reverse.
            showPage(searchPage, params)
            val isRecommend = searchPage is SearchResult.Recommend
            binding.recommendHeader.visibility = if (isRecommend) View.VISIBLE else View.GONE
            binding.resultTabsLayout.visibility = if (!isRecommend) View.VISIBLE else View.GONE
        }

        // observe the result tab selection, and apply the tab selection effects
        viewModel.selectedResultTabData.observe(this) { selectedTab ->
            updateResultTabs(selectedTab)
        }

        // observe the search mode selection, and apply the search mode selection effects
        viewModel.searchModeData.observe(this) { selectedMode ->
            updateSearchModeTabs(selectedMode)
        }
    }

    private fun showPage(page: SearchResult, params: Params) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // Filtering by container id limits the hide step to fragments inside fragmentContainer.
        val existingFragments = fragmentManager.fragments
            .filter { it.id == binding.fragmentContainer.id }

        // Hide all existing fragments in the container
        existingFragments.forEach { transaction.hide(it) }

        // For either result page, both the traditional and the AI fragment are ensured under the
        // tags that the matching TraditionalResult and AIResult carry for the same keyword.
        // Switching between the two pages for one keyword therefore reuses both fragments instead
        // of recreating them.
        val activeFragment = when (page) {
            is SearchResult.Recommend -> getOrAddFragment(
                tag = page.tag,
                transaction = transaction
            ) {
                SearchRecommendFragment.newInstance(params)
            }

            is SearchResult.TraditionalResult -> {
                val traditionalResultFragment = getOrAddFragment(
                    tag = page.tag,
                    transaction = transaction
                ) {
                    TraditionalSearchResultFragment.newInstance()
                }

                // Prepares the AI fragment for the same keyword as a hidden sibling.
                getOrAddFragment(
                    tag = SearchResult.AIResult(
                        keyword = page.keyword
                    ).tag,
                    transaction = transaction
                ) {
                    AISearchResultFragment.newInstance(page.keyword)
                }

                traditionalResultFragment
            }

            is SearchResult.AIResult -> {
                getOrAddFragment(
                    tag = SearchResult.TraditionalResult(keyword = page.keyword).tag,
                    transaction = transaction
                ) {
                    TraditionalSearchResultFragment.newInstance()
                }

                getOrAddFragment(
                    tag = page.tag,
                    transaction = transaction
                ) {
                    AISearchResultFragment.newInstance(page.keyword)
                }
            }
        }

        // The active fragment is shown last, which overrides the hide applied above when it was
        // already in the container. Everything happens in one committed transaction.
        transaction
            .show(activeFragment)
            .commit()
    }

    private fun updateResultTabs(selectedTab: SearchResultTab) {
        // Drives all four tabs from one map. The selected tab's text is marked selected and its
        // indicator is visible; the others are deselected and their indicators set INVISIBLE, so
        // the row keeps its layout space.
        mapOf(
            SearchResultTab.ALL to Pair(binding.tvTabAll, binding.tabAllIndicator),
            SearchResultTab.EBOOK to Pair(binding.tvTabEbook, binding.tabEbookIndicator),
            SearchResultTab.WEB to Pair(binding.tvTabWeb, binding.tabWebIndicator),
            SearchResultTab.AI to Pair(binding.tvTabAi, binding.tabAiIndicator)
        ).forEach { (tab, views) ->
            val (textView, tabView) = views
            val isSelected = tab == selectedTab
            textView.isSelected = isSelected
            tabView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun updateSearchModeTabs(searchMode: SearchMode) {
        // TRADITIONAL selects the precise tab, and any other mode selects the AI tab.
        val isTraditionalMode = searchMode == SearchMode.TRADITIONAL
        
        binding.tvSearchModePrecise.isSelected = isTraditionalMode
        binding.searchModePreciseIndicator.visibility = if (isTraditionalMode) View.VISIBLE else View.INVISIBLE
        
        binding.tvSearchModeAi.isSelected = !isTraditionalMode
        binding.searchModeAiIndicator.visibility = if (isTraditionalMode) View.INVISIBLE else View.VISIBLE
    }

    // expose the "no more prompt" row as a checkbox to accessibility services
    private class CheckBoxAccessibilityDelegate(
        private val binding: ButtonRowBinding
    ) : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            // Adds the checkbox role, the checkable flag and the current checked state on top of
            // the default node info. The checked state comes from the same tag as the click
            // handler and reads as false when unset.
            info.className = CheckBox::class.java.name
            info.isCheckable = true
            info.isChecked = binding.noMorePromptIv.getTagValue<Boolean>() ?: false
        }
    }
}
