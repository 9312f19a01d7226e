/*
 * Shows the advance search's book results as a vertical list. initListeners builds the
 * RecyclerView adapter, and initObservers pushes every list emitted by the view model's uiStates
 * into that adapter. setupRecyclerView must run before the first list arrives, because the
 * observer uses the lateinit adapter field and throws if it is still unset. For each row, the
 * adapter rebuilds a label group that holds an optional file-size label followed by one label per
 * file type.
 */
package com.solviria.app.page.search.advance.fragment.notmatch

import ui.list.BaseListAdapter
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.search.ui.SearchBookItemUiState as CardViewModel
import com.solviria.app.R
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.page.search.advance.fragment.BaseAdvanceSearchFragment
import com.synerel.list.util.addColorDivider
import com.synerel.list.util.setLinearLayoutManagerWithScrollControl
import com.synerel.list.util.setupHeaderFooterAdapter
import app.binding3.CardTextBinding
import app.binding3.LabelCardBinding
import app.binding3.NotMatchBookListBinding
import app.binding3.ProgressBaseBinding
import app.navigation.FragmentDestination

class NotMatchBookListFragment :
    BaseAdvanceSearchFragment<NotMatchBookListBinding, NotMatchBookListViewModel>(R.layout.fragment_not_match_book_list) {
    override fun getBindingVariableId(): Int {
        return 43
    }

    //book list
    private lateinit var searchBookListAdapter: BaseListAdapter<CardViewModel>

    private fun setupRecyclerView() {
        val context = viewBinding.bookRecyclerView.context
        // Sets up the linear layout manager, a divider after every item including the last
        // (hideLast = false) and a header/footer adapter. The adapter is what setItems later
        // feeds.
        searchBookListAdapter = viewBinding.bookRecyclerView.setLinearLayoutManagerWithScrollControl().addColorDivider(
            context.resources.getColor(R.color.common_divider_light_color),
            orientation = LinearLayoutManager.VERTICAL,
            hideLast = false,
            margin = resources.getDimensionPixelSize(R.dimen.view_book_list_item_divider_interval)
        ).setupHeaderFooterAdapter<CardViewModel> {
            // Rows inflate item_search_book_list and bind each item to variable id 54.
            configure(
                R.layout.item_search_book_list,
                54,
            )
            setOnConvert { item ->
                // the label group may be absent from the item binding
                val bookItemLabelGroup =
                    getBinding<ProgressBaseBinding>()?.container
                bookItemLabelGroup?.let {
                    // The 6 dp spacing is converted to pixels for the device density, for example
                    // 12 px at density 2.
                    it.setItemSpacing(
                        context.dpToPxInt(6))
                    // Rows are recycled, so the old labels are removed first. Without this, a
                    // reused row would keep the previous book's labels and add new ones after
                    // them.
                    it.clearItems()
                    // The size label is added only when the item has one, and it always comes
                    // before the file-type labels.
                    item.fileSizeLabel?.let {fileSizeText->
                        val bookItemFileSizeLabelBinding =
                            DataBindingUtil.inflate<LabelCardBinding>(
                                layoutInflater,
                                R.layout.view_book_file_size_label,
                                bookItemLabelGroup,
                                false
                            )
                        // Each label is inflated with attachToParent false, and then added once
                        // through addItem so that it is not attached twice.
                        bookItemFileSizeLabelBinding.labelTv.text =
                            fileSizeText.resolve(context)
                        bookItemLabelGroup.addItem(bookItemFileSizeLabelBinding.root)
                    }

                    // An empty fileTypeLabelList adds nothing. Otherwise the labels follow list
                    // order.
                    item.fileTypeLabelList.forEach { fileTypeRes ->
                        val bookItemFileTypeLabelBinding =
                            DataBindingUtil.inflate<CardTextBinding>(
                                layoutInflater,
                                R.layout.view_book_file_type_label,
                                bookItemLabelGroup,
                                false
                            )
                        bookItemFileTypeLabelBinding.textView.text =
                            fileTypeRes.resolve(context)
                        bookItemLabelGroup.addItem(bookItemFileTypeLabelBinding.root)
                    }
                }
            }
        }
    }

    override fun initObservers() {
        viewModel.uiStates.observe(viewLifecycleOwner) {
            // toMutableList copies the emitted list before the copy is handed to the adapter.
            searchBookListAdapter.setItems(it.toMutableList())
        }
    }

    override fun initListeners() {
        setupRecyclerView()
    }

    companion object {
        fun createRoute(): FragmentDestination = FragmentDestination(
            NotMatchBookListFragment::class
        )
    }
}
