/*
 * Shows a bottom-sheet dialog where the user picks a daily reading target in minutes (15 to 480 in
 * steps of 15) from an endless, snapping vertical wheel, and then saves it. The picker starts at
 * the target passed in the arguments, centered once the views are laid out. Scrolling resizes and
 * fades the rows around the center. Each time the wheel comes to rest, the centered value is
 * copied into target. Save writes target to the reading-stat repository, and only a successful
 * result calls the listener and dismisses the dialog.
 */
package com.solviria.app.page.home.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.solviria.app.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.dpToPxInt
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.model.Result
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.di.AppContainer
import app.gesture.GestureDismissData
import app.log.ReaderLogger
import androidx.core.graphics.ColorUtils
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.launch

class ReadingStatsSettingDialog : BaseDialog() {

    private lateinit var llContent: View
    private lateinit var closeContainer: View
    private lateinit var targetRow: View
    private lateinit var pickerContainer: View
    private lateinit var targetPickerRv: RecyclerView
    private lateinit var pickerSelectionOverlay: View
    private lateinit var pickerTopFadeView: View
    private lateinit var pickerBottomFadeView: View
    private lateinit var saveBtn: MaterialButton

    /**
     * 32 entries: 15, 30, 45, …, 480; index 1 holds the default 30 used as fallback throughout.
     */
    private val values: List<Int> = (15..480 step 15).toList()
    private val snapHelper = LinearSnapHelper()

    /**
     * The currently chosen minutes; set from arguments on view creation and overwritten each time
     * the wheel settles, and it is what save writes.
     */
    private var target: Int = 30
    /**
     * Set while a save coroutine is running so repeated taps on save do not start a second write.
     */
    private var saving = false
    /**
     * Held only in this instance and invoked with the saved minutes after a successful save.
     */
    private var listener: ((Int) -> Unit)? = null

    override fun getLayoutId(): Int {
        return R.layout.dialog_reading_stats_setting
    }

    override fun bindViews() {

    }

    /**
     * Skips showing once the manager has saved its state, since committing the show then would
     * throw.
     */
    fun showDialog(fragmentManager: FragmentManager) {
        if (!fragmentManager.isStateSaved) show(fragmentManager, logTag)
    }

