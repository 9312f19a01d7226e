/*
 * Runs an in-book search dialog: each edit to the query field is trimmed and sent to the shared
 * reader view model, whose results, searching state and history LiveData fill a result list, a
 * no-result message and wrapped history entries. Results reach the list two ways: the results
 * observer replaces items only while fewer than 20 are shown, and scrolling within 3 rows of the
 * end copies the whole list in 50 ms later. The keyboard opens 200 ms after setup when the field
 * is empty, and closes on list touches, picks and cancels. Cancelling also resets the view model's
 * search and clears the query.
 */
package com.solviria.app.reader.widget.searchcontent

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.solviria.app.ui.list.ListItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import app.reader.databinding.AbstractAnnotationDialogBinding
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Locator

class SearchContentDialog : BaseBindingDialog<AbstractAnnotationDialogBinding>() {
    /**
     * Picking a result hides the keyboard before closing the dialog.
     */
    val resultAdapter: SearchContentAdapter =
        SearchContentAdapter(object : SearchContentAdapter.OnLocatorClickListener {
            override fun onLocatorClick(view: View, locator: Locator) {
                hideKeyboard()
                dismiss()
            }
        })
    val historyAdapter: SearchHistoryAdapter =
        SearchHistoryAdapter(object : SearchHistoryAdapter.OnHistoryClickListener {
            // Putting the chosen history text into the field fires the text watcher, which runs
            // the search; the cursor is then moved to the end of that text.
            override fun onHistoryClick(data: String, index: Int) {
                val keyword = data
                binding.searchBooksEt.setText(keyword)
                binding.searchBooksEt.setSelection(keyword.length)
                AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_historyItem")
                hideKeyboard()
            }
        })
    /**
     * Scoped to the host activity, so search results and history are shared with it and outlive
     * this dialog.
     */
    val viewModel by activityViewModels<ReaderViewModel>()

