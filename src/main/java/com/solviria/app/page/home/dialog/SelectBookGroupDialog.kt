/*
 * Lets the user pick one library group to add books to, or, when allowed, a remove row, and then
 * confirm. The choice lives in two places: the adapter's selected id and removeSelected. They stay
 * exclusive because picking a group clears removeSelected through onGroupSelected, and clicking
 * the remove row clears the adapter without a callback. updateConfirmButton derives its colours
 * from both. Groups come from a HomeViewModel held in the parent fragment's store, and each
 * emission schedules a one-shot pre-draw pass that caps the list at 70% of the screen.
 */
package com.solviria.app.page.home.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding3.VipDialogBinding
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.R
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.page.home.HomeViewModel
import kotlinx.coroutines.launch

class SelectBookGroupDialog: BaseBindingDialog<VipDialogBinding>(),
    GroupListAdapter.GroupSelectListener {

    /**
     * Must be set before the views are initialised: setupRemoveRow reads it, and the lazy adapter
     * reads it once.
     */
    var showRemoveOption = false

    /**
     * Applied once in initViews. A non-null id triggers onGroupSelected, and null leaves the
     * confirm button in its layout colours until a choice is made.
     */
    var initialGroupId: Int? = null

    /**
     * True when the remove row is chosen; it is kept exclusive with the adapter's selected group.
     */
    private var removeSelected = false

    /**
     * Uses the parent fragment's store so the dialog and that fragment share one instance.
     * requireParentFragment throws when the dialog has no parent fragment.
     */
    private val viewModel: HomeViewModel by lazy {
        createViewModel()
    }

    /**
     * The flag is read once, when the adapter is first used while the views are set up, so
     * setting showRemoveOption after that does not change whether the last divider is hidden.
     */
    private val groupAdapter by lazy { GroupListAdapter(hideBottomLine = !showRemoveOption) }

    private val restoreGestureRunnable = Runnable {
        binding.dragLayout.setDragEnabled(true)
    }

    /**
     * The pending one-shot listener is kept so it can be removed on a reschedule or in
     * onDestroyView.
     */
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    override fun getGestureDismissData(): GestureDismissData {
        return GestureDismissData(
            enabled = true,
            gestureRootViewResId = R.id.gestureRootView,
            scrollableViewIdRes = listOf(R.id.rv_group_list)
        )
    }

    @LayoutRes
    override fun getLayoutId() = R.layout.dialog_select_book_group

    override fun bindViews() {

    }

    override fun onDialogAttached() {
        // The style is set on attach because DialogFragment only applies setStyle if it runs
        // before the dialog is created.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullDialog)
    }

    override fun initViews() {
        setupRemoveRow()
        // The listener must be registered before setSelectedGroupId below, or the initial
        // selection would not update the remove row and confirm button.
        groupAdapter.setListener(this)
        binding.contentFrame.throttleClick {
            onCancelClicked(it)
        }
        binding.topCard.throttleClick {
            onAddNewGroupClicked(it)
        }
        binding.bottomCard.throttleClick {
            onConfirmClicked(it)
        }

        binding.recyclerView.adapter = groupAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Suspend drag-to-dismiss while the list scrolls, re-enable shortly after it stops
                binding.dragLayout.setDragEnabled(false)
                binding.dragLayout.removeCallbacks(restoreGestureRunnable)
                // Each scroll callback pushes the restore back, so dragging returns 100 ms after
                // the last scroll event.
                binding.dragLayout.postDelayed(restoreGestureRunnable, 100L)
            }
        })
        groupAdapter.setSelectedGroupId(initialGroupId)
        // Observation starts last, once the adapter is attached, so the first emission can be
        // shown and measured.
        observeGroups()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroyView() {
        // A pending pre-draw pass is dropped so it cannot resize the list after the view is gone.
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence the
        // isAlive check.
        preDrawListener?.let {
            val observer = binding.footerLayout.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(it)
            }
        }
        preDrawListener = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        ReaderLogger.debug(javaClass.simpleName,"onStart:search catalogue entry!")
        val dialog = dialog
        if (dialog != null) {
            val window = dialog.window
            if (window != null) {
                // The gravity edit only takes effect when the params are written back at the end.
                val params = window.attributes
                params.gravity = Gravity.BOTTOM
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
                window.navigationBarColor = ColorUtils.getColor(CoreR.color.core_color_white)
                window.attributes = params
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onGroupSelected(groupId: Int) {
        // Any group pick deselects the remove row.
        removeSelected = false
        updateRemoveRow()
        updateConfirmButton()
    }

    private fun setupRemoveRow() {
        updateRemoveRow()
        binding.removeRowRoot.throttleClick {
            onRemoveRowClicked(it)
        }
    }

    private fun onRemoveRowClicked(view: View) {
        // A second click turns the remove row off again. The adapter selection is then already
        // clear, so nothing is chosen and the button shows its unselected colours.
        removeSelected = !removeSelected
        updateRemoveRow()
        groupAdapter.clearSelection()
        updateConfirmButton()
    }

    private fun updateRemoveRow() {
        // With the option off, the row stays hidden and removeSelected can never become true from
        // it.
        if (!showRemoveOption) {
            binding.removeRowRoot.visibility = View.GONE
            return
        }
        binding.removeRowRoot.visibility = View.VISIBLE
        binding.removeRowRoot.isSelected = removeSelected
        binding.removeRowRoot.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (removeSelected) CoreR.color.core_color_item_select_bg else CoreR.color.core_color_item_unselect_bg
            )
        )
        binding.messageText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (removeSelected) CoreR.color.core_color_item_text_select else CoreR.color.core_color_item_text_unselect
            )
        )
        binding.closeIcon.setImageResource(if (removeSelected) R.drawable.ic_checked else CoreR.drawable.ic_unchecked)
        binding.shareIcon.setImageResource(
            if (removeSelected) R.drawable.ic_select_group_remove_select else R.drawable.ic_select_group_remove_not_select
        )
    }

    private fun createViewModel(): HomeViewModel {
        return ViewModelProvider(
            requireParentFragment().viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(requireActivity().application)
        ).get(HomeViewModel::class.java)
    }

    private fun onCancelClicked(view: View) {
        dismiss()
    }

    private fun onAddNewGroupClicked(view: View) {
        viewModel.onCreateGroupMenuClick()
    }

    private fun onConfirmClicked(view: View) {
        val groupId = groupAdapter.getSelectedGroupId()
        // A selected group takes priority over the remove row. With neither chosen, a click does
        // nothing, and the dialog is not dismissed here.
        when {
            groupId != null -> viewModel.addBooksToGroup(groupId)
            removeSelected -> viewModel.removeBooksFromGroup()
        }
    }

    private fun observeGroups() {
        lifecycleScope.launch {
            // Every emission replaces the list and schedules a height update for the new row
            // count.
            viewModel.getLibraryGroups().observe(viewLifecycleOwner) { groups ->
                groupAdapter.setData(groups)
                schedulePreDrawHeightUpdate(groups.size)
            }
        }
    }

    private fun updateConfirmButton() {
        // Only the colours change; clicks still reach onConfirmClicked.
        val enabled = groupAdapter.getSelectedGroupId() != null || removeSelected
        val bgColor = ContextCompat.getColor(
            requireContext(),
            if (enabled) CoreR.color.core_color_btn_select_bg else CoreR.color.core_color_btn_unselect_bg
        )
        binding.bottomCard.setCardBackgroundColor(bgColor)

        val textColor = ContextCompat.getColor(
            requireContext(),
            if (enabled) CoreR.color.core_color_white else CoreR.color.core_color_white_50
        )
        binding.subtitleText.setTextColor(textColor)
    }

    /**
     * Limits the list height so the dialog takes at most 70% of the screen height
     * without system bars. Returns true when the height was changed.
     */
    private fun updateListHeight(rowCount: Int): Boolean {
        val context = context ?: return false
        val screenHeight = context.resources.displayMetrics.heightPixels
        val container = binding.dragLayout
        val footer = binding.footerLayout
        val recyclerView = binding.recyclerView
        val windowInsets = ViewCompat.getRootWindowInsets(container)
        val systemBars = windowInsets?.getInsets(WindowInsetsCompat.Type.systemBars())
        // With a screen height of 2400 px, a top inset of 100 and a bottom inset of 140, the
        // result is (2400 − 240) × 0.7 = 1512 px.
        val dialogHeight = ((screenHeight - ((systemBars?.top ?: 0) + (systemBars?.bottom ?: 0))).coerceAtLeast(0) * 0.7).toInt()
        if (dialogHeight <= 0) return false
        // This sums the paddings, the footer margins, and the measured heights plus margins of the
        // footer's visible children other than the list. The list adds only its margins. These
        // heights are valid because the method runs from onPreDraw, after layout.
        var otherHeight = container.paddingTop + container.paddingBottom + footer.paddingTop + footer.paddingBottom
        (footer.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            otherHeight += lp.topMargin + lp.bottomMargin
        }
        for (index in 0 until footer.childCount) {
            val child = footer.getChildAt(index)
            val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
            val childMargins = (lp?.topMargin ?: 0) + (lp?.bottomMargin ?: 0)
            if (child == recyclerView) {
                otherHeight += childMargins
            } else if (child.visibility != View.GONE) {
                otherHeight += child.measuredHeight + childMargins
            }
        }
        val availableHeight = (dialogHeight - otherHeight).coerceAtLeast(0)
        val rowHeight = resources.getDimensionPixelSize(R.dimen.home_select_group_item_height)
        // With 10 rows of 150 px and 1200 px available, the list is set to 1200 px and scrolls;
        // with 3 rows it gets 450 px.
        val targetHeight = (rowCount * rowHeight).coerceAtMost(availableHeight)
        // An unchanged height returns false, so the frame is drawn without another layout.
        if (recyclerView.layoutParams.height == targetHeight) return false
        recyclerView.layoutParams = recyclerView.layoutParams.apply { height = targetHeight }
        return true
    }

    private fun schedulePreDrawHeightUpdate(rowCount: Int) {
        val footer = binding.footerLayout
        // Any earlier pending listener is removed, so only the latest row count is applied.
        preDrawListener?.let { listener ->
            val observer = footer.viewTreeObserver
            if (observer.isAlive) {
                observer.removeOnPreDrawListener(listener)
            }
        }
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                val observer = footer.viewTreeObserver
                if (observer.isAlive) {
                    // The listener removes itself, so it runs for a single frame only.
                    observer.removeOnPreDrawListener(this)
                }
                preDrawListener = null
                // Skip this frame if the list was resized so the new layout is drawn instead
                return !updateListHeight(rowCount)
            }
        }
        preDrawListener = listener
        footer.viewTreeObserver.addOnPreDrawListener(listener)
    }

    companion object

}
