/*
 * Shows the book search page's recommendation list before any search is run, plus a bottom dialog
 * that lists book sources. initListeners builds a flexbox row list and maps its three item state
 * classes to layouts. initObservers attaches the LiveData observers, then asks the view model to
 * load page data from the Params in the arguments, or navigates back when there are none.
 * Suggestions replace the list contents. A loading event of true opens the book-source dialog and
 * false closes it, both under one tag. The open dialog ties its own list and binding to the view
 * model's bookSources and captureUiState.
 */
package com.solviria.app.page.search.normal.fragment.recommend

import android.os.Bundle
import android.view.Gravity
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding3.CommentInputBinding
import app.binding3.SearchRecommendBinding
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import com.synerel.list.util.setupSimpleAdapter
import app.gesture.GestureDismissData
import app.binding.MultiBindingAdapter
import com.solviria.app.ui.list.ListItem
import decoration.SpacingDecoration
import app.search.state.BookSourceUiState
import app.log.ReaderLogger
import app.navigation.NavCommand
import app.navigation.FragmentNavigator
import app.search.state.SearchRecommendUiState

/**
 * 搜图书页面 未搜索时的推荐列表
 */
class SearchRecommendFragment : BaseSearchBooksFragment<SearchRecommendBinding, SearchRecommendViewModel>(R.layout.fragment_search_recommend) {
    // 多布局适配器
    private lateinit var searchRecommendListAdapter: MultiBindingAdapter

    /**
     * Lazy, so the arguments are read once, on first use in initObservers.
     */
    private val params by lazy { readParams() }

    override fun getBindingVariableId(): Int = 58

    /**
     * Builds the recommendation list with row flexbox layout and spacing, and registers the item
     * layouts while the adapter is being created, before any items are submitted.
     */
    override fun initListeners() {
        val flexboxLayoutManager = FlexboxLayoutManager(requireContext()).apply {
            flexDirection = com.google.android.flexbox.FlexDirection.ROW
        }
        // Both the horizontal and the vertical spacing come from the same dp_10 dimension, so
        // changing one means adding a second dimension.
        val startEndPadding = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
        val topBottomPadding = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
        // 初始化多布局适配器
        searchRecommendListAdapter = viewBinding.searchRecommendRecyclerView
            .apply { layoutManager = flexboxLayoutManager }
            .apply { addItemDecoration(SpacingDecoration(
                horizontalSpacing = startEndPadding, // 左右间距
                verticalSpacing = topBottomPadding   // 上下间距
            )) }
            .setupSimpleAdapter {
                configureMultipleItems(this)
            }
    }

