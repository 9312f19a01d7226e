/*
 * Screen that lists book categories in a horizontal strip and the books of the selected category
 * in a vertical list that supports pull-to-refresh and load-more. A launch request carries the
 * chosen category in the intent, and the view model is told to select it before categories are
 * loaded. LiveData observers on the view model refill both adapters, move both lists to the right
 * position, and settle the refresh layout state. The adapters are lateinit fields set in
 * initViews, so they must exist before any observer fires.
 */
package com.solviria.app.page.category

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.BR
import com.solviria.app.R
import app.binding.LayoutBindingAdapter
import app.binding.MultiBindingAdapter
import app.binding3.BookAllCategoryBinding
import app.binding3.CategoryItemBinding
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import app.image.source.NavigationUiState
import app.log.ReaderLogger
import app.scroll.RecyclerScroller
import app.ui.state.HomeRecommendBookUiState
import com.solviria.app.widget.ReadLoadingFooter
import com.solviria.app.widget.ReadLoadingHeader
import com.synerel.list.util.*
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.solviria.app.ui.list.ListItem
import com.scwang.smart.refresh.layout.api.RefreshLayout

class BookAllCategoryActivity :
    BaseVMActivity<BookAllCategoryBinding, BookAllCategoryViewModel>(R.layout.activity_book_all_category) {

    private lateinit var categoryListAdapter: LayoutBindingAdapter<BookCategoryInfoUiState>
    private lateinit var allBooksListAdapter: MultiBindingAdapter

    companion object {
        /**
         * A null category gives a null bundle, and the screen then opens with no preselected
         * category; the "category_info" key must match the one read in setupListeners.
         */
        fun createLaunchRequest(categoryInfo: BookCategoryInfo?): NavigationUiState {
            val bundle = categoryInfo?.let {
                Bundle().apply {
                    putSerializable("category_info", it)
                }
            }
            return NavigationUiState(
                activityClass = BookAllCategoryActivity::class.java,
                bundle = bundle,
            )
        }
    }

    override fun getBindingVariableId(): Int {
        return 8 // the view model variable of CategoryBookBinding
    }

    override fun setupListeners() {
        // The as? cast turns a missing extra or a value of another type into null instead of
        // throwing.
        val selectedCategoryInfo =
            intent.getSerializableExtra("category_info") as? BookCategoryInfo
        viewModel.selectCategoryAndRefresh(selectedCategoryInfo)
        viewModel.initBookListDataFlow()
        // Observers are registered before reloadCategories, and they write to the adapters, so
        // initViews must already have run or the lateinit fields throw
        // UninitializedPropertyAccessException.
        observeViewModel()
        viewModel.reloadCategories()
    }

    override fun initViews() {
        titleBar.setTitleText(com.solviria.app.resource.R.string.str_home_classics)
        setupCategoryRecyclerView()
        setupBookRecyclerView()
        setupRefreshLayout()
    }

    //==============================================================================================
    // Book List
    //==============================================================================================
    private fun setupBookRecyclerView() {
        // Clearing the item animator stops change animations when setItems replaces the whole
        // list.
        binding.bookRecyclerView.itemAnimator = null
        // The transparent divider only adds a gap of dp_48 between rows, and hideLast false keeps
        // the gap after the last row as well.
        allBooksListAdapter = binding.bookRecyclerView.setLinearLayoutManagerWithScrollControl(RecyclerView.VERTICAL)
            .addColorDivider(
                color = ColorUtils.getColor(R.color.transparent),
                orientation = RecyclerView.VERTICAL,
                hideLast = false,
                lineWidth = resources.getDimensionPixelSize(R.dimen.dp_48)
            )
            .setupSimpleAdapter {
                // Links view type 600 to the book row layout and registers
                // HomeRecommendBookUiState by class name with id 10, so items of that type in
                // bookList can be bound.
                getViewTypeLayouts().put(600, R.layout.item_category_book_info)
                getClassLayoutIds().put(HomeRecommendBookUiState::class.java.name, 10)
            }
    }

    //==============================================================================================
    // Category
    //==============================================================================================
    private fun setupCategoryRecyclerView() {
        binding.categoryRecyclerView.itemAnimator = null
        categoryListAdapter = binding.categoryRecyclerView.setLinearLayoutManagerWithScrollControl(RecyclerView.HORIZONTAL)
            .addColorDivider(
                color = ColorUtils.getColor(R.color.transparent),
                orientation = RecyclerView.HORIZONTAL,
                hideLast = false,
                lineWidth = resources.getDimensionPixelSize(R.dimen.dp_10)
            )
            .setupHeaderFooterAdapter<BookCategoryInfoUiState> {
                configure(R.layout.item_book_category, 7) // CategoryNameBinding's category variable
            }
        // Each category chip takes its selected look and its text from the UI state, and a click
        // goes to that state's onItemClick; if the binding is missing, the row is left unbound.
        categoryListAdapter.setOnConvert { data ->
            val binding = getBinding<CategoryItemBinding>()
            if (binding != null) {
                binding.cateNameView.isSelected = data.isSelected
                binding.cateNameView.text = data.data.genreName
                binding.cateNameView.setOnClickListener {
                    data.onItemClick()
                }
            }
        }
    }

    private fun setupRefreshLayout() {
        binding.mRefreshLayout.setRefreshHeader(ReadLoadingHeader(this))
        binding.mRefreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // A pull-down refetches the book list, and a pull-up asks the view model for the next
            // page; both outcomes reach the screen through the observers below.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                ReaderLogger.debug("HomeFragment", "onRefresh:start!!!")
                viewModel.requestBookListFromNet()
            }

            override fun onLoadMore(refreshLayout: RefreshLayout) {
                viewModel.requestMore()
            }
        })
        val refreshFooter = ReadLoadingFooter(this)
        binding.mRefreshLayout.setRefreshFooter(refreshFooter)
        binding.mRefreshLayout.setEnableLoadMore(true)
        binding.mRefreshLayout.setEnableRefresh(true)
    }

    private fun scrollToSelectedCategory(itemList: List<BookCategoryInfoUiState>) {
        val selectedIndex = itemList.indexOfFirst { it.isSelected }
        // indexOfFirst gives -1 when nothing is selected, so the strip falls back to position 0.
        // For example [A, B selected, C] scrolls to 1, while an empty list or one with no
        // selection scrolls to 0.
        RecyclerScroller.scrollToItem(binding.categoryRecyclerView, selectedIndex.takeIf { it != -1 } ?: 0)
    }
    //==============================================================================================
    // 监听ViewModel
    //==============================================================================================
    private fun observeViewModel() {
        viewModel.categoryItems.observe(this) {
            ReaderLogger.error(logTag, "setupObserver:observerd! size=${it.toList().size}")
            // An empty emission keeps the previous chips in the adapter but still scrolls.
            if (it.toList().isNotEmpty()) {
                categoryListAdapter.setItems(it.toMutableList())
            }
            //默认指向当前选中项
            scrollToSelectedCategory(it)
        }
        viewModel.bookList.observe(
            this,
        ) {
            ReaderLogger.error(logTag, "setupObserver:currentBookListUiState! size=${it.size}, ")
            allBooksListAdapter.setItems(it.toMutableList<ListItem?>())
            // A new book list ends any pull-down refresh in progress.
            binding.mRefreshLayout.finishRefresh()
        }
        viewModel.categoryChanged.observe(this) {
            if (it) {
                //滑动到最顶部
                binding.bookRecyclerView.scrollToPosition(0)
            }
        }
        // Any emitted value, true or false, closes the header or footer, but only while a
        // load-more is running.
        viewModel.loading.observe(this) {
            //同时处理刷新和加载更多
            if (binding.mRefreshLayout.isLoading) {
                binding.mRefreshLayout.closeHeaderOrFooter()
                binding.mRefreshLayout.finishRefresh()
            }
        }
        viewModel.hasMore.observe(this) { hasMoreDataState ->
            ReaderLogger.error(logTag, "setupObserver:hasMoreDataState=$hasMoreDataState")
            // When no pages are left, the footer switches to its no-more-data state and load-more
            // stops firing.
            binding.mRefreshLayout.setNoMoreData(!hasMoreDataState)
        }
    }
}
