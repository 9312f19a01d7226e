/*
 * Runs the reader's search bar and the floating "position/total" count toast, linking the bar's
 * buttons and the search sub-view-model's LiveData to the views. Setup waits until
 * setExpanded(true) first reads the lazy field, which runs setupBindings once to register click
 * handlers and observers and apply colours. Each index change rewrites the toast text, shows it,
 * moves it above the bar after the next layout and starts a cancellable three-second hide job.
 * Collapsing the bar cancels that job and hides the toast. The search dialog instance is kept in
 * contentDialog and reused, and it is dropped after the back or stay-here button.
 */
package com.solviria.app.reader.page

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.log.ReaderLogger
import app.reader.databinding.BaseReaderFragmentBinding
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.searchcontent.SearchContentDialog
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.resource.R as ResourceR
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SearchUiModule(
    val fragment: Fragment,
    val binding: BaseReaderFragmentBinding,
    private val viewModel: ReaderViewModel,
    private var isNight: Boolean,
) : NightModeListener {
    /**
     * Reading this property runs setupBindings on first access only, so repeated expands never add
     * duplicate click handlers or LiveData observers.
     */
    private val lazyInit by lazy {
        setupBindings()
    }
    /**
     * Pending auto-hide coroutine. It is kept so a newer index change or a collapse can cancel it
     * before it fires.
     */
    private var hideCountJob: Job? = null
    /**
     * Cached dialog. When it is null, the next showSearchContentDialog call creates a new
     * instance.
     */
    private var contentDialog: SearchContentDialog? = null

    private fun setupBindings() {
        with(binding.statusBar) {
            searchPreProgress.throttleClick { onPreProgressClick(it) }
            searchContinue.throttleClick { onContinueClick(it) }
            searchPreResult.throttleClick { onPreResultClick(it) }
            searchNextResult.throttleClick { onNextResultClick(it) }
            searchStayHere.throttleClick { onStayHereClick(it) }
        }
        binding.searchCountToast.throttleClick { onCountToastClick(it) }
        // Observers are tied to viewLifecycleOwner, so the fragment's view must exist at the first
        // expand, and the observers stop when that view is destroyed.
        viewModel.searchSubViewModel.currentIndex.observe(fragment.viewLifecycleOwner) { onSearchIndexChanged(it) }
        viewModel.searchSubViewModel.locatorsLiveData.observe(fragment.viewLifecycleOwner) { onResultListChanged(it) }
        viewModel.searchSubViewModel.hasPrevious.observe(fragment.viewLifecycleOwner) { onPreviousEnabledChanged(it) }
        viewModel.searchSubViewModel.hasNext.observe(fragment.viewLifecycleOwner) { onNextEnabledChanged(it) }
        // Applies the flag given at construction to the newly wired bar.
        onNightModeChanged(isNight)
    }

    private fun onPreProgressClick(clickView: View) {
        // Leaving search here also clears the dialog's query and forgets the instance, so the next
        // "continue" starts from a new dialog.
        viewModel.searchSubViewModel.onBackPressed()
        contentDialog?.clearQuery()
        contentDialog = null
    }

    private fun onContinueClick(clickView: View) {
        AnalyticsUtil.trackClick("rdify_ainvest_reader_searchBar_continueBtn")
        showSearchContentDialog()
    }

    private fun onPreResultClick(clickView: View) {
        viewModel.searchSubViewModel.goPrevious()
    }

    private fun onNextResultClick(clickView: View) {
        viewModel.searchSubViewModel.goNext()
    }

    private fun onStayHereClick(clickView: View) {
        // Same teardown as the back button, but the view model is told to stay at the current
        // search position.
        viewModel.stayCurrentSearch()
        contentDialog?.clearQuery()
        contentDialog = null
    }

    private fun onCountToastClick(clickView: View) {
        AnalyticsUtil.trackClick("rdify_ainvest_reader_searchBar_continueBtn")
        showSearchContentDialog()
    }

    private fun onSearchIndexChanged(index: Int) {
        // Index changes force the toast visible and restart the hide timer. List changes below
        // only refresh the text.
        updateSearchCount(index, viewModel.searchSubViewModel.currentLocatorList.size, true)
        hideTotalCount()
    }

    private fun onResultListChanged(list: List<*>) {
        // Passes false so a toast already hidden by the timer stays hidden. The index falls back
        // to 0 before any index has been posted.
        updateSearchCount(viewModel.searchSubViewModel.currentIndex.value ?: 0, viewModel.searchSubViewModel.currentLocatorList.size, false)
    }

    private fun onPreviousEnabledChanged(enable: Boolean) {
        updatePreviousButton(enable)
    }

    private fun onNextEnabledChanged(enable: Boolean) {
        updateNextButton(enable)
    }

    /**
     * Expanding hides the page header and footer so the search bar replaces them. Collapsing
     * restores them.
     */
    fun setExpanded(isExpand: Boolean) {
        if (isExpand) {
            ensureInitialized()
            with(binding) {
                statusBar.searchBottomContainer.expand()
                pageHeaderLayout.visibility = View.GONE
                pageFooterLayout.visibility = View.GONE
            }
        } else {
            // Cancels the hide job first, so a late timer cannot act after the toast has already
            // been hidden here.
            hideCountJob?.cancel()
            with(binding) {
                statusBar.searchBottomContainer.collapse()
                pageHeaderLayout.visibility = View.VISIBLE
                pageFooterLayout.visibility = View.VISIBLE
                searchCountToast.visibility = View.INVISIBLE
            }
        }
    }

    private fun updateSearchCount(index: Int, totalSize: Int, ensureViewVisible: Boolean) {
        // Nothing is updated while the status bar is hidden. The index is zero-based but shown
        // one-based: index 2 of 5 results gives "3/5". The same pair fills the accessibility
        // description.
        if (binding.statusBar.root.isVisible) {
            if (ensureViewVisible) {
                binding.searchCountToast.visibility = View.VISIBLE
                updateSearchCountMarginBottom()
            }
            binding.searchCountToast.text = "${index + 1}/${totalSize}"
            binding.searchCountToast.contentDescription = fragment.getString(ResourceR.string.str_a11y_search_result_position_open, index + 1, totalSize)
        }
    }

    /**
     * The enable flag picks both the text colour and the icon, switching between the normal and
     * the disabled resources.
     */
    private fun updateNextButton(enable: Boolean) {
        val context = fragment.requireContext()
        binding.statusBar.tvSearchNextResult.setTextColor(
            ContextCompat.getColor(
                context,
                if (enable) R.color.reader_color_search_menu else R.color.reader_color_search_result_disable
            )
        )
        binding.statusBar.ivSearchNextResult.setImageDrawable(
            context.resources.getDrawable(
                if (enable) R.drawable.ic_search_next else R.drawable.ic_search_next_disable
            )
        )
    }

    private fun updatePreviousButton(enable: Boolean) {
        val context = fragment.requireContext()
        binding.statusBar.tvSearchPreResult.setTextColor(
            ContextCompat.getColor(
                context,
                if (enable) R.color.reader_color_search_menu else R.color.reader_color_search_result_disable
            )
        )
        binding.statusBar.ivSearchPreResult.setImageDrawable(
            context.resources.getDrawable(
                if (enable) R.drawable.ic_search_previous else R.drawable.ic_search_previous_disable
            )
        )
    }

    // Places the count toast just above the search bar once the bar has been laid out.
    private fun updateSearchCountMarginBottom() {
        // The listener removes itself on its first callback, so each call measures once after the
        // next layout pass, when the container's height is known.
        binding.statusBar.searchBottomContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.statusBar.searchBottomContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The bottom margin is the bar's height in pixels plus the dp_12 dimension. For
                // example, a 120 px bar with a 36 px dimension gives a bottomMargin of 156.
                val margin = binding.statusBar.searchBottomContainer.height + fragment.resources.getDimension(CoreR.dimen.dp_12)
                ReaderLogger.debug("SearchUiModule", "updateSearchCountMarginBottom:margin=${margin}")
                val marginLayoutParam = binding.searchCountToast.layoutParams as ViewGroup.MarginLayoutParams
                marginLayoutParam.bottomMargin = margin.toInt()
                // Assigning the layout params back makes the toast take the new margin.
                binding.searchCountToast.layoutParams = marginLayoutParam
            }
        })
    }

    fun showSearchContentDialog() {
        ReaderLogger.debug("SearchUiModule", "showSearchContentDialog")
        // Dismisses the cached instance first, so showNow is never called while that same dialog
        // is still added to the fragment manager.
        dismissSearchContentDialog()
        if (contentDialog == null) {
            contentDialog = SearchContentDialog.newInstance()
        }
        // showNow commits at once under the tag "searchDialog" in the child fragment manager.
        contentDialog?.showNow(fragment.childFragmentManager, "searchDialog")
    }

    private fun dismissSearchContentDialog() {
        ReaderLogger.debug("SearchUiModule", "dismissSearchContentDialog")
        // Removed at once: the same instance is shown again right after.
        contentDialog?.dismissNow()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // isNight is only logged here. The colours and drawables come from the fragment's context,
        // so they follow that context's current configuration.
        ReaderLogger.debug("SearchUiModule", "onDayNightModeChange:isNight=${isNight}")
        with(binding.statusBar) {
            val context = fragment.requireContext()
            searchJumpBar.setBackgroundColor(ContextCompat.getColor(context, R.color.reader_color_dialog_bg))
            tvSearchPreProgress.setTextColor(ContextCompat.getColor(context, R.color.reader_color_search_menu))
            ivSearchPreProgress.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_back))
            tvSearchContinue.setTextColor(ContextCompat.getColor(context, R.color.reader_color_search_menu))
            ivSearchContinue.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_continue))
            tvSearchPreResult.setTextColor(ContextCompat.getColor(context, R.color.reader_color_search_menu))
            ivSearchPreResult.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_previous))
            tvSearchNextResult.setTextColor(ContextCompat.getColor(context, R.color.reader_color_search_menu))
            ivSearchNextResult.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_next))
            tvSearchStayHere.setTextColor(ContextCompat.getColor(context, R.color.reader_color_search_menu))
            ivSearchStayHere.setImageDrawable(context.resources.getDrawable(R.drawable.ic_search_stay))
            // The loop above resets both arrows to their enabled look. This re-applies the real
            // states, and a LiveData value that is not yet set counts as disabled.
            updatePreviousButton(viewModel.searchSubViewModel.hasPrevious.value == true)
            updateNextButton(viewModel.searchSubViewModel.hasNext.value == true)
            binding.searchCountToast.background = context.resources.getDrawable(R.drawable.bg_progression_toast)
            binding.searchCountToast.setTextColor(context.resources.getColor(R.color.reader_color_toast_progression))
        }
    }

    companion object {
    }

    /**
     * Reads the lazy property only to trigger the one-time setup.
     */
    private fun ensureInitialized() = lazyInit

    // Hides the count toast a few seconds after the last index change.
    private fun hideTotalCount() {
        // Only the latest index change keeps a timer. For example, changes at 0 s and 2 s hide the
        // toast at 5 s.
        hideCountJob?.cancel()
        // This is the fragment's lifecycleScope, not the view's, so the job is cancelled when the
        // fragment is destroyed.
        hideCountJob = fragment.lifecycleScope.launch {
            delay(3000)
            binding.searchCountToast.visibility = View.INVISIBLE
        }
    }
}
