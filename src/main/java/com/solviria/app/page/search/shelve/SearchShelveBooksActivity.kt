/*
 * Runs a search over the books on the shelf, which can be limited to one group. createIntent puts
 * the optional group id into the launch bundle, and setupListeners reads it back and hands it to
 * the view model before subscribing to its live data. The input sends each text change to the view
 * model. The search key, the clear button and the history-clear button also call the view model.
 * Results, history, counts and visibility flags come back through observers that only update
 * views. Nothing in this class holds search state apart from the text in the input field.
 */
package com.solviria.app.page.search.shelve

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.LayoutBindingAdapter
import app.binding3.ChapterItemBindingBase
import app.binding3.SearchShelveBooksBinding
import app.image.source.NavigationUiState
import app.livedata.Event
import app.log.ReaderLogger
import app.search.state.SearchRecommendUiState
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.KeyboardActionHelper
import com.google.android.flexbox.FlexDirection
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import decoration.SpacingDecoration
import reader.book.BookInfo

internal class SearchShelveBooksActivity :
    BaseVMActivity<SearchShelveBooksBinding, SearchShelveBooksViewModel>(R.layout.activity_search_shelve_books) {

    /**
     * Posted from initViews with a 200 ms delay, so it checks the input as it is at that later
     * moment. If text has been put there by then, the keyboard stays hidden.
     */
    private val showKeyboardRunnable = Runnable {
        showKeyboardIfEmpty()
    }

    /**
     * Both adapters are assigned in the setup methods that initViews calls. Any observer that
     * binds items before that point would hit an uninitialized lateinit property.
     */
    private lateinit var searchResultAdapter: LayoutBindingAdapter<BookInfo>
    private lateinit var searchHistoryAdapter: LayoutBindingAdapter<SearchRecommendUiState.RecordUiState>

    companion object {
        /**
         * 创建 NavigationUiState
         * @param groupId 分组ID（可选）
         */
        fun createIntent(groupId: Int?): NavigationUiState {
            // The key is written only for a non-null id. Its presence alone tells the reader
            // whether a group filter was requested.
            val bundle = Bundle()
            groupId?.let { bundle.putInt("group_id", it) }
            return NavigationUiState(SearchShelveBooksActivity::class.java, bundle)
        }
    }

    override fun getBindingVariableId(): Int {
        // 数据绑定变量 ID
        return 62
    }

    override fun initViews() {
        titleBar.visibility = View.GONE
        setupResultRecycler()
        setupHistoryRecycler()
        setupSearchInput()
        binding.searchRecyclerView.visibility = View.GONE
        binding.footerText.visibility = View.GONE
        binding.cancelText.visibility = View.GONE
        binding.contentLayout.visibility = View.GONE
        binding.searchBooksEt.postDelayed(showKeyboardRunnable, 200)
    }

    override fun setupListeners() {
        // The containsKey check matters because Bundle.getInt returns 0 for a missing key. Without
        // the check, "no group" would turn into a filter for group 0.
        val groupId = intent.extras?.takeIf { it.containsKey("group_id") }
            ?.getInt("group_id")
        viewModel.setGroupFilter(groupId)
        observeViewModel()
    }

    private fun observeViewModel() {
        viewModel.bookListLive.observe(this) { bindSearchResults(it) }
        viewModel.resultsLive.observe(this) { bindSearchHistory(it) }
        viewModel.hasResultsLive.observe(this) { updateResultVisibility(it) }
        viewModel.resultCountLive.observe(this) { updateResultCount(it) }
        viewModel.searchingLive.observe(this) { updateResultCountVisibility(it) }
        viewModel.noResultsLive.observe(this) { updateEmptyView(it) }
        viewModel.emptyHintLive.observe(this) { updateLoadingVisibility(it) }
        viewModel.keywordLive.observe(this) { updateCleanButtonVisibility(it) }
        viewModel.submitEventLive.observe(this) { updateSearchText(it) }
    }

    private fun bindSearchResults(list: List<BookInfo>) {
        // toMutableList makes a new list for the adapter, so the adapter does not share the list
        // object emitted by the view model.
        searchResultAdapter.setItems(list.toMutableList())
    }

    private fun bindSearchHistory(list: List<SearchRecommendUiState.RecordUiState>) {
        searchHistoryAdapter.setItems(list.toMutableList())
    }

    private fun updateResultVisibility(show: Boolean) {
        binding.searchRecyclerView.isVisible = show
    }

    private fun updateResultCount(count: Int) {
        binding.footerText.text = getString(com.solviria.app.resource.R.string.str_shelf_result_count, count)
    }

    private fun updateResultCountVisibility(show: Boolean) {
        binding.footerText.isVisible = show
    }

    private fun updateEmptyView(show: Boolean) {
        // cancelText is reused as the no-results message. Its text is set only when it is shown,
        // so hiding it leaves the last text in place.
        binding.cancelText.isVisible = show
        if (show) {
            binding.cancelText.text = getString(com.solviria.app.resource.R.string.str_no_results_found)
        }
    }

    private fun updateLoadingVisibility(show: Boolean) {
        binding.contentLayout.isVisible = show
    }

    private fun updateCleanButtonVisibility(keyword: String?) {
        // A null or empty keyword hides the clear button. A keyword made only of spaces still
        // shows it, because nothing is trimmed here.
        binding.searchBookClean.isVisible = keyword?.isNotEmpty() == true
    }

    private fun updateSearchText(event: Event<String>) {
        // A null content ends the call, so only events that return their content can change the
        // input.
        val keyword = event.getContentIfNotHandled() ?: return
        // setText fires the TextWatcher, which calls onKeywordChanged again. Skipping equal text
        // avoids that extra round and keeps the cursor where it is. For example, the keyword "abc"
        // puts the cursor at 3, the end of the text.
        if (binding.searchBooksEt.text?.toString() != keyword) {
            binding.searchBooksEt.setText(keyword)
            binding.searchBooksEt.setSelection(keyword.length)
        }
    }

    private fun setupHistoryRecycler() {
        // A row-direction flexbox lets history records wrap onto new lines as chips instead of
        // forming a single list.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        searchHistoryAdapter = binding.searchHistoryRecyclerView
            .apply { this.layoutManager = layoutManager }
            .apply { addItemDecoration(SpacingDecoration(dpToPxInt(8), dpToPxInt(10))) }
            .setupHeaderFooterAdapter<SearchRecommendUiState.RecordUiState> {
                // 59：数据绑定变量 ID
                configure(R.layout.item_search_recommend_record, 59)
            }
    }

    private fun setupSearchInput() {
        binding.searchBooksEt.hint = getString(com.solviria.app.resource.R.string.str_shelf_search)
        binding.searchBooksEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This runs for every change, including setText from a submit event and clearing
                // the field, so the view model sees programmatic edits too.
                viewModel.onKeywordChanged(s)
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        KeyboardActionHelper.attachImeAction(binding.searchBooksEt, KeyboardActionHelper.ImeAction.SEARCH) {
            viewModel.onSearchSubmitted()
            hideKeyboard()
            true
        }
        binding.searchBookClean.throttleClick {
            viewModel.clearKeyword()
        }
        binding.searchCancel.throttleClick {
            // 取消事件：关闭当前页面
            hideKeyboard()
            // The keyboard is hidden before finish so the soft input is not left open after this
            // screen closes.
            finish()
        }
        binding.searchHistoryClean.throttleClick {
            viewModel.clearSearchHistory()
        }
    }

    private fun setupResultRecycler() {
        val context = binding.searchRecyclerView.context
        searchResultAdapter = binding.searchRecyclerView
            .setLinearLayoutManagerWithScrollControl()
            .addColorDivider(
                color = context.resources.getColor(com.solviria.app.core.R.color.core_color_transparent),
                orientation = LinearLayoutManager.VERTICAL,  // 垂直方向
                lineWidth = resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_0),
                hideLast = false
            )
            .setupHeaderFooterAdapter<BookInfo> {
                // 11：数据绑定变量 ID
                configure(R.layout.item_shelve_search_result_book_info, 11)
                // The book title goes into subtitleView and the author into titleView. Each
                // getBinding call may return null, and in that case the item is left as the layout
                // binding set it.
                setOnConvert { item ->
                    getBinding<ChapterItemBindingBase>()?.apply {
                        subtitleView?.text = item.title.resolve(this@setOnConvert.getContext())
                    }
                    getBinding<ChapterItemBindingBase>()?.apply {
                        titleView?.text = item.author.resolve(this@setOnConvert.getContext())
                    }
                }
            }
    }


    private fun showKeyboard() {
        KeyboardUtils.showSoftInput(binding.searchBooksEt)
    }

    private fun showKeyboardIfEmpty() {
        ReaderLogger.debug(logTag, "showKeyboardRunnable:entry!")
        if (getSearchText().isEmpty()) {
            showKeyboard()
        } else {
            ReaderLogger.debug(logTag, "showKeyboardRunnable:has data!")
        }
    }

    /**
     * The text is trimmed, so input made only of spaces counts as empty, and showKeyboardIfEmpty
     * still opens the keyboard for it.
     */
    private fun getSearchText(): String = binding.searchBooksEt.text?.toString()?.trim().orEmpty()

    private fun hideKeyboard() {
        KeyboardUtils.hideSoftInput(binding.searchBooksEt)
    }

}
