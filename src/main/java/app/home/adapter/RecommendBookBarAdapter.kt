/*
 * Shows one section row bound to the home view model and nests a horizontal RecyclerView of books
 * inside it. That list is driven by a single RecommendBookAdapter kept across binds. submitBooks
 * stores the list and pushes it to that adapter; because the adapter is created on the first bind,
 * a list submitted earlier is kept and replayed when the row binds. setSectionVisible adds or
 * removes the single row.
 */
package app.home.adapter

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding2.BindingListAdapter
import app.binding3.ItemHomeSectionRecommendBookBarBinding as RecommendBookBarBinding
import app.ui.state.HomeRecommendBookUiState
import com.solviria.app.R
import com.solviria.app.page.home.HomeViewModel
import com.solviria.app.reader.widget.SpacingItemDecoration

class RecommendBookBarAdapter(private val homeViewModel: HomeViewModel) :
    BindingListAdapter<HomeViewModel, RecommendBookBarBinding>(R.layout.item_home_section_recommend_book_bar) {

    /**
     * The inner list from the latest bind; null until the row first binds.
     */
    private var recyclerView: RecyclerView? = null
    private var books: List<HomeRecommendBookUiState>? = null
    private var bookAdapter: RecommendBookAdapter? = null

    init {
        setData(listOf(homeViewModel))
    }

    override fun getItemViewType(position: Int): Int = 602

    override fun bindItem(binding: RecommendBookBarBinding, item: HomeViewModel, position: Int) {
        val context = binding.root.context
        binding.setLifecycleOwner(context as? LifecycleOwner)
        binding.viewModel = item
        binding.executePendingBindings()

        setupRecyclerView(binding)
    }

    private fun setupRecyclerView(binding: RecommendBookBarBinding) {
        this.recyclerView = binding.recyclerView
        binding.recyclerView.itemAnimator = null
        val context = binding.root.context
        // Created on the first bind and reused by later binds.
        if (bookAdapter == null) {
            bookAdapter = RecommendBookAdapter(homeViewModel)
        }
        binding.recyclerView.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        // Added only once per RecyclerView so rebinds do not stack extra spacing.
        if (binding.recyclerView.itemDecorationCount == 0) {
            val spacing = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_12).toInt()
            binding.recyclerView.addItemDecoration(
                SpacingItemDecoration(
                    horizontalSpacing = spacing,
                    verticalSpacing = 0
                )
            )
        }
        binding.recyclerView.adapter = bookAdapter

        // Replays the stored list; an empty or never-submitted list is skipped.
        books?.takeIf { it.isNotEmpty() }?.let { submitBooks(it) }
    }

    fun submitBooks(dataList: List<HomeRecommendBookUiState>) {
        books = dataList
        val adapter = recyclerView?.adapter
        if (adapter == null) {
            recyclerView?.adapter = bookAdapter
        }
        // Before the first bind, bookAdapter is null and this does nothing; the list stays in
        // books for setupRecyclerView.
        bookAdapter?.setData(dataList)
    }

    fun setSectionVisible(show: Boolean) {
        if (show) {
            setData(listOf(homeViewModel))
        } else {
            setData(listOf())
        }
    }
}
