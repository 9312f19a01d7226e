package com.solviria.app.page.search.normal.fragment.result.ai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding3.FragmentAiSearchResultBinding
import collection.ListChange
import com.solviria.app.R
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultType
import kotlinx.coroutines.launch
import rj.AISearchResultItem
import rj.TextUpdate

/**
 * The AI tab of the search results: the streamed answer text, then the recommended books, then
 * suggested searches. The error layout's retry and the empty layout follow the view model's flags.
 */
class AISearchResultFragment : BaseSearchBooksFragment<FragmentAiSearchResultBinding, AISearchResultViewModel>(
    R.layout.fragment_ai_search_result
) {

    companion object {
        private const val KEY_KEYWORD = "keyword"

        fun newInstance(keyword: String) = AISearchResultFragment().apply {
            arguments = Bundle().apply { putString(KEY_KEYWORD, keyword) }
        }
    }

    private val resultAdapter = ResultAdapter()

    // Variable id the AI result bindings take their view model under.
    override fun getBindingVariableId(): Int = 61

    override fun initListeners() {
        viewBinding.resultList.layoutManager = LinearLayoutManager(requireContext())
        viewBinding.resultList.adapter = resultAdapter
    }

    override fun initObservers() {
        // The list may have been filled before this view existed, so it starts from the full list.
        resultAdapter.replaceAll(viewModel.items)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.resultFlowReadOnly.collect { resultAdapter.apply(it, viewModel.items) } }
                launch { viewModel.aiQueryFlowReadOnly.collect(::applyText) }
            }
        }
    }

    private fun applyText(update: TextUpdate) {
        val textView = viewBinding.emptyBinding.searchProcessText
        when (update) {
            is TextUpdate.Replace -> textView.text = update.text
            is TextUpdate.Append -> textView.append(update.text)
        }
    }

    private class ResultHolder(val binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root)

    private class ResultAdapter : RecyclerView.Adapter<ResultHolder>() {
        private val items = mutableListOf<AISearchResultItem>()

        fun replaceAll(newItems: List<AISearchResultItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        /**
         * A change is taken from the view model's current list, which already holds it and any change
         * still on its way: the Updated of a group's last book comes before the Added of the batch
         * after it, and that list already holds the batch.
         */
        fun apply(change: ListChange<AISearchResultItem>, current: List<AISearchResultItem>) {
            when (change) {
                is ListChange.Cleared -> replaceAll(emptyList())
                is ListChange.Added, is ListChange.Updated, is ListChange.Removed -> replaceAll(current)
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].itemType

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultHolder {
            val layout = when (viewType) {
                AISearchResultType.BOOK_INFO.value -> R.layout.item_ai_search_result_book_info
                AISearchResultType.GROUP_HEADER.value -> R.layout.item_ai_search_result_group_header
                else -> R.layout.item_ai_search_result_suggestion
            }
            val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context), layout, parent, false)
            return ResultHolder(binding)
        }

        override fun onBindViewHolder(holder: ResultHolder, position: Int) {
            // Variable ids of the three row bindings: item model 11, header and suggestion 27 ("item").
            when (val item = items[position]) {
                is AISearchResultItem.BookInfo -> holder.binding.setVariable(11, item)
                is AISearchResultItem.GroupHeader -> holder.binding.setVariable(27, item)
                is AISearchResultItem.Suggestion -> holder.binding.setVariable(27, item)
            }
            holder.binding.executePendingBindings()
        }
    }
}
