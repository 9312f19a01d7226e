/*
 * Wraps dialog content in a frame that offers every touch event to a DragToDismissHelper before
 * the children see it. Once a child asks its parents not to intercept, the helper is skipped for
 * the rest of that gesture. Call setDragHelper first, since setScrollableViews only forwards to a
 * helper that is already set. setDragEnabled switches the helper off without removing it, and
 * events that the helper passes on and no child handles are still consumed here.
 */
package com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import dragdismiss.DragToDismissHelper

/**
 * 可拖动关闭的容器布局
 *
 * 使用方式：
 * ```xml
 * <DragToDismissLayout
 *     android:id="@+id/drag_layout"
 *     android:layout_width="match_parent"
 *     android:layout_height="wrap_content">
 *
 *     <!-- 你的弹窗内容 -->
 *     <androidx.constraintlayout.widget.ConstraintLayout
 *         android:id="@+id/container_view"
 *         .../>
 * </DragToDismissLayout>
 * ```
 *
 */
class DragToDismissLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var dragHelper: DragToDismissHelper? = null
    /**
     * True after a child calls requestDisallowInterceptTouchEvent(true); cleared on ACTION_DOWN,
     * ACTION_UP and ACTION_CANCEL so it lasts for one gesture only.
     */
    private var touchIntercepted = false

    /**
     * 设置是否允许拖动
     */
    private var dragEnabled = true

    /**
     * 设置拖动Helper
     */
    fun setDragHelper(helper: DragToDismissHelper) {
        dragHelper = helper
    }

    /**
     * 设置是否允许拖动
     */
    fun setDragEnabled(enableDrag: Boolean) {
        dragEnabled = enableDrag
    }

    /**
     * 设置可滚动的子 View（用于判断是否允许下拉手势）
     */
    fun setScrollableViews(scrollableViews: List<View>) {
        dragHelper?.setScrollableViews(scrollableViews)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // 关键：在 dispatch 最开始重置标志
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            touchIntercepted = false
        }

        // When the helper returns true, the children never receive this event.
        if (!touchIntercepted && dragEnabled) {
            // 每个事件都先交给 helper 处理
            if (dragHelper?.onTouchEvent(ev) == true) {
                // helper 消费了事件
                return true
            }
        }

        // helper 没消费，让子 View 接收触摸事件
        val handled = super.dispatchTouchEvent(ev)

        // 在 UP 或 CANCEL 时重置状态
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            touchIntercepted = false
        }

        return handled
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // 记录子 View 是否请求禁止拦截
        touchIntercepted = disallowIntercept
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }

    /**
     * Returning true claims a gesture that no child takes, so it is not passed on to the parent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 拖动已由dispatchTouchEvent接管，这里不再处理
        // 但必须return true，消费事件，不再向父布局传递
        return true
    }
}