    /**
     * 配置多布局
     */
    private fun configureMultipleItems(adapter: MultiBindingAdapter) {
        try {
            // Each state class is built by reflection only to read its value, which becomes the
            // view-type key, and its class name. This needs a no-arg constructor; on failure the
            // exception is printed and only that item type stays unregistered, because each of the
            // three blocks has its own try.
            val item = SearchRecommendUiState.GroupUiState::class.java.newInstance() as ListItem
            adapter.getViewTypeLayouts().put(item.value, R.layout.item_search_recommend_group)
            adapter.getClassLayoutIds().put(item.javaClass.name, 56)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val item = SearchRecommendUiState.PromptUiState::class.java.newInstance() as ListItem
            adapter.getViewTypeLayouts().put(item.value, R.layout.item_search_recommend_prompt)
            adapter.getClassLayoutIds().put(item.javaClass.name, 57)
        } catch (e: Exception) { e.printStackTrace() }
        try {
            val item = SearchRecommendUiState.RecordUiState::class.java.newInstance() as ListItem
            adapter.getViewTypeLayouts().put(item.value, R.layout.item_search_recommend_record)
            adapter.getClassLayoutIds().put(item.javaClass.name, 59)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun readParams(): SearchBooksActivity.Params? {
        // The "params" key must match the one newInstance writes; this returns null if there are
        // no arguments or the key is absent.
        return arguments?.getParcelable<SearchBooksActivity.Params?>("params")
    }

    /**
     * Observers are attached before the params check, so they exist even on the path that
     * navigates back and returns without loading.
     */
    override fun initObservers() {
        observeViewModel()

        val params = this.params
        if (params == null) {
            ReaderLogger.debug(tag, "initVMData: params is null")
            // 由于没有传入参数，结束页面
            activity?.let {
                FragmentNavigator.navigate(it, NavCommand.Back)
            }
            return
        }

        // 加载页面数据
        viewModel.loadPageData(params)
    }

    private fun observeViewModel() {
        // Each emission replaces the whole recommendation list with a copy of the new models.
        viewModel.suggestions.observe(viewLifecycleOwner) { models ->
            submitRecommendList(models!!.toMutableList())
        }
        // A null from getContentIfNotHandled ends the callback with no change; otherwise true
        // shows the dialog and false dismisses it.
        viewModel.loading.observe(viewLifecycleOwner) { event ->
            val isShow = event.getContentIfNotHandled() ?: return@observe

            if (isShow) {
                // The tag "BookSourceSettingDialog" must stay identical to the one in
                // hideBookSourceSettingDialog, since dismissal looks the dialog up by it.
                val dialogFragment = VipDialogHelper.showVipDialog(this@SearchRecommendFragment, "BookSourceSettingDialog") {
                    // 设置布局
                    setLayoutRes(R.layout.view_book_source_setting_dialog)
                    setGestureDismissData(
                        GestureDismissData(
                            enabled = true,
                            gestureRootViewResId = R.id.dialogCardView,
                            scrollableViewIdRes = listOf(
                                R.id.bookSourceRecyclerView,
                            )
                        )
                    )

                    // Runs each time the dialog view is bound: it sets the excluded views on the
                    // keyboard layout, makes blank-area taps close the dialog, builds the source
                    // list and re-links it to the view model.
                    onBindView<CommentInputBinding> { binding ->
                        binding.keyboardLayout.setExcludeViews(listOf(binding.bottomLayout, binding.cancelButton, binding.sendButton))

                        binding.blankView.throttleClick {
                            hideBookSourceSettingDialog()
                        }

                        val context = binding.bookSourceRecyclerView.context
                        // Vertical list with dividers in the dialog background colour, dp_10 wide,
                        // with hideLast set; rows use item_book_source.
                        val adapter = binding.bookSourceRecyclerView
                            .setLinearLayoutManagerWithScrollControl()
                            .addColorDivider(
                                context.resources.getColor(com.solviria.app.reader.R.color.reader_color_dialog_bg),
                                orientation = LinearLayoutManager.VERTICAL,
                                hideLast = true,
                                lineWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
                            )
                            .setupHeaderFooterAdapter<BookSourceUiState> {
                                configure(R.layout.item_book_source, 14)
                            }

                        // These observers are bound to the fragment's view lifecycle, not the
                        // dialog's, so those left from an earlier dialog are removed first.
                        this@SearchRecommendFragment.viewModel.bookSources.removeObservers(viewLifecycleOwner)
                        this@SearchRecommendFragment.viewModel.captureUiState.removeObservers(viewLifecycleOwner)
                        // LiveData sends its latest value to a newly added observer once the owner
                        // is active, so a reopened dialog fills at once with the current sources
                        // and capture state.
                        this@SearchRecommendFragment.viewModel.bookSources.observe(viewLifecycleOwner) { models ->
                            adapter.setItems(models!!.toMutableList())
                        }
                        this@SearchRecommendFragment.viewModel.captureUiState.observe(viewLifecycleOwner) { state ->
                            binding.setVariable(15, state)
                        }
                    }
                    // Places the dialog window at the bottom with the bottom-sheet animation;
                    // nothing happens while dialog or window is null.
                    doOnInit {
                        dialog?.window?.apply {
                            setGravity(Gravity.BOTTOM) // 设置在底部
                            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
                        }
                    }
                }
                // Dismissal, by any route, only logs through onDismiss.
                dialogFragment.doOnDismiss {
                    onDismiss()
                }
            } else {
                hideBookSourceSettingDialog()
            }
        }
    }

    /**
     * Shared close path for a false loading event and for taps on the blank view.
     */
    private fun hideBookSourceSettingDialog() {
        ReaderLogger.debug(tag, "hideBookSourceSettingDialog")
        VipDialogHelper.dismissVipDialog(this, "BookSourceSettingDialog")
    }

    private fun onDismiss() {
        ReaderLogger.debug(tag, "onDismiss")
    }

    /**
     * 提交图书数据
     */
    private fun submitRecommendList(models: List<ListItem?>) {
        // The adapter gets its own mutable copy of the list.
        searchRecommendListAdapter.setItems(models.toMutableList())
    }

    companion object {
        /**
         * Stores params under the "params" key that readParams reads; without it the fragment
         * closes itself in initObservers.
         */
        fun newInstance(params: SearchBooksActivity.Params): SearchRecommendFragment {
            val fragment = SearchRecommendFragment()
            val args = Bundle()
            args.putParcelable("params", params)
            fragment.arguments = args
            return fragment
        }
    }
}