    companion object {
        // Creates the dialog with no arguments and logs the call for debugging.
        fun newInstance(): SearchContentDialog {
            ReaderLogger.debug("SearchContentDialog","initData: newInstance entry!")
            return SearchContentDialog()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_search_content
    }

    override fun bindViews() {

    }

    override fun onDialogAttached() {
        setStyle(STYLE_NORMAL, com.solviria.app.core.R.style.SearchContentDialog)
    }

    /**
     * Runs before dismissal so the keyboard is closed along with the dialog.
     */
    override fun onCallbackBeforeDismiss() {
        ReaderLogger.debug(logTag,"onCallbackBeforeDismiss:start!")
        hideKeyboard()
    }

    fun isDismissOnOutsideTouch(): Boolean {
        return true
    }

    /**
     * Listeners and adapters are set up before the LiveData observers are attached.
     */
    override fun initViews() {
        setupViews()
        observeViewModel()
    }

    fun observeViewModel() {
        // Each observer is bound to viewLifecycleOwner, so it stops receiving updates once the
        // dialog's view is destroyed.
        lifecycleScope.launch {
            viewModel.searchSubViewModel.searchResults.observe(viewLifecycleOwner, Observer {
                ReaderLogger.debug(logTag, "searchLocators:change! size=${it.size}")
                // An empty query always clears the list. Otherwise new results replace the list
                // only while it shows fewer than 20 items or the results are empty; e.g. with 25
                // shown and 40 arriving, nothing changes here until a scroll near the bottom
                // reaches checkLoadMore.
                if (getTrimmedQuery().isEmpty()) {
                    resultAdapter.setItems(ArrayList())
                } else if (resultAdapter.itemCount < 20 || it.isEmpty()) {
                    resultAdapter.setItems(it.toMutableList<ListItem?>())
                }
            })
            // No result: a search ended with an empty result list.
            viewModel.searchSubViewModel.getSearchingState().observe(viewLifecycleOwner, Observer{
                if(it){
                    // The message includes the current trimmed query.
                    binding.noSearchResultTv.text = resources.getString(com.solviria.app.resource.R.string.str_search_no_result, getTrimmedQuery())
                    binding.noSearchResultTv.visibility=View.VISIBLE
                }else{
                    binding.noSearchResultTv.visibility=View.GONE
                }

            })
            viewModel.searchSubViewModel.getHistory().observe(viewLifecycleOwner, Observer{
                // A non-empty history bar is shown only while the field is empty; typing hides it
                // in favor of results.
                if(it.isEmpty()){
                    binding.searchHistoryBar.visibility=View.GONE
                }else{
                    if(getTrimmedQuery().isEmpty()){
                        binding.searchHistoryBar.visibility=View.VISIBLE
                    }else{
                        binding.searchHistoryBar.visibility=View.GONE
                    }
                    historyAdapter.setItems(it.toMutableList())
                }

            })
        }
        // The loaded history arrives through the history observer above.
        viewModel.searchSubViewModel.loadSearchHistory()
    }

    /**
     * The suppression covers the touch listener on the result list, which never calls
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupViews() {
        binding.searchCancelSlide.throttleClick { view ->
            onSlideCancel(view)
        }
        binding.searchCancel.throttleClick { view ->
            onCancelClick(view)
        }
        binding.searchBooksEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, including clearing, so the view model always gets the latest
            // trimmed query; an empty key hides the clear button and no-result text and shows
            // history only if some is already loaded.
            override fun afterTextChanged(s: Editable?) {
                val key = getTrimmedQuery()
                ReaderLogger.debug(logTag, "afterTextChanged: $key")
                viewModel.searchContent(key)

                if (key.isEmpty()) {
                    binding.searchBookClean.visibility = View.GONE
                    val historDatat = viewModel.searchSubViewModel.getHistory().value
                    if ((historDatat?.size ?: 0) > 0) {
                        binding.searchHistoryBar.visibility = View.VISIBLE
                    } else {
                        binding.searchHistoryBar.visibility = View.GONE
                    }
                    binding.noSearchResultTv.visibility = View.GONE
                } else {
                    binding.searchBookClean.visibility = View.VISIBLE
                    binding.searchHistoryBar.visibility = View.GONE
                }
            }

        })
        binding.searchBooksEt.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent? ): Boolean {
                // Search, done and a hardware Enter press each re-run the search with the current
                // query; returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                    viewModel.searchContent(getTrimmedQuery()) // 已过滤多余空格
                    return true
                }
                return false
            }
        })

        // editText 获取焦点，弹出键盘
        binding.searchBooksEt.postDelayed(showKeyboardRunnable, 200)

        // The listener returns false, so the touch still reaches the list for scrolling.
        binding.searchRecyclerView.setOnTouchListener { v, event -> onRecyclerTouch(v, event) }
        binding.searchBookClean.throttleClick { view ->
            onCleanClick(view)
        }

        binding.searchRecyclerView.adapter = resultAdapter
        binding.searchRecyclerView.layoutManager = LinearLayoutManager(activity)
        // Each scroll event checks whether more results should be copied in, and keeps gesture
        // dragging off until 100 ms pass with no further scroll, since every event reposts
        // scrollIdleRunnable.
        binding.searchRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (recyclerView.layoutManager as? LinearLayoutManager)?.apply {
                    checkLoadMore(findLastVisibleItemPosition())
                }
                binding.searchGestureRootView.setDragEnabled(false)
                binding.searchGestureRootView.removeCallbacks(scrollIdleRunnable)
                binding.searchGestureRootView.postDelayed(scrollIdleRunnable, 100)
            }
        })

        binding.searchHistoryRecyclerView.adapter = historyAdapter
        // History entries are laid out left to right in wrapping rows.
        binding.searchHistoryRecyclerView.layoutManager = createFlexLayoutManager(requireActivity())
        binding.searchHistoryClean.throttleClick { view ->
            onClearHistoryClick(view)
        }
    }

    // Action methods
    private fun onSlideCancel(view: View) {
        // The keyboard is hidden before dismissing; resetSearchState then empties the field, which
        // fires the text watcher with an empty query.
        hideKeyboard()
        dismiss()
        resetSearchState()
    }

    /**
     * Same steps as the slide cancel, plus a click analytics event.
     */
    private fun onCancelClick(view: View) {
        hideKeyboard()
        dismiss()
        resetSearchState()
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_cancelBtn")
    }

    private fun onRecyclerTouch(v: View, event: MotionEvent): Boolean {
        // Only the initial press hides the keyboard, once per gesture.
        if (event.action == MotionEvent.ACTION_DOWN) {
            hideKeyboard()
        }
        return false
    }

    private fun onCleanClick(view: View) {
        // Clearing the text refreshes the search through the watcher; the keyboard then reopens
        // for a new query.
        clearQuery()
        AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_clearthecontext")
        showSoftKeyboard()
    }

    private fun onClearHistoryClick(view: View) {
        // The history observer then updates the history bar from the view model's history
        // LiveData.
        viewModel.searchSubViewModel.clearSearchHistory()
    }

    /**
     * Re-enables gesture dragging once scrolling has been idle; the scroll listener cancels and
     * reposts it.
     */
    private val scrollIdleRunnable = Runnable {
        binding.searchGestureRootView.setDragEnabled(true)
    }

    private val showKeyboardRunnable = Runnable {
        ReaderLogger.debug(logTag, "showKeyboardRunnable:entry!")
        // Runs 200 ms after setup; the keyboard appears only if the field is still empty at that
        // moment.
        if (getTrimmedQuery().isEmpty()) {
            showSoftKeyboard()
        } else {
            //如果有数据了再点击输入框则不弹出键盘
            ReaderLogger.debug(logTag, "showKeyboardRunnable:has data!")
        }
    }

    /**
     * Logs a show event each time the dialog is created.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.solviria.app.core.R.style.SearchContentDialog)
        AnalyticsUtil.trackShow("rdify_ainvest_searchInBook")
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Removing the delayed keyboard runnable stops it from running after the dialog is gone.
        binding.searchBooksEt.removeCallbacks(showKeyboardRunnable)
        super.onDismiss(dialog)
    }

    /**
     * Main-thread handler that runs the delayed load-more runnable.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val autoLoadDelay = 50L
    /**
     * Latest scheduled load; each new trigger cancels it first, so rapid scrolling causes a single
     * load 50 ms after the last trigger.
     */
    private var pendingLoadRunnable: Runnable? = null

    private fun showSoftKeyboard() {
        KeyboardUtils.showSoftInput(binding.searchBooksEt)
    }

    private fun hideKeyboard() {
        KeyboardUtils.hideSoftInput(binding.searchBooksEt)
    }


    /**
     * Acts only while the adapter shows fewer items than the view model holds. A load is scheduled
     * when the last visible row is within 3 of the adapter count: with 20 shown, 60 held and row
     * 17 visible, 20 - 17 = 3 schedules it, while row 10 gives 10 and does nothing. A negative
     * position means no visible row and returns early.
     */
    private fun checkLoadMore(lastVisiblePosition: Int) {
        val adapterItemCount = resultAdapter.itemCount
        val totalSize = viewModel.searchSubViewModel.searchResults.value?.size ?: 0
        if (adapterItemCount < totalSize) {
            if (totalSize < 1 || lastVisiblePosition < 0) {
                ReaderLogger.debug(logTag, "autoLoadMoreData:no data in list! totalsize=$totalSize lastIndex=$lastVisiblePosition")
                return
            }
            val distanceFromBottom = adapterItemCount - lastVisiblePosition
            if (distanceFromBottom <= 3) {
                pendingLoadRunnable?.let { handler.removeCallbacks(it) }
                pendingLoadRunnable = Runnable {
                   loadMoreData()
                }.apply {
                    handler.postDelayed(this, autoLoadDelay)
                }
            }
        }

    }

    /**
     * Copies the whole current result list into the adapter, not a single page, so after one load
     * the adapter matches the view model and checkLoadMore stops scheduling until more results
     * arrive.
     */
    private fun loadMoreData() {
        ReaderLogger.debug(logTag, "autoLoadMoreData:call load more data!")
        val myList =
            viewModel.searchSubViewModel.searchResults.value?.toMutableList<ListItem?>() ?: ArrayList()
        resultAdapter.setItems(myList)
    }


    private fun resetSearchState() {
        // Result state is cleared and the running search cancelled before the query text is
        // emptied.
        viewModel.searchSubViewModel.clearResultState()
        viewModel.searchSubViewModel.cancelSearch()
        clearQuery()
    }

    fun clearQuery() {
        binding.searchBooksEt.setText("")
    }

    /**
     * Null text yields an empty string, and surrounding spaces are dropped, so a query of only
     * spaces counts as empty.
     */
    private fun getTrimmedQuery():String {
       return binding.searchBooksEt.text?.toString()?.trim() ?: ""
    }


    fun createFlexLayoutManager(context: Context): FlexboxLayoutManager {
        return FlexboxLayoutManager(context).apply {
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
            justifyContent = JustifyContent.FLEX_START
        }
    }

    /**
     * Names searchGestureRootView as the gesture root and lists searchRecyclerView; the scroll
     * listener switches dragging on that root off and on.
     */
    override fun getGestureDismissData(): GestureDismissData {
        return GestureDismissData(
            true,
            com.solviria.app.reader.R.id.searchGestureRootView,
            listOf(com.solviria.app.reader.R.id.searchRecyclerView))
    }

}
