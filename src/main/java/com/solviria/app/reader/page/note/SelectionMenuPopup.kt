/*
 * Builds and shows the floating menu that appears over a reader text selection, as a PopupWindow
 * around a data-binding layout. show() first works out whether a tapped note's text sits above the
 * buttons. It then fills the menu container with text or icon buttons, wraps icon buttons into
 * rows when they are wider than the screen, measures the popup, asks SelectionMenuHelper for a
 * position, and shows the window in a post on parentView. inflateBinding() must run before show(),
 * because binding is lateinit and show() reads it at once. Taps reach SelectionMenuListener, and
 * each dismissal, manual or not, reaches onDismissed once after 300 ms.
 */
package com.solviria.app.reader.page.note

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ScreenUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.MainThreadUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.rn.host.widget.RNTranslateDialog
import app.reader.databinding.ItemPopupSelectionMenuWithIconBinding
import app.reader.databinding.PopupSelectionMenuBinding
import app.reader.databinding.SingleTextBinding
import app.reader.highlight.Highlight
import locale.AppLanguageProvider
import language.LanguageHelper
import app.log.ReaderLogger
import org.readium.r2.shared.util.cfi.CFIUtil
import kotlin.math.max
import kotlin.math.min

/**
 * 选区菜单浮窗控制器，负责展示和收起悬浮菜单。
 *
 * 封装 PopupWindow、菜单按钮拼装和位置计算，只通过接口上报用户动作和显示状态。
 */