    /**
     * Docks the window to the bottom with the sheet animation; tapping outside or back cancels it.
     */
    override fun initWindow() {
        isCancelable = true
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        llContent = view.findViewById(R.id.ll_content)
        closeContainer = view.findViewById(R.id.closeContainer)
        targetRow = view.findViewById(R.id.targetRow)
        pickerContainer = view.findViewById(R.id.pickerContainer)
        targetPickerRv = view.findViewById(R.id.targetPickerRv)
        pickerSelectionOverlay = view.findViewById(R.id.pickerSelectionOverlay)
        pickerTopFadeView = view.findViewById(R.id.pickerTopFadeView)
        pickerBottomFadeView = view.findViewById(R.id.pickerBottomFadeView)
        saveBtn = view.findViewById(R.id.saveBtn)

        // Pads the content bottom by 16 dp plus whatever SystemBarsUtils adds for the navigation
        // bar.
        SystemBarsUtils.setBottomPadding(llContent, requireContext().dpToPxInt(16))
        // Missing, zero or negative arguments fall back to 30; a positive value not in values
        // (e.g. 40) is kept here but the wheel then centers on 30.
        target = arguments?.getInt("currentReadingTarget", 30)
            ?.takeIf { it > 0 }
            ?: 30

        applyFadeBackgrounds()
        setupTargetPicker()
        // Restoring the scroll position needs real heights for the center offset, so it runs now
        // only if the container already has a valid layout, otherwise once on its first layout
        // change.
        if (pickerContainer.isLaidOut && !pickerContainer.isLayoutRequested) {
            stopScrollAndRestore()
            updateItemScales()
        } else {
            pickerContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Removed first so later relayouts (e.g. keyboard or rotation inside the
                    // dialog) do not snap the wheel back to the initial target.
                    v.removeOnLayoutChangeListener(this)
                    stopScrollAndRestore()
                    updateItemScales()
                }
            })
        }

        saveBtn.throttleClick {
            saveReadingTarget()
        }

        closeContainer.throttleClick {
            dismiss()
        }
    }

    private fun setupTargetPicker() {
        // Tapping any row animates it to the center; the target only changes when the scroll goes
        // idle and the centered row is read back.
        val adapter = ValueAdapter(
            values = values,
            formatValue = ::formatMinutes,
            onClickValue = { _, position ->
                if (position != RecyclerView.NO_POSITION) {
                    smoothScrollToPosition(position)
                }
            }
        )
        targetPickerRv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        targetPickerRv.adapter = adapter
        ViewCompat.setAccessibilityDelegate(targetPickerRv, PickerAccessibilityDelegate(targetPickerRv))
        // Rows have fixed size, letting RecyclerView skip full relayouts when items change.
        targetPickerRv.setHasFixedSize(true)
        // The snap helper settles flings on the child nearest the center, which
        // findCenteredPosition later asks it for.
        snapHelper.attachToRecyclerView(targetPickerRv)
        targetPickerRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Posted so the target is read after the snap has finished positioning the
                    // children for this frame.
                    recyclerView.post {
                        updateTargetFromCenter()
                        updateItemScales()
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Called on every scroll step so the scale, alpha and text style track the moving
                // rows continuously.
                updateItemScales()
            }
        })
        if (targetPickerRv.isLaidOut && !targetPickerRv.isLayoutRequested) {
            updateItemScales()
        } else {
            targetPickerRv.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateItemScales()
                }
            })
        }
        // Keeps parents, such as the gesture-dismiss root, from stealing vertical drags while the
        // wheel is touched, and lets them intercept again on up or cancel; returning false leaves
        // normal scrolling to the RecyclerView.
        targetPickerRv.setOnTouchListener { view, event ->
            view.parent?.requestDisallowInterceptTouchEvent(true)
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                view.parent?.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
    }

    /**
     * In light mode the top fade runs from opaque white to transparent and the bottom fade the
     * reverse, so rows blend out at the wheel edges; in dark mode no fades are drawn.
     */
    private fun applyFadeBackgrounds() {
        val isDark = NightModeHelper.isDarkModeEnabled(requireContext())
        pickerContainer.background = null
        targetPickerRv.background = null
        pickerSelectionOverlay.background = null

        if (isDark) {
            pickerTopFadeView.background = null
            pickerBottomFadeView.background = null
        } else {
            val lightSurface = ContextCompat.getColor(requireContext(), com.solviria.app.core.R.color.core_color_white)
            pickerTopFadeView.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(lightSurface, ColorUtils.setAlphaComponent(lightSurface, 0)),
            )
            pickerBottomFadeView.background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ColorUtils.setAlphaComponent(lightSurface, 0), lightSurface),
            )
        }
    }

    /**
     * Halts any fling first, then posts the jump so it runs after pending layout and lands the
     * target row exactly in the center.
     */
    private fun stopScrollAndRestore() {
        targetPickerRv.stopScroll()
        targetPickerRv.post {
            scrollToValue(target, animate = false)
        }
    }

    /**
     * Reads the repository from the app container; if the container is not an AppContainer, a
     * toast is shown and nothing is saved.
     */
    private fun saveReadingTarget() {
        if (saving) return

        val repository = (BaseApp.getInstance().container as? AppContainer)?.readingStatRepository
        if (repository == null) {
            Toast.makeText(requireContext(), 2131822013, Toast.LENGTH_SHORT).show()
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            saving = true
            setSaveEnabled(false)
            // Captured before suspending so the listener receives exactly the value that was
            // written, even if target changes during the save.
            val savedTarget = target
            val result = try {
                repository.setTargetReadingTime(savedTarget)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ReaderLogger.error(logTag, "saveReadingTarget failed", e)
                Result.Error(e)
            }
            // The flag and button are restored before the result is handled, so a failed save can
            // be retried.
            saving = false
            setSaveEnabled(true)
            when (result) {
                is Result.Success<*> -> {
                    listener?.invoke(savedTarget)
                    dismiss()
                }

                else -> context?.let { Toast.makeText(it, 2131822013, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Disabled state is also shown visually at 70% alpha.
     */
    private fun setSaveEnabled(enabled: Boolean) {
        saveBtn.isEnabled = enabled
        saveBtn.alpha = if (enabled) 1f else 0.7f
    }

    /**
     * Animated jumps use the centering smooth scroller; instant jumps scroll with the center
     * offset and then refresh scales after the new children are laid out.
     */
    private fun scrollToValue(value: Int, animate: Boolean, nearPosition: Int? = null) {
        val index = findNearestIndex(value, nearPosition)
        if (index == RecyclerView.NO_POSITION) return
        if (animate) {
            smoothScrollToPosition(index)
        } else {
            val contentOffset = computeCenterOffset()
            val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return
            layoutManager.scrollToPositionWithOffset(index, contentOffset)
            targetPickerRv.post { updateItemScales() }
        }
    }

    /**
     * Stops the current scroll first so a fling in progress does not fight the new animation.
     */
    private fun smoothScrollToPosition(position: Int) {
        val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return
        val scroller = TargetSmoothScroller(targetPickerRv.context)
        targetPickerRv.stopScroll()
        scroller.targetPosition = position
        layoutManager.startSmoothScroll(scroller)
    }

    // Adapter position of the value that lies closest to nearPosition in the looped list
    private fun findNearestIndex(value: Int, nearPosition: Int?): Int {
        // Unknown values fall back to the index of 30; NO_POSITION only if 30 is absent too or the
        // list is empty.
        val preferred = values.indexOf(value).takeIf { it >= 0 } ?: values.indexOf(30)
        if (preferred < 0 || values.isEmpty()) return RecyclerView.NO_POSITION
        // Without a hint the middle of the endless list is used, so the user can scroll far in
        // both directions. E.g. center 1073741823 mod 32 = 31, base for 30 is 1073741792 + 1 =
        // 1073741793, and base + 32 = 1073741825 is nearest to center.
        val center = nearPosition ?: (Int.MAX_VALUE / 2)
        val base = center - center.mod(values.size) + preferred
        return listOf(base, base - values.size, base + values.size)
            .filter { it in 0 until Int.MAX_VALUE }
            .minByOrNull { abs(it - center) }
            ?: RecyclerView.NO_POSITION
    }

    /**
     * Offset that puts a 54 dp row in the middle: height falls back to the container, then to 162
     * dp, giving (162 − 54) / 2 = 54 dp from the top.
     */
    private fun computeCenterOffset(): Int {
        val containerHeight = targetPickerRv.height.takeIf { it > 0 }
            ?: pickerContainer.height.takeIf { it > 0 }
            ?: requireContext().dpToPxInt(162)
        return (containerHeight - requireContext().dpToPxInt(54)) / 2
    }

    /**
     * Leaves target unchanged when no snap view or position can be found.
     */
    private fun updateTargetFromCenter() {
        val centeredPosition = findCenteredPosition() ?: return
        valueAt(centeredPosition)?.let { target = it }
    }

    private fun findCenteredPosition(): Int? {
        val layoutManager = targetPickerRv.layoutManager as? LinearLayoutManager ?: return null
        val snapView = snapHelper.findSnapView(layoutManager) ?: return null
        return targetPickerRv.getChildAdapterPosition(snapView).takeIf { it != RecyclerView.NO_POSITION }
    }

    /**
     * progress is 1 at the center and 0 once a row is 1.6 rows (86.4 dp) away or more. A centered
     * row gets scale 1, alpha 1 and 24 sp bold text; a far row gets scale 0.84, alpha 0.28 and 16
     * sp in the inactive color. Bold applies within about 21.6 dp of the center.
     */
    private fun updateItemScales() {
        val centerY = targetPickerRv.height / 2f
        val visibleRange = requireContext().dpToPxInt(54) * 1.6f
        val activeColor = ContextCompat.getColor(requireContext(), com.solviria.app.core.R.color.core_color_text_1)
        val inactiveColor = ContextCompat.getColor(requireContext(), com.solviria.app.core.R.color.core_color_text_3)
        for (index in 0 until targetPickerRv.childCount) {
            val child = targetPickerRv.getChildAt(index)
            val childCenterY = child.top + child.height / 2f
            val distance = abs(childCenterY - centerY)
            val progress = 1f - (distance / visibleRange).coerceIn(0f, 1f)
            child.scaleX = 0.84f + progress * 0.16f
            child.scaleY = 0.84f + progress * 0.16f
            child.alpha = 0.28f + progress * 0.72f
            child.findViewById<TextView>(R.id.targetTextTv).apply {
                setTextColor(ColorUtils.blendARGB(inactiveColor, activeColor, progress))
                textSize = 16f + progress * 8f
                paint.isFakeBoldText = progress > 0.75f
            }
        }
    }

    /**
     * mod keeps the index in 0..31 for any position, so adapter positions in the huge list map
     * back to the 32 values.
     */
    private fun valueAt(position: Int): Int? {
        if (values.isEmpty()) return null
        val valueIndex = position.mod(values.size)
        return values[valueIndex]
    }

    /**
     * E.g. 45 → minutes string with 45; 120 → hours string with 2; 90 → hours-and-minutes string
     * with 1 and 30.
     */
    private fun formatMinutes(minutes: Int): String {
        val hours = minutes / 60
        val remainingMinutes = minutes % 60
        return when {
            hours == 0 -> getString(com.solviria.app.resource.R.string.str_reading_stats_setting_minutes, remainingMinutes)
            remainingMinutes == 0 -> getString(com.solviria.app.resource.R.string.str_reading_stats_setting_hours, hours)
            else -> getString(com.solviria.app.resource.R.string.str_reading_stats_setting_hours_minutes, hours, remainingMinutes)
        }
    }

    private class ValueAdapter(
        private val values: List<Int>,
        private val formatValue: (Int) -> String,
        private val onClickValue: (Int, Int) -> Unit,
    ) : RecyclerView.Adapter<ValueAdapter.ValueViewHolder>() {

        // Effectively endless; positions wrap around the values list
        override fun getItemCount(): Int = if (values.isEmpty()) 0 else Int.MAX_VALUE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ValueViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reading_target_picker, parent, false)
            return ValueViewHolder(view)
        }

        /**
         * Color, size and bold are reset here because recycled views keep the styling
         * updateItemScales last gave them; the next scale pass then restyles visible rows.
         */
        override fun onBindViewHolder(holder: ValueViewHolder, position: Int) {
            val value = values[position.mod(values.size)]
            holder.label.text = formatValue(value)
            holder.label.setTextColor(ContextCompat.getColor(holder.itemView.context, com.solviria.app.core.R.color.core_color_text_3))
            holder.label.textSize = 16f
            holder.label.paint.isFakeBoldText = false
            holder.itemView.setOnClickListener {
                // Read at click time instead of using the bound position, so the click targets
                // wherever the holder currently sits.
                val currentPosition = holder.bindingAdapterPosition
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onClickValue(value, currentPosition)
                }
            }
        }

        /**
         * Installed on every attach, so each row on screen uses the button-style delegate.
         */
        override fun onViewAttachedToWindow(holder: ValueViewHolder) {
            super.onViewAttachedToWindow(holder)
            ViewCompat.setAccessibilityDelegate(
                holder.itemView,
                ValueAccessibilityDelegate(),
            )
        }

        class ValueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val label: TextView = itemView.findViewById(R.id.targetTextTv)
        }
    }

    /**
     * Enables gesture dismissal of the ll_content root, with closeContainer as the handle view.
     */
    override fun getGestureDismissData(): GestureDismissData {
        return GestureDismissData(
            enabled = true,
            gestureRootViewResId = R.id.ll_content,
            gestureHandleViewIdRes = listOf(R.id.closeContainer),
        )
    }

    /**
     * Returns this so it can be chained after newInstance before showDialog.
     */
    fun setOnValueListener(listener: (Int) -> Unit): ReadingStatsSettingDialog {
        this.listener = listener
        return this
    }

    companion object {
        /**
         * Passes the current target under the same key that onViewCreated reads back.
         */
        fun newInstance(currentReadingTarget: Int): ReadingStatsSettingDialog {
            val dialog = ReadingStatsSettingDialog()
            val bundle = Bundle()
            bundle.putInt("currentReadingTarget", currentReadingTarget)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Dims the backdrop to 30% and clears the window background, then moves accessibility focus to
     * the close control once it is attached.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            attributes = attributes.apply { dimAmount = 0.3f }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        closeContainer.post { closeContainer.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null) }
    }

    /** The picker's list is endless (Int.MAX_VALUE rows): its size is not read out. */
    private class PickerAccessibilityDelegate(
        private val recyclerView: RecyclerView,
    ) : androidx.core.view.AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat,
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setCollectionInfo(null)
            // Scrollable only when the adapter reports any items, which here means values is
            // non-empty.
            info.isScrollable = recyclerView.adapter?.itemCount?.let { it > 0 } == true
        }
    }

    /** A row is announced as a button (its text), without its position in the endless list. */
    private class ValueAccessibilityDelegate : androidx.core.view.AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat,
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.setCollectionItemInfo(null)
            info.className = android.widget.Button::class.java.name
        }
    }

    /** Scrolls the target row to the vertical center of the picker, where the snap helper rests. */
    private class TargetSmoothScroller(context: android.content.Context) :
        androidx.recyclerview.widget.LinearSmoothScroller(context) {
        /**
         * Ignores the snap preference and returns the distance from the row's center to the box's
         * center. E.g. box 0..162, row 100..154: 81 − 127 = −46, moving the row up 46 px to the
         * middle.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
    }
}
