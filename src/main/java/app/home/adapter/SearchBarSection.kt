/*
 * Supplies one home-page search bar row whose TextSwitcher shows prompt text. setPrompt writes to
 * the switcher once a view holder exists. Before that, it keeps the text in pendingPrompt, which
 * onViewHolderCreated applies and then clears.
 */
package app.home.adapter

import android.view.LayoutInflater
import android.widget.TextSwitcher
import android.widget.TextView
import app.binding2.BindingListAdapter
import com.solviria.app.R
import app.binding3.HomeSwitcherBinding as ItemHomeSectionSearchBarBinding
import com.solviria.app.page.home.HomeViewModel

/**
 * 首页：搜索栏
 */
class SearchBarSection(
    private val homeVM: HomeViewModel
) :
    BindingListAdapter<HomeViewModel, ItemHomeSectionSearchBarBinding>(R.layout.item_home_section_search_bar) {

    /**
     * Points at the switcher of the most recently created holder.
     */
    private var promptSwitcher: TextSwitcher? = null
    /**
     * Only the latest early prompt is kept; each call made before a holder exists overwrites it.
     */
    private var pendingPrompt: String? = null

    init {
        setData(listOf(homeVM))
    }

    /**
     * The inflated layout's root must be a TextView, or the cast throws. attachToRoot is false
     * because the switcher adds the views itself.
     */
    private fun createPromptView(switcher: TextSwitcher): TextView {
        return LayoutInflater.from(switcher.context)
            .inflate(R.layout.view_home_search_prompt_text_switcher_item, switcher, false) as TextView
    }

    override fun onViewHolderCreated(holder: BindingViewHolder) {
        super.onViewHolderCreated(holder)
        val binding = holder.binding
        val switcher = binding.switcher
        promptSwitcher = switcher
        switcher.setFactory {
            createPromptView(switcher)
        }

        // 处理暂存的提示文本
        pendingPrompt?.let {
            promptSwitcher?.setText(it)
            pendingPrompt = null
        }
    }

    override fun getItemViewType(position: Int): Int = 100

    override fun bindItem(binding: ItemHomeSectionSearchBarBinding, item: HomeViewModel, position: Int) {
        binding.viewModel = item
    }

    fun setPrompt(prompt: String) {
        promptSwitcher?.setText(prompt) ?: run {
            pendingPrompt = prompt
        }
    }
}