class SelectionMenuPopup(
    private val context: Context,
    private val parentView: View,
    private val bookLang: String?,
    private val listener: SelectionMenuListener,
) {
    companion object {
        /**
         * Shows at most one of the two scroll arrows and pads the scroll view on that side so the
         * arrow doesn't cover items. Scrolling only counts in note mode and when the content is
         * wider than the popup minus both bubble margins. For example, popupWidth 400, margin 12
         * and contentWidth 500 give visibleWidth 376 and maxScrollX 124. At scrollX 0 iconPlay
         * shows with right padding, at 124 or more iconNext shows with left padding, and positions
         * in between keep the previous state.
         */
        private fun updateArrowVisibility(
            contentWidth: Int,
            popupWidth: Int,
            popup: SelectionMenuPopup,
            showNoteContentAboveMenu: Boolean,
            binding: PopupSelectionMenuBinding,
            leftRightArrowWidth: Int
        ) {
            val menuBubbleMarginLeftRight = popup.bubbleMarginLeftRight
            val visibleWidth = popupWidth - menuBubbleMarginLeftRight * 2
            val canScroll = showNoteContentAboveMenu && contentWidth > visibleWidth

            ReaderLogger.debug(
                "SelectionMenuPopup",
                "updateArrowVisibility: popupWidth=$popupWidth, contentWidth=$contentWidth, " +
                    "visibleWidth=$visibleWidth, menuBubbleMarginLeftRight=$menuBubbleMarginLeftRight, " +
                    "canScroll=$canScroll"
            )

            // binding is reused across show() calls, so this branch also clears arrows and padding
            // left over from an earlier scrollable layout.
            if (!canScroll) {
                binding.iconNext.visibility = View.GONE
                binding.iconPlay.visibility = View.GONE
                popup.setMenuPadding(0, 0)
                return
            }

            val scrollX = binding.scrollView.scrollX
            val maxScrollX = max(contentWidth - visibleWidth, 0)

            if (scrollX <= 0) {
                binding.iconNext.visibility = View.GONE
                binding.iconPlay.visibility = View.VISIBLE
                popup.setMenuPadding(0, leftRightArrowWidth)
            } else if (scrollX >= maxScrollX) {
                binding.iconNext.visibility = View.VISIBLE
                binding.iconPlay.visibility = View.GONE
                popup.setMenuPadding(leftRightArrowWidth, 0)
            }
        }

        private fun createHelper(): SelectionMenuHelper = SelectionMenuHelper()
    }

    /**
     * Non-null from its creation in showInternal until dismissal; both the dismiss listener and
     * dismissInternal() set it back to null, so the next show builds a fresh window.
     */
    private var popupWindow: PopupWindow? = null

    // 定位计算辅助，首次使用时才创建
    private val helper: SelectionMenuHelper by lazy {
        createHelper()
    }

    // 首次测量时按菜单总宽度计算弹窗宽度
    private var firstMeasure = true

    /**
     * Set by inflateBinding() and kept for the object's lifetime; each show() rebuilds the menu
     * container inside it rather than inflating again.
     */
    private lateinit var binding: PopupSelectionMenuBinding

    // popup 展示时的位置缓存，用于后续 update
    private var popupX: Int = 0
    private var popupY: Int = 0

    // popup 当前实际使用的 Y；只在这个值变化时才更新 PopupWindow。
    private var shownPopupY: Int = 0

    // 展示时的弹窗高度，测量不到视图高度时作为回退值。
    private var popupHeight: Int = 0

    // 翻译按钮是否已选中。
    private var translateSelected = false

    // 更新翻译按钮选中态的回调。
    private var selectedStateUpdater: ((Boolean) -> Unit)? = null

    // 标记是否经 dismissInternal() 手动关闭，用于 onDismissed 区分手动与自动关闭
    private var manualDismiss = false

    // 标记 onDismissed 回调是否已被调度，用于去重
    private var dismissPending = false

    /**
     * These pixel sizes are read once at construction; arrowWidth and bubbleMarginLeftRight feed
     * both the width estimates and the arrow clamp in constrainArrowOffsetX.
     */
    private val arrowWidth =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_arrow_width_height)
    private val dividerWidth =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_item_divider_width)
    private val bubbleMarginLeftRight =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_bubble_margin_left_right)
    private val arrowEdgeMargin =
        context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)

    // 箭头与选区之间的间距。
    private val arrowSelectionMargin =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_arrow_margin_selection)

    private fun createRowLayout(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * 延迟回调 onDismissed，并对重复关闭做去重。
     */
    private fun delayDismissCallback() {
        ReaderLogger.debug("SelectionMenuPopup", "delayCallbackOnDismiss")
        // A call that arrives while a callback is already queued is dropped, so the window's
        // dismiss listener and dismissInternal() firing together still produce a single
        // onDismissed.
        if (dismissPending) {
            ReaderLogger.debug("SelectionMenuPopup", "delayCallbackOnDismiss in delay callback onDismiss flow")
            return
        }
        dismissPending = true
        // The flags reset only after the callback runs, so manualDismiss is read at callback time;
        // a manual dismiss within the 300 ms still reports true.
        MainThreadUtils.runOnMainDelayed(300L) {
            ReaderLogger.debug("SelectionMenuPopup", "delayCallbackOnDismiss: isManualDismiss=$manualDismiss")
            listener.onDismissed(manualDismiss)
            manualDismiss = false
            dismissPending = false
        }
    }

    /**
     * Shows the note panel only for a tapped NOTE highlight and fills the title with its note, or
     * with empty text otherwise. The click handler is attached only when the panel is visible.
     * resolveNoteState pairs show=true with a non-null highlight, so the null branch only guards.
     */
    private fun bindNoteLayout(data: SelectionOperateData) {
        val resolvedState = resolveNoteState(data)
        val highlight = resolvedState.showHighlight
        val showNote = resolvedState.show
        val noteLayoutVisibility = if (showNote) View.VISIBLE else View.GONE
        binding.noteLayout.visibility = noteLayoutVisibility
        binding.titleText.text = highlight?.note ?: ""
        if (noteLayoutVisibility == View.VISIBLE) {
            binding.noteLayout.throttleClick {
                if (highlight == null) {
                    ReaderLogger.error("SelectionMenuPopup", "updateNoteLayoutAndValue: modifiedHighlight is null")
                    return@throttleClick
                }

                listener.onModifyHighlight(data)
            }
        }
    }

    /**
     * Horizontal padding reserves room for the left or right arrow icon over the scroll view;
     * vertical padding is always zero.
     */
    private fun setMenuPadding(paddingLeft: Int, paddingRight: Int) {
        binding.scrollView.setPadding(
            paddingLeft,
            0,
            paddingRight,
            0
        )
    }

    /**
     * Walks the context's wrapper chain to a FragmentActivity and closes the translation bottom
     * sheet when the fragment under that tag is an RNTranslateDialog; it does nothing if either is
     * missing.
     */
    private fun dismissTranslateDialog() {
        val activity = findFragmentActivity(context) ?: return
        val dialog =
            activity.supportFragmentManager.findFragmentByTag("translate_bottom_sheet_dialog")
        if (dialog is RNTranslateDialog) {
            dialog.dismiss()
        }
    }


    /**
     * 菜单构建结果：菜单总宽度、弹窗内容宽度，以及图标菜单是否已换行。
     */
    private data class MenuLayoutResult(
        val totalWidth: Float,
        val popupContentWidth: Float,
        val wrappedIconMenus: Boolean,
    )

    /**
     * resolveNoteState sets showHighlight only when show is true, and leaves it null otherwise.
     */
    data class ShowNoteContentAboveMenuResult(
        val show: Boolean,
        val showHighlight: Highlight? = null,
    )

    /**
     * 内部定位结果，由 SelectionMenuHelper 计算得到：
     * - popupX: 浮窗左上角 X 坐标
     * - popupY: 浮窗左上角 Y 坐标
     * - showArrowUp: 是否显示向上箭头
     * - arrowOffsetX: 箭头相对浮窗左侧的 X 偏移
     */
    data class InternalParams(
        val popupX: Int,
        val popupY: Int,
        val showArrowUp: Boolean,
        val arrowOffsetX: Int
    )

    /**
     * SelectionMenuPopup 对外只上报“用户动作”和“显示状态”。
     */
    interface SelectionMenuListener {
        // 浮窗生命周期
        fun onShown()
        /**
         * isManualDismiss is true when dismissInternal() ran before the delayed callback fired,
         * and false when the window closed on its own, for example from an outside touch.
         */
        fun onDismissed(isManualDismiss: Boolean)

        // 基础动作
        fun onCopy(selectionText: String)
        fun onTts(data: SelectionOperateData)
        fun onCorrection(data: SelectionOperateData)

        // 选区业务动作
        fun onHighlight(data: SelectionOperateData)
        fun onCancelHighlight(data: SelectionOperateData)
        fun onAskAi(data: SelectionOperateData)
        fun onTranslate(data: SelectionOperateData)
        fun onAddNote(data: SelectionOperateData)
        fun onEditNote(data: SelectionOperateData)
        /**
         * Sent when the note panel above the buttons is tapped, not from a menu button.
         */
        fun onModifyHighlight(data: SelectionOperateData)
    }

    // ========== 公共方法 ==========

    /**
     * 显示菜单；弹窗已在显示时不会重复展示。
     *
     * 方法入口处会优先根据启用的菜单功能构建多个功能按钮，并在按钮添加过程中累计最终产生的总宽度，
     * 当需要适配显示模式时，会逐步触发内部的多行展示处理逻辑
     */
    fun show(data: SelectionOperateData) {
        ReaderLogger.debug("SelectionMenuPopup", "show")

        val resolvedNoteState = resolveNoteState(data)
        // The content frame width is set before the buttons are built and measured, so
        // measurePopupSize sees the final frame width.
        val rootWidth = getRootWidth(resolvedNoteState.show)
        binding.contentFrame.layoutParams.width = rootWidth

        // buildMenuItems clears and refills menuContainer, so a reused binding never keeps buttons
        // from an earlier show.
        val menuLayout = buildMenuItems(data)
        ReaderLogger.debug(
            "SelectionMenuPopup",
            "show: allMenusWidth=${menuLayout.totalWidth}, popupContentWidth=${menuLayout.popupContentWidth}, wrappedIconMenus=${menuLayout.wrappedIconMenus}"
        )

        // 绑定备注内容区域。
        bindNoteLayout(data)

        // popupContentWidth is the widest wrapped row when icon buttons were split into rows, and
        // the summed button width otherwise.
        val (popupWidth, popupHeight) = measurePopupSize(menuLayout.popupContentWidth)

        ReaderLogger.debug(
            "SelectionMenuPopup",
            "show: popupWidth=$popupWidth, popupHeight=$popupHeight"
        )

        // The gap between arrow and selection applies only when the selection's interaction bounds
        // in the window are known; otherwise the helper gets 0.
        val position = helper.calculatePopupPosition(
            renderView = data.renderView,
            popupWidth = popupWidth,
            popupHeight = popupHeight,
            selectionMenuArrowWidthHeight = arrowWidth,
            selectionData = data.selectionData.original,
            selectionInteractionBoundsInWindow = data.selectionInteractionBoundsInWindow,
            selectionMenuGap = if (data.selectionInteractionBoundsInWindow != null) arrowSelectionMargin else 0
        )

        // allMenusWidth stays the unwrapped sum even after wrapping. Only the arrow logic reads
        // it, and that logic acts only in note mode, where wrapping never runs.
        showInternal(
            selectionOperateData = data,
            internalParams = position,
            popupWidth = popupWidth,
            popupHeight = popupHeight,
            allMenusWidth = menuLayout.totalWidth.toInt(),
            showNoteContentAboveMenu = resolvedNoteState.show,
            showTranslateBottomSheetWhenShown = translateSelected
        )
    }

    /**
     * 获取向上箭头在弹窗内部的底边位置，不可用时依次回退到内容区域底边、根视图高度。
     */
    private fun getAnchorBottom(): Int {
        val arrowUpIv = binding.arrowUpIv
        if (arrowUpIv.visibility == View.VISIBLE && arrowUpIv.bottom > 0) {
            return arrowUpIv.bottom
        }

        val contentBottom = binding.contentFrame.bottom
        if (contentBottom > 0) {
            return contentBottom
        }

        val rootHeight = binding.root.height
        return if (rootHeight > 0) {
            rootHeight
        } else {
            // The last fallback is the height cached in showInternal, which is still 0 before the
            // first show reaches its posted block.
            popupHeight
        }
    }

    /**
     * 获取菜单项左右两侧的 padding
     */
    private fun getItemHorizontalPadding(): Int {
        // Text and icon buttons both use this value for their start and end padding, and their
        // width estimates include it.
        return context.resources.getDimensionPixelSize(R.dimen.selection_menu_item_padding_start_end)
    }

    /**
     * 获取图标菜单项固定宽度
     */
    private fun getIconWidth(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.selection_menu_icon_width)
    }

    /**
     * 显示备注内容时铺满屏幕宽度，否则为 WRAP_CONTENT。
     */
    private fun getRootWidth(showNoteContentAboveMenu: Boolean): Int {
        return if (showNoteContentAboveMenu) ScreenUtils.getScreenWidth() else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * 获取向下箭头在弹窗内部的底边位置，不可用时依次回退到内容区域底边、根视图高度。
     */
    private fun getArrowDownBottom(): Int {
        // updatePopupPosition uses this to test whether the popup's bottom, arrow included,
        // already clears the sheet top.
        val arrowDownIv = binding.arrowDownIv
        if (arrowDownIv.visibility == View.VISIBLE && arrowDownIv.bottom > 0) {
            return arrowDownIv.bottom
        }

        val contentBottom = binding.contentFrame.bottom
        if (contentBottom > 0) {
            return contentBottom
        }

        val rootBottom = binding.root.height
        return if (rootBottom > 0) {
            rootBottom
        } else {
            popupHeight
        }
    }

    private fun measurePopupSize(allMenusWidth: Float): Pair<Int, Int> {
        val root = binding.root
        // UNSPECIFIED specs let the root report its natural size. The measured height is used as
        // it is, while the measured width is used only after the first call.
        root.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val popupHeight = root.measuredHeight

        // Only the first measurement in this instance's life uses the summed button widths plus
        // both bubble margins; for example, 300 of buttons gives 324. Later calls use the root's
        // measured width. Both are capped by ScreenUtils.getScreenWidth().
        val popupWidth = if (firstMeasure) {
            allMenusWidth + bubbleMarginLeftRight * 2
        } else {
            root.measuredWidth
        }

        val screenWidth = ScreenUtils.getScreenWidth()
        val finalPopupWidth = min(popupWidth.toInt(), screenWidth)

        ReaderLogger.debug(
            "SelectionMenuPopup",
            "getPopupWidthHeight: popupWidth=$popupWidth, finalPopupWidth=$finalPopupWidth, popupHeight=$popupHeight"
        )

        // Cleared after the first call, so later shows use the root's measured width instead of
        // the summed estimate.
        firstMeasure = false
        return Pair(finalPopupWidth, popupHeight)
    }

    /**
     * A tapped underline highlight alone is enough to offer cancel. Otherwise the grouped
     * relations decide: for example, equalCount 0 and bContainsCount 2 still give true.
     */
    private fun shouldShowCanceledUnderline(data: SelectionOperateData): Boolean {
        if (data.clickedHighlight?.style == HighlightStyle.UNDERLINE) {
            return true
        }

        // 选区与已有划线相同或被其包含时，显示取消划线
        val equalCount = CfiRelationAnalyzer.countRelationsByStyle(
            data.groupedRelations,
            CFIUtil.CfiCompareResult.EQUAL,
            HighlightStyle.UNDERLINE
        )

        val bContainsCount = CfiRelationAnalyzer.countRelationsByStyle(
            data.groupedRelations,
            CFIUtil.CfiCompareResult.B_CONTAINS_A,
            HighlightStyle.UNDERLINE
        )

        val ifShowCanceledUnderline = equalCount > 0 || bContainsCount > 0
        ReaderLogger.debug(
            "SelectionMenuPopup",
            "ifShowCanceledUnderline: ifShowCanceledUnderline=$ifShowCanceledUnderline, " +
                "equalCount=$equalCount, bContainsACount=$bContainsCount"
        )
        return ifShowCanceledUnderline
    }

    /**
     * Correction needs selected text of at most 300 characters and a TTS service; when the
     * selection has no text, the result is false.
     */
    private fun shouldShowCorrection(data: SelectionOperateData): Boolean {
        return data.selectionData.getText().highlight?.let { text ->
            text.length <= 300 && data.hasTtsService
        } ?: false
    }

    /**
     * Edit replaces add when the tapped highlight is a NOTE, or when any NOTE highlight has one of
     * the results from getIntersectingResults() against the selection.
     */
    private fun shouldShowModifyNote(data: SelectionOperateData): Boolean {
        if (data.clickedHighlight?.style == HighlightStyle.NOTE) {
            return true
        }
        val ifShowModifyNote = CfiRelationAnalyzer.countRelations(
            data.groupedRelations,
            CFIUtil.CfiCompareResult.getIntersectingResults(),
            HighlightStyle.NOTE
        ) > 0
        ReaderLogger.debug(
            "SelectionMenuPopup",
            "ifShowModifyNote: ifShowModifyNote=$ifShowModifyNote, ifShowModifyNote=$ifShowModifyNote"
        )
        return ifShowModifyNote
    }

    /**
     * 检查 Activity 是否仍然存活
     * 用于在异步回调中防止对已销毁的 Activity 进行操作
     */
    private fun isActivityAlive(): Boolean {
        // A context that isn't an Activity counts as alive, so only a finishing or destroyed
        // Activity blocks showing.
        val activity = context as? Activity ?: return true
        return !activity.isFinishing && !activity.isDestroyed
    }

    /**
     * Only views with margin layout params change. Assigning the params back requests a layout, so
     * the arrow moves to the new margin.
     */
    private fun setArrowStartMargin(view: View, margin: Int) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
            layoutParams.marginStart = margin
            view.layoutParams = layoutParams
        }
    }

    /**
     * Finishes a show: clamps and places the arrow, wires the scroll arrows, creates the window
     * once, and defers showAtLocation to a post on parentView. The post checks the activity again,
     * because it may have finished in the meantime.
     */
    private fun showInternal(
        selectionOperateData: SelectionOperateData,
        internalParams: InternalParams,
        popupWidth: Int,
        popupHeight: Int,
        allMenusWidth: Int,
        showNoteContentAboveMenu: Boolean,
        showTranslateBottomSheetWhenShown: Boolean,
    ) {
        // An uninflated binding or a finished Activity makes the show stop silently, and onShown
        // is then not sent.
        if (!this::binding.isInitialized || !isActivityAlive()) {
            return
        }
        // A window that is already visible keeps its layout and position, and onShown is not sent
        // again.
        popupWindow?.let { window ->
            if (window.isShowing) {
                return
            }
        }

        // 约束箭头在浮窗内的 X 位置，确保两侧有最小边距
        val arrowOffsetX = constrainArrowOffsetX(
            requestedOffsetX = internalParams.arrowOffsetX,
            popupWidth = popupWidth
        )

        // Exactly one arrow is visible, and only that arrow receives the clamped start margin.
        if (internalParams.showArrowUp) {
            binding.arrowUpIv.visibility = View.VISIBLE
            setArrowStartMargin(binding.arrowUpIv, arrowOffsetX)
            binding.arrowDownIv.visibility = View.GONE
        } else {
            binding.arrowUpIv.visibility = View.GONE
            binding.arrowDownIv.visibility = View.VISIBLE
            setArrowStartMargin(binding.arrowDownIv, arrowOffsetX)
        }

        val leftRightArrowWidth =
            context.resources.getDimensionPixelSize(R.dimen.selection_menu_left_right_arrow_width)

        // Arrows are checked again when a drag ends. Returning false lets the scroll view still
        // handle the touch itself.
        binding.scrollView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                updateArrowVisibility(
                    contentWidth = allMenusWidth,
                    popupWidth = popupWidth,
                    popup = this,
                    showNoteContentAboveMenu = showNoteContentAboveMenu,
                    binding = binding,
                    leftRightArrowWidth = leftRightArrowWidth
                )
            }
            false
        }

        // Clicking iconNext scrolls back to x 0 and then refreshes the arrows, which at scrollX 0
        // switches to iconPlay.
        binding.iconNext.setOnClickListener {
            binding.scrollView.scrollTo(0, binding.scrollView.y.toInt())
            updateArrowVisibility(
                contentWidth = allMenusWidth,
                popupWidth = popupWidth,
                popup = this,
                showNoteContentAboveMenu = showNoteContentAboveMenu,
                binding = binding,
                leftRightArrowWidth = leftRightArrowWidth
            )
        }

        // iconPlay asks for a scroll to the container's full width, the far end of the content,
        // and then refreshes the arrows.
        binding.iconPlay.setOnClickListener {
            binding.scrollView.scrollTo(
                binding.menuContainer.width,
                binding.scrollView.y.toInt()
            )
            updateArrowVisibility(
                contentWidth = allMenusWidth,
                popupWidth = popupWidth,
                popup = this,
                showNoteContentAboveMenu = showNoteContentAboveMenu,
                binding = binding,
                leftRightArrowWidth = leftRightArrowWidth
            )
        }

        // The window is built once per show cycle. The dismiss listener nulls it, so the next show
        // wraps the same binding root in a new window.
        if (popupWindow == null) {
            ReaderLogger.debug("SelectionMenuPopup", "showInternal: create popupWindow")
            // Width is fixed to the measured popup width at creation, and the height wraps its
            // content. The constructor's focusable=true is switched to false on the next line.
            popupWindow = PopupWindow(binding.root, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
                // Outside touches dismiss the window; that dismissal reports as non-manual unless
                // dismissInternal() ran first.
                isOutsideTouchable = true
                isFocusable = false
                // 不使用系统默认阴影。
                elevation = 0f
                setBackgroundDrawable(
                    ColorDrawable(
                        context.getColor(com.solviria.app.core.R.color.core_color_transparent)
                    )
                )
                animationStyle = R.style.SelectionMenuPopupFadeAnimation
                // This listener runs on every close, whatever the cause, so this is where
                // popupWindow is cleared and the delayed onDismissed is scheduled.
                setOnDismissListener {
                    ReaderLogger.debug("SelectionMenuPopup", "onDismiss")
                    popupWindow = null
                    delayDismissCallback()
                }
            }
        }

        // The scroll resets to the start before showing, so the arrows begin in the at-start
        // state.
        binding.scrollView.scrollTo(0, binding.scrollView.y.toInt())
        parentView.post {
            if (!isActivityAlive()) {
                return@post
            }
            // Position and height are cached only when the window is really shown. shownPopupY
            // starts equal to popupY, and updatePopupPosition and syncPopupY read these values
            // later.
            popupX = internalParams.popupX
            popupY = internalParams.popupY
            shownPopupY = internalParams.popupY
            this.popupHeight = popupHeight
            popupWindow?.showAtLocation(
                parentView,
                Gravity.TOP or Gravity.START,
                internalParams.popupX,
                internalParams.popupY
            )
            // Arrow state waits for the first pre-draw after showing, when the scroll view has
            // been laid out and scrollX is meaningful.
            OneShotPreDrawListener.add(binding.scrollView) {
                updateArrowVisibility(
                    contentWidth = allMenusWidth,
                    popupWidth = popupWidth,
                    popup = this,
                    showNoteContentAboveMenu = showNoteContentAboveMenu,
                    binding = binding,
                    leftRightArrowWidth = leftRightArrowWidth
                )
            }
        }

        // onShown fires right away, before the posted show runs, even if that block later finds
        // the Activity gone and shows nothing.
        listener.onShown()
    }

    /**
     * Adds one text-only button for note mode and returns its estimated width: both paddings plus
     * the measured text, plus dividerWidth when the divider shows. For example, padding 16, text
     * 40 and divider 1 give 73 for any button except the first, which has no divider and gives 72.
     */
    private fun addTextButton(
        menuContainer: LinearLayout,
        text: String,
        selected: Boolean,
        onSelectedChanged: ((Boolean) -> Unit)?,
        onSelectedStateUpdaterCreated: (((Boolean) -> Unit) -> Unit)?,
        onClick: () -> Unit
    ): Float {
        val inflater = LayoutInflater.from(context)
        // A failed bind returns 0 and adds no view, so that button simply drops out of the total
        // width.
        val itemBinding =
            DataBindingUtil.bind<SingleTextBinding>(
                inflater.inflate(
                    R.layout.item_popup_selection_menu,
                    menuContainer,
                    false
                )
            ) ?: return 0f

        itemBinding.contentTv.setPadding(
            getItemHorizontalPadding(),
            0,
            getItemHorizontalPadding(),
            0
        )
        itemBinding.contentTv.text = text
        itemBinding.indicatorView.visibility =
            if (menuContainer.childCount == 0) View.GONE else View.VISIBLE

        // isSelected lives in the closure, so the click toggle and the updater handed out through
        // onSelectedStateUpdaterCreated share one state.
        var isSelected = selected
        val applySelectedState: (Boolean) -> Unit = fun(nextSelected: Boolean) {
            isSelected = nextSelected
            itemBinding.root.isSelected = nextSelected
            applyTextColor(itemBinding.contentTv, nextSelected, R.color.reader_selection_menu_text_color)
        }
        applySelectedState(isSelected)
        onSelectedStateUpdaterCreated?.invoke(applySelectedState)

        // Only buttons given onSelectedChanged toggle. The new state is reported first, then
        // applied to the view, and then onClick runs.
        itemBinding.root.setOnClickListener {
            if (onSelectedChanged != null) {
                isSelected = !isSelected
                onSelectedChanged(isSelected)
                applySelectedState(isSelected)
            }
            onClick.invoke()
        }

        val textWidth = itemBinding.contentTv.paint.measureText(text)
        val itemWidth =
            itemBinding.contentTv.paddingStart + textWidth + itemBinding.contentTv.paddingEnd
        val totalWidth =
            if (itemBinding.indicatorView.visibility == View.VISIBLE) itemWidth + dividerWidth else itemWidth
        ReaderLogger.debug(
            "SelectionMenuPopup",
            "addButton: textWidth=$textWidth totalWidth=$totalWidth"
        )

        itemBinding.root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        menuContainer.addView(itemBinding.root)
        return totalWidth
    }

    /**
     * Adds an icon button and returns its estimated width. The text width is capped by
     * maxTextWidth, raised to at least the fixed icon width, and then both paddings are added.
     * With icon width 48 and padding 12, text 30 gives 72, and text 90 with a max of 60 gives 84.
     */
    private fun addIconButton(
        menuContainer: LinearLayout,
        text: String,
        icon: Int,
        selectedIcon: Int,
        selected: Boolean,
        onSelectedChanged: ((Boolean) -> Unit)?,
        onSelectedStateUpdaterCreated: (((Boolean) -> Unit) -> Unit)?,
        maxTextWidth: Int?,
        onClick: () -> Unit,
    ): Float {
        val itemBinding = DataBindingUtil.bind<ItemPopupSelectionMenuWithIconBinding>(
            LayoutInflater.from(context).inflate(
                R.layout.item_popup_selection_menu_with_icon,
                menuContainer,
                false,
            ),
        ) ?: return 0f

        val itemRoot = itemBinding.root
        itemRoot.setPadding(
            getItemHorizontalPadding(),
            context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_6),
            getItemHorizontalPadding(),
            context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_6)
        )

        itemBinding.ivIcon.setImageResource(if (selected) selectedIcon else icon)
        // 限制菜单文字的最大展示宽度。
        if (maxTextWidth != null) {
            itemBinding.contentTv.maxWidth = maxTextWidth
        }

        // Text past maxWidth is cut with an end ellipsis, which matches the capped width used in
        // the estimate below.
        itemBinding.contentTv.ellipsize = TextUtils.TruncateAt.END
        itemBinding.contentTv.text = text

        var textWidth = itemBinding.contentTv.paint.measureText(text)
        if (maxTextWidth != null) {
            textWidth = min(textWidth, maxTextWidth.toFloat())
        }

        val fixedIconWidth = getIconWidth()
        val safeTextWidth = if (textWidth < fixedIconWidth) fixedIconWidth.toFloat() else textWidth
        val totalWidth = safeTextWidth + itemRoot.paddingStart + itemRoot.paddingEnd

        var isSelected = selected
        val applySelectedState: (Boolean) -> Unit = fun(nextSelected: Boolean) {
            isSelected = nextSelected
            itemRoot.isSelected = nextSelected
            itemBinding.ivIcon.setImageResource(if (nextSelected) selectedIcon else icon)
            applyTextColor(
                textView = itemBinding.contentTv,
                selected = nextSelected,
                normalTextColorRes = R.color.reader_icon_selection_menu_text_color
            )
        }
        applySelectedState(isSelected)
        onSelectedStateUpdaterCreated?.invoke(applySelectedState)

        itemRoot.setOnClickListener {
            if (onSelectedChanged != null) {
                isSelected = !isSelected
                onSelectedChanged(isSelected)
                applySelectedState(isSelected)
            }
            onClick.invoke()
        }

        itemRoot.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        menuContainer.addView(itemRoot)
        return totalWidth
    }

    /**
     * Assigning the params back makes the container lay out again with the new size.
     */
    private fun setContainerSize(width: Int, height: Int) {
        val layoutParams = binding.menuContainer.layoutParams
        layoutParams.width = width
        layoutParams.height = height
        binding.menuContainer.layoutParams = layoutParams
    }

    /**
     * 设置菜单文字颜色。
     */
    private fun applyTextColor(
        textView: TextView,
        selected: Boolean,
        normalTextColorRes: Int,
    ) {
        textView.setTextColor(ContextCompat.getColor(context, normalTextColorRes))
    }

    /**
     * Rebuilds every button from scratch in a fixed order (play-this, copy, translate, underline,
     * note, shouldShowAskAi, correction) and sums their estimated widths. In note mode each button
     * is a text button, otherwise an icon button. In icon mode the buttons are wrapped into rows
     * when the sum is wider than the screen.
     */
    private fun buildMenuItems(data: SelectionOperateData): MenuLayoutResult {
        val selectionData = data.selectionData
        val noteState = resolveNoteState(data)
        var allMenusWidth = 0f
        binding.menuContainer.removeAllViews()
        binding.menuContainer.orientation = LinearLayout.HORIZONTAL
        binding.menuContainer.gravity = Gravity.CENTER_VERTICAL
        setContainerSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The old translate updater is dropped first, so resetTranslateState never touches a
        // button from an earlier menu.
        selectedStateUpdater = null

        if (data.enablePlayThis) {
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(com.solviria.app.resource.R.string.str_play_this),
                R.drawable.ic_play_this,
                R.drawable.ic_play_this,
                noteState.show
            ) {
                // Every action except translate first clears the translate selection and closes
                // any open translation sheet.
                resetTranslateState()
                AnalyticsUtil.trackClick("rdify_ainvest_reader_drawtoolbar_ttsBtn")
                listener.onTts(data)
            }
        }

        if (data.enableCopyMenu) {
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(com.solviria.app.resource.R.string.str_copy),
                R.drawable.ic_copy,
                R.drawable.ic_copy,
                noteState.show
            ) {
                resetTranslateState()
                AnalyticsUtil.trackClick("rdify_ainvest_reader_drawtoolbar_copyBtn")
                listener.onCopy(selectionData.getText().highlight ?: "")
            }
        }

        // Translate appears only outside note mode, and only when the book language differs from
        // the app language.
        if (!noteState.show && bookLang != AppLanguageProvider.getAppLanguage(context)) {
            // This is the only toggle button. Its state lives in translateSelected, carries over
            // to later shows until reset, and its updater is stored for resetTranslateState.
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(com.solviria.app.resource.R.string.str_menu_translate),
                R.drawable.ic_translate_unselected,
                R.drawable.ic_translate_unselected,
                noteState.show,
                selected = translateSelected,
                onSelectedChanged = { selectedState -> translateSelected = selectedState },
                onSelectedStateUpdaterCreated = { updater -> selectedStateUpdater = updater },
                onClick = {
                    AnalyticsUtil.trackClick(
                        "rdify_ainvest_reader_readerMenu_translateBtn",
                        mutableMapOf<String, Any>(
                            "startStatus" to bookLang.orEmpty(),
                            "endStatus" to AppLanguageProvider.getAppLanguage(context),
                        )
                    )
                    listener.onTranslate(data)
                }
            )
        }

        if (data.enableUnderlineMenu) {
            // The cancel-or-add choice is made at build time and captured by the click handler, so
            // the button calls the same listener method until the menu is rebuilt.
            val ifShowCanceledUnderline = shouldShowCanceledUnderline(data)
            val menuTextRes =
                if (ifShowCanceledUnderline) com.solviria.app.resource.R.string.str_cancel_highlight else com.solviria.app.resource.R.string.str_highlight
            val menuIcon =
                if (ifShowCanceledUnderline) R.drawable.ic_cancel_highlight else R.drawable.ic_highlight

            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(menuTextRes),
                menuIcon,
                menuIcon,
                noteState.show
            ) {
                resetTranslateState()
                AnalyticsUtil.trackClick("rdify_ainvest_reader_underline_elementClick")
                if (ifShowCanceledUnderline) listener.onCancelHighlight(data)
                else listener.onHighlight(data)
            }
        }

        if (data.enableNoteMenu) {
            val ifShowModifyNote = shouldShowModifyNote(data)
            val menuTextRes =
                if (ifShowModifyNote) com.solviria.app.resource.R.string.str_edit_notes else com.solviria.app.resource.R.string.str_add_note
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(menuTextRes),
                R.drawable.ic_notes,
                R.drawable.ic_notes,
                noteState.show
            ) {
                resetTranslateState()
                AnalyticsUtil.trackClick("rdify_ainvest_reader_drawtoolbar_notesMenuItem")
                if (ifShowModifyNote) listener.onEditNote(data)
                else listener.onAddNote(data)
            }
        }

        if (data.shouldShowAskAi) {
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(com.solviria.app.resource.R.string.str_ai_conversation),
                R.drawable.ic_ask_ai,
                R.drawable.ic_ask_ai,
                noteState.show
            ) {
                resetTranslateState()
                AnalyticsUtil.trackClick(
                    "rdify_ainvest_reader_drawtoolbar_askAI",
                    mutableMapOf<String, Any>("content" to (selectionData.getText().highlight ?: ""))
                )
                listener.onAskAi(data)
            }
        }

        if (shouldShowCorrection(data)) {
            // 读取纠错按钮的文字宽度限制
            val correctionMaxTextWidth =
                if (!LanguageHelper.isCorrectionBlocked(context)) getFirstTextWidth() else null
            allMenusWidth += addMenuButton(
                binding.menuContainer,
                context.getString(com.solviria.app.resource.R.string.str_correction),
                R.drawable.ic_correction,
                R.drawable.ic_correction,
                noteState.show,
                maxTextWidth = correctionMaxTextWidth
            ) {
                resetTranslateState()
                AnalyticsUtil.trackClick("rdify_ainvest_reader_drawtoolbar_audioFix")
                listener.onCorrection(data)
            }
        }

        // Wrapping runs only for icon buttons. When it happens, the content width becomes the
        // widest row, while totalWidth keeps the unwrapped sum.
        val wrappedPopupWidth = if (!noteState.show) wrapMenuItems(allMenusWidth) else null
        return MenuLayoutResult(
            totalWidth = allMenusWidth,
            popupContentWidth = if (wrappedPopupWidth != null) wrappedPopupWidth.toFloat() else allMenusWidth,
            wrappedIconMenus = wrappedPopupWidth != null
        )
    }

    /**
     * Picks the button style from note mode. Text buttons ignore the icons and maxTextWidth.
     */
    private fun addMenuButton(
        menuContainer: LinearLayout,
        text: String,
        icon: Int,
        selectedIcon: Int,
        showNoteContentAboveMenu: Boolean,
        selected: Boolean = false,
        onSelectedChanged: ((Boolean) -> Unit)? = null,
        onSelectedStateUpdaterCreated: (((Boolean) -> Unit) -> Unit)? = null,
        maxTextWidth: Int? = null,
        onClick: () -> Unit,
    ): Float {
        return if (showNoteContentAboveMenu) {
            addTextButton(
                menuContainer = menuContainer,
                text = text,
                selected = selected,
                onSelectedChanged = onSelectedChanged,
                onSelectedStateUpdaterCreated = onSelectedStateUpdaterCreated,
                onClick = onClick
            )
        } else {
            addIconButton(
                menuContainer = menuContainer,
                text = text,
                icon = icon,
                selectedIcon = selectedIcon,
                selected = selected,
                onSelectedChanged = onSelectedChanged,
                onSelectedStateUpdaterCreated = onSelectedStateUpdaterCreated,
                maxTextWidth = maxTextWidth,
                onClick = onClick
            )
        }
    }

    /**
     * 点击的高亮是备注时，在菜单上方显示备注内容。
     */
    private fun resolveNoteState(
        data: SelectionOperateData
    ): ShowNoteContentAboveMenuResult {
        val clickedHighlight = data.clickedHighlight
        if (clickedHighlight?.style == HighlightStyle.NOTE) {
            return ShowNoteContentAboveMenuResult(
                show = true,
                showHighlight = clickedHighlight
            )
        }

        return ShowNoteContentAboveMenuResult(show = false)
    }

    /**
     * 约束箭头在弹窗内的 X 偏移，两侧至少保留 bubbleMarginLeftRight + arrowEdgeMargin。
     */
    private fun constrainArrowOffsetX(
        requestedOffsetX: Int,
        popupWidth: Int
    ): Int {
        // For example, margin 12, edge 10, arrow 16 and popup 300 give the range 22..262, so 5
        // becomes 22 and 290 becomes 262. When the popup is too narrow, maxOffsetX falls back to
        // minOffsetX, so the range is never inverted and coerceIn doesn't throw.
        val minOffsetX = bubbleMarginLeftRight + arrowEdgeMargin
        val maxOffsetX = max(
            (popupWidth - bubbleMarginLeftRight - arrowEdgeMargin - arrowWidth),
            minOffsetX
        )
        val constrainedOffsetX = requestedOffsetX.coerceIn(minOffsetX, maxOffsetX)
        if (constrainedOffsetX != requestedOffsetX) {
            ReaderLogger.debug(
                "SelectionMenuPopup",
                "constrainArrowOffsetX: requested=$requestedOffsetX, constrained=$constrainedOffsetX, popupWidth=$popupWidth"
            )
        }
        return constrainedOffsetX
    }
    /**
     * 手动收起菜单浮窗。
     */
    fun dismiss() {
        ReaderLogger.debug("SelectionMenuPopup", "dismiss")
        dismissInternal()
    }

    /**
     * 根据 sheet 顶部约束刷新 PopupWindow 的 Y 坐标，避免菜单压住面板。
     */
    fun updatePopupPosition(sheetTop: Int) {
        // Nothing happens unless the popup is showing and a positive height was cached when it was
        // shown.
        if (!isShowing() || popupHeight <= 0) {
            return
        }

        // This is the popup's bottom, arrow included, when placed at its show-time Y.
        val bottomWithArrowDown = getArrowDownBottom() + popupY
        if (bottomWithArrowDown <= sheetTop) {
            // When the original position already clears the sheet, the popup goes back to popupY
            // if an earlier call had moved it up.
            if (popupY == shownPopupY) {
                return
            }
            shownPopupY = popupY
            // Width and height of -1 tell PopupWindow.update to keep the current size.
            popupWindow?.update(popupX, shownPopupY, -1, -1)
            return
        }
        // 菜单底部与 sheet 顶部之间保留至少 arrowSelectionMargin 间隙。
        val targetPopupY = (sheetTop - getAnchorBottom() - arrowSelectionMargin).coerceAtLeast(0)
        // For example, sheetTop 1200, anchor bottom 300 and margin 8 give 892, and results below 0
        // become 0. An unchanged target skips the window update.
        if (targetPopupY == shownPopupY) {
            return
        }
        // 更新本地位置缓存
        shownPopupY = targetPopupY
        popupWindow?.update(popupX, targetPopupY, -1, -1)
    }

    fun dismissInternal() {
        // manualDismiss is set before dismiss(), so the dismiss listener and the delayed callback
        // it schedules already see the dismissal as manual.
        manualDismiss = true
        if (isShowing()) {
            popupWindow?.dismiss()
        }
        // 无论是否正在显示，都调度一次 delayCallbackOnDismiss；
        // dismissPending 去重保证 onDismissed 只调用一次。
        popupWindow = null
        delayDismissCallback()
    }

    /**
     * Always consumes the event. Touches inside the popup go to the popup, and any other
     * ACTION_DOWN closes the translation sheet.
     */
    fun handleTouch(event: MotionEvent): Boolean {
        if (dispatchTouchToPopup(event)) {
            return true
        }
        if (event.action == MotionEvent.ACTION_DOWN) {
            dismissTranslateDialog()
        }
        return true
    }

    /**
     * Converts screen coordinates to the content view's own coordinates. For example, rawX 500
     * with the view at screen x 420 gives localX 80. Touches outside the bounds, or before the
     * view has a size, return false.
     */
    private fun dispatchTouchToPopup(event: MotionEvent): Boolean {
        if (!isShowing()) {
            return false
        }
        val contentView = popupWindow?.contentView ?: return false
        if (contentView.width <= 0 || contentView.height <= 0) {
            return false
        }
        val location = IntArray(2)
        contentView.getLocationOnScreen(location)
        val localX = event.rawX - location[0]
        val localY = event.rawY - location[1]
        if (localX < 0 || localY < 0 || localX > contentView.width || localY > contentView.height) {
            return false
        }
        // A copy is dispatched so the caller's event keeps its coordinates, and the copy is
        // recycled after dispatch.
        val localEvent = MotionEvent.obtain(event).apply {
            setLocation(localX, localY)
        }
        return contentView.dispatchTouchEvent(localEvent).also { localEvent.recycle() }
    }

    // ========== 初始化方法 ==========

    fun inflateBinding() {
        // The non-null assertion and the cast throw if the layout yields no binding or a different
        // binding type.
        binding = DataBindingUtil.bind<ViewDataBinding>(
            LayoutInflater.from(context).inflate(R.layout.popup_selection_menu, null)
        )!! as PopupSelectionMenuBinding
    }

    // ========== Getter ==========

    fun isShowing(): Boolean = popupWindow?.isShowing == true

    /**
     * Clears the toggle state, updates the visible translate button if the current menu built one,
     * and closes any open translation sheet.
     */
    fun resetTranslateState() {
        translateSelected = false
        selectedStateUpdater?.invoke(false)
        dismissTranslateDialog() // 收到新事件，撤掉已经弹出的RN翻译弹窗
    }

    /**
     * 把弹窗 Y 坐标恢复到展示时的位置。
     */
    fun syncPopupY() {
        // Moves the window only when updatePopupPosition had shifted it away from the show-time Y.
        if (!isShowing()) {
            return
        }
        if (shownPopupY == popupY) {
            return
        }

        shownPopupY = popupY
        popupWindow?.update(popupX, popupY, -1, -1)
    }

    /**
     * Unwraps ContextWrapper layers until it reaches a FragmentActivity. A context that is neither
     * ends the loop and returns null.
     */
    private fun findFragmentActivity(context: Context): FragmentActivity? {
        var current: Context? = context
        while (current != null) {
            if (current is FragmentActivity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Returns the measured text width of the first child that has a contentTv view. Children
     * without one are skipped, and the result is null for an empty container or when no child has
     * one.
     */
    private fun getFirstTextWidth(): Int? {
        val childCount = binding.menuContainer.childCount
        if (childCount == 0) {
            return null
        }

        val textWidthList = mutableListOf<Int>()

        for (index in 0 until childCount) {
            val view = binding.menuContainer
                .getChildAt(index)
                .findViewById<TextView>(R.id.contentTv) ?: continue
            view.paint?.measureText(view.text.toString())?.toInt()?.let { textWidthList.add(it) }
        }

        return textWidthList.firstOrNull()
    }

    // 菜单总宽度超过屏幕可用宽度时，把菜单项按统一宽度分成多行。
    private fun wrapMenuItems(
        totalWidth: Float,
    ): Float? {
        val childCount = binding.menuContainer.childCount
        if (childCount <= 0) return null
        // The available width is the value from ScreenUtils.getScreenWidth() minus the bubble margin on both sides.
        // Wrapping happens only when the estimated total from the button builders is larger than
        // this.
        val maxPopupWidth: Int = ScreenUtils.getScreenWidth() - bubbleMarginLeftRight * 2

        // 检查是否需要分页
        if (totalWidth > maxPopupWidth) {

            // 1. 预测量所有项
            var actualMaxItemWidth = getIconWidth()
            // Every child is detached and measured. The widest, but never less than the icon
            // width, becomes the width shared by all cells.
            val menuItems = mutableListOf<View>()

            while (binding.menuContainer.childCount > 0) {
                val child = binding.menuContainer.getChildAt(0)
                binding.menuContainer.removeViewAt(0)
                child.measure(
                    View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED
                )
                val width = child.measuredWidth
                actualMaxItemWidth = max(actualMaxItemWidth, width)
                menuItems.add(child)
            }

            // 2. 设置容器为“垂直分页”模式
            binding.menuContainer.orientation = LinearLayout.VERTICAL
            binding.menuContainer.gravity = Gravity.START
            setContainerSize(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            var maxPageWidth = 0
            var currentPageWidth = 0
            var currentPage = createRowLayout()

            // --- 3. 填充并分页布局 ---
            for (item in menuItems) {
                // 检查是否需要换页
                if (currentPage.childCount > 0 && currentPageWidth + actualMaxItemWidth > maxPopupWidth) {
                    // A new row starts when one more cell would go past maxPopupWidth, and every
                    // row takes at least one item. For example, with limit 336 and cell 80, four
                    // cells fill 320 and the fifth starts row two, so seven buttons give rows of 4
                    // and 3 and a width of 320.
                    binding.menuContainer.addView(currentPage)
                    maxPageWidth = max(maxPageWidth, currentPageWidth)
                    currentPage = createRowLayout()
                    currentPageWidth = 0
                }

                // 统一菜单项宽度
                item.layoutParams = LinearLayout.LayoutParams(
                    actualMaxItemWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                currentPage.addView(item)
                currentPageWidth += actualMaxItemWidth
            }

            // 添加最后一页
            if (currentPage.childCount > 0) {
                binding.menuContainer.addView(currentPage)
                maxPageWidth = max(maxPageWidth, currentPageWidth)
            }
            // The container takes the widest row's width, which is also returned as the popup
            // content width.
            setContainerSize(
                maxPageWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return maxPageWidth.toFloat()
        }
        return null
    }
}

// The item layout's text view (id contentTv) is the binding's actionText.
private val SingleTextBinding.contentTv: androidx.appcompat.widget.AppCompatTextView get() = actionText
