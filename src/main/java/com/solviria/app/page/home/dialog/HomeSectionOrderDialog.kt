/*
 * Shows a bottom sheet where the user reorders home sections with a drag handle, toggles their
 * visibility, and hands the result back through onApply. The init block builds everything. It
 * binds HomeSectionAdapter with only the sections not in unavailableSections, wires an
 * ItemTouchHelper whose drags are started by the adapter's handle touch, and registers show and
 * dismiss listeners. Each show restyles the window for edge-to-edge drawing, pads the sheet by the
 * navigation-bar inset and adds a colored spacer to the decor view. Dismissal removes the spacer
 * and calls onDismiss. On confirm, buildSectionConfig puts the unavailable sections back at their
 * original slots around the reordered list.
 */
package com.solviria.app.page.home.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solviria.app.core.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.page.home.uistate.HomeManagedSection
import com.solviria.app.page.home.uistate.HomeSectionConfig
import app.binding3.HomeManageDialogBinding

/**
 * 负责展示首页区域管理底部弹窗，允许用户拖拽调整区域顺序、控制显隐。
 * 对话框使用 BottomSheetDialog 实现，在 edge-to-edge 背景上嵌入自定义 RecyclerView 列表。
 */
class HomeSectionOrderDialog(
    private val context: Context,
    private val initialConfig: List<HomeSectionConfig>,
    private val unavailableSections: Set<HomeManagedSection> = emptySet(),
    private val onApply: (List<HomeSectionConfig>) -> Unit,
    private val onDismiss: () -> Unit,
) {

    private val dialog = BottomSheetDialog(context)
    private val binding = HomeManageDialogBinding.inflate(LayoutInflater.from(context))
    /** 处理确认按钮点击，应用最新布局配置。 */
    private fun onConfirmClick(anchor: View) {
        // Only confirm calls onApply. Both buttons end in dismiss, which runs onSheetDismissed, so
        // onDismiss also follows onApply here.
        onApply(
            buildSectionConfig(
                adapter.getSectionsSnapshot()
            )
        )
        dialog.dismiss()
    }

    /** 关闭按钮点击，仅关闭弹窗，不写入变更。 */
    private fun onCloseClick(anchor: View) {
        dialog.dismiss()
    }

    /** 底部弹窗展示回调：应用窗口样式并把无障碍焦点移动到关闭按钮。 */
    private fun onSheetShow(actualDialog: DialogInterface) {
        applyWindowStyle()
        // 等布局完成后再把无障碍焦点移到关闭按钮
        binding.closeContainer.post {
            requestAccessibilityFocus()
        }
    }

    /** 底部弹窗关闭回调：移除 nav bar spacer 并通知外层 onDismiss。 */
    private fun onSheetDismissed(actualDialog: DialogInterface) {
        // Remove the custom nav bar spacer when dialog is dismissed
        removeNavBarSpacer()
        onDismiss()
    }

    /**
     * Assigned in setupDragAndDrop during init. The adapter's onStartDrag lambda reads it only
     * when a handle is touched, which happens after init has run.
     */
    private lateinit var itemTouchHelper: ItemTouchHelper

    /**
     * Declared before the init block because Kotlin runs property initializers and init blocks in
     * declaration order, and init uses adapter.
     */
    private val adapter = HomeSectionAdapter(
        onStartDrag = { holder ->
            itemTouchHelper.startDrag(holder)
        }
    )
    /**
     * The sheet container's bottom padding before any inset was added. It is captured on the first
     * show and reused afterwards.
     */
    private var originalBottomPadding: Int? = null
    /**
     * Non-null while the spacer is attached to the decor view. It prevents a second spacer from
     * being added and is cleared on dismiss.
     */
    private var navBarSpacer: View? = null

    init {
        dialog.setContentView(binding.root)
        binding.list.adapter = adapter
        // With no item animator, moves and rebinds are applied without animation.
        binding.list.itemAnimator = null
        setupAccessibility()
        // Unavailable sections never reach the adapter; buildSectionConfig restores them on
        // confirm.
        adapter.setConfig(initialConfig.filter { it.section !in unavailableSections })
        setupDragAndDrop()
        binding.btnConfirm.throttleClick { onConfirmClick(it) }
        binding.closeContainer.throttleClick { onCloseClick(it) }
        dialog.setOnShowListener { onSheetShow(it) }
        dialog.setOnDismissListener { onSheetDismissed(it) }
    }

    /**
     * 配置拖拽排序：仅支持上下拖动，关闭长按拖拽，由拖动手柄触发。
     */
    private fun setupDragAndDrop() {
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0,
        ) {
            // Long-press dragging is off, so a drag starts only from the handle's ACTION_DOWN
            // through startDrag.
            override fun isLongPressDragEnabled(): Boolean = false

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder,
            ): Boolean {
                // Returning false for an out-of-range or NO_POSITION index tells ItemTouchHelper
                // that the move did not happen.
                return adapter.moveItem(
                    viewHolder.bindingAdapterPosition,
                    target.bindingAdapterPosition,
                )
            }

            // The swipe directions are 0, so no swipe is enabled and this override only satisfies
            // the abstract callback.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    viewHolder.itemView.alpha = 0.85f
                }
            }

            // Restores the opacity set while dragging, because the same item view is reused for
            // other rows.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1f
            }
        }
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.list)
    }

    /**
     * 调用此方法后，弹窗即会开始动画进入屏幕，并触发 onShow 回调。
     */
    fun show() {
        dialog.show()
    }

    private fun applyWindowStyle() {
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // navigationBarColor takes effect only when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and FLAG_TRANSLUCENT_NAVIGATION is cleared.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

            val navBarColor = ContextCompat.getColor(context, R.color.core_color_page_bg)
            window.navigationBarColor = navBarColor

            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // Dark navigation-bar icons are requested when SystemBarsUtils.isLightColor judges the
            // page background to be light.
            controller.isAppearanceLightNavigationBars = SystemBarsUtils.isLightColor(navBarColor)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Available from Android Q; it stops the system from adding a contrast scrim over
                // the chosen color.
                window.isNavigationBarContrastEnforced = false
            }

            window.setWindowAnimations(R.style.DialogAnimation)
        }

        val design = dialog.findViewById<View>(R.id.design_bottom_sheet)
        design?.let {
            it.setBackgroundColor(Color.TRANSPARENT)
            // applyWindowStyle runs on every show, so the first padding is cached. With a base of
            // 16 and a 48 inset the sheet gets 64, and a later show still starts from 16 instead
            // of stacking up to 112.
            val basePadding = originalBottomPadding ?: it.paddingBottom.also { pad ->
                originalBottomPadding = pad
            }
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                applyBottomInset(basePadding, view, insets)
            }
            // Asks for a fresh inset dispatch so the listener runs now rather than waiting for the
            // next insets change.
            ViewCompat.requestApplyInsets(it)
        }

        val behavior: BottomSheetBehavior<FrameLayout> = dialog.behavior
        // Opens fully expanded, and skipCollapsed makes hiding skip the collapsed state.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true

        addNavBarSpacer()
    }

    private fun applyBottomInset(
        bottomPadding: Int,
        view: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        // Only the navigation-bar bottom inset is added. The insets are returned unconsumed so the
        // child views still receive them.
        val bottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        view.updatePadding(bottom = bottomPadding + bottomInset)
        return insets
    }

    private fun requestAccessibilityFocus() {
        binding.closeContainer.performAccessibilityAction(
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            null
        )
    }

    // 按原始顺序回填：不可用区域保持原样，其余位置依次取调整后的配置
    private fun buildSectionConfig(
        availableConfig: List<HomeSectionConfig>
    ): List<HomeSectionConfig> {
        // For initialConfig [A, B, C] with B unavailable and an adapter snapshot of [C, A], index
        // takes 0 and then 1, and the result is [C, B, A].
        var index = 0
        return initialConfig.map { section ->
            if (section.section in unavailableSections) {
                section
            } else {
                availableConfig[index++]
            }
        }
    }

    private fun removeNavBarSpacer() {
        // Detaches the spacer from its parent and clears the field, so the next show adds a new
        // spacer.
        navBarSpacer?.let { spacer ->
            (spacer.parent as? ViewGroup)?.removeView(spacer)
            navBarSpacer = null
        }
    }

    private fun addNavBarSpacer() {
        if (navBarSpacer != null) return

        // Without an Activity context no spacer is added, since its initial height comes from
        // SystemBarsUtils.getNavigationBarHeight(activity).
        val activity = context as? Activity ?: return
        val decorView = dialog.window?.decorView as? ViewGroup ?: return

        // The spacer paints the page background color at the bottom of the decor view, ignores
        // clicks and focus, and is hidden from accessibility services.
        val spacer = View(context).apply {
            setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.core_color_page_bg
                )
            )
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                SystemBarsUtils.getNavigationBarHeight(activity),
                Gravity.BOTTOM
            )
        }

        ViewCompat.setOnApplyWindowInsetsListener(spacer) { v, insets ->
            updateSpacerHeight(activity, v, insets)
        }

        decorView.addView(spacer)
        navBarSpacer = spacer

        // Triggers the listener so the height is corrected from the real insets right after the
        // spacer is attached.
        ViewCompat.requestApplyInsets(spacer)
    }

    private fun updateSpacerHeight(
        activity: Activity,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val navBarHeight = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // Takes the larger of the reported inset and the SystemBarsUtils height. If insets report
        // 0 and SystemBarsUtils returns 48, the spacer stays 48 tall.
        val newHeight = maxOf(navBarHeight, SystemBarsUtils.getNavigationBarHeight(activity))
        v.updateLayoutParams {
            height = newHeight
        }
        return insets
    }

    private fun setupAccessibility() {
        // Replaces the list's delegate so the list itself is not announced as a collection; each
        // row keeps its own delegates from the adapter.
        ViewCompat.setAccessibilityDelegate(binding.list, ListAccessibilityDelegate(binding.list))
    }

    /**
     * The superclass calls keep RecyclerView's default accessibility handling; only the class name
     * and the collection fields are overwritten afterwards.
     */
    private class ListAccessibilityDelegate(
        recyclerView: RecyclerView
    ) : RecyclerViewAccessibilityDelegate(recyclerView) {

        override fun onInitializeAccessibilityEvent(
            host: View,
            event: AccessibilityEvent
        ) {
            super.onInitializeAccessibilityEvent(host, event)
            event.className = View::class.java.name
            // 按普通 View 上报，不带集合范围信息
            event.itemCount = 0
            event.fromIndex = -1
            event.toIndex = -1
        }

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)
            info.className = View::class.java.name
            // 清空 collection info
            info.setCollectionInfo(null as AccessibilityNodeInfoCompat.CollectionInfoCompat?)
        }
    }

}
