package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * 阅读器中部内容区域外层容器。
 *
 * [intercepting] 为粘性拦截标志：ACTION_DOWN 时重置；
 * 一旦 [GestureHandler.handleInterceptTouch] 返回 true 即置位，
 * 此后同一手势的事件都由本容器拦截并交给 [onTouchEvent]，
 * 直到 ACTION_UP / ACTION_CANCEL 时清除。
 */
class ReaderPullContentHostLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * 手势处理接口。
     *
     * [handleInterceptTouch]：在 [onInterceptTouchEvent] 中调用，
     * 返回 true 时本容器拦截后续事件；返回 false 让事件正常派发给子 View。
     *
     * [handleTouch]：在 [onTouchEvent] 中调用，
     * 返回 true 表示已消费该事件。
     */
    interface GestureHandler {
        fun handleInterceptTouch(event: MotionEvent): Boolean
        fun handleTouch(event: MotionEvent): Boolean
    }

    var gestureHandler: GestureHandler? = null

    // 粘性拦截标志，DOWN 时重置
    private var intercepting = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // DOWN 时重置；已处于拦截状态时直接返回 true
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) intercepting = false
        // Once set, every later event in the gesture is stolen from the children without asking
        // the handler again.
        if (intercepting) return true

        // 若 handleInterceptTouch 返回 true，置标志使后续事件继续拦截
        if (gestureHandler?.handleInterceptTouch(ev) == true) {
            intercepting = true
            return true
        }
        // Nothing is intercepted here, so children get the event and the handler is asked again on
        // the next event.
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 交由 gestureHandler 进行实际手势处理，根据返回值决定是否消费该事件
        val handled = gestureHandler?.handleTouch(event) ?: false
        // 手势结束（UP/CANCEL）时清除粘性拦截标志，允许下次手势重新预判断
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Cleared after handleTouch runs, so the handler still sees the final UP or CANCEL.
            intercepting = false
        }
        // 未处理时交由父类默认处理
        return handled || intercepting || super.onTouchEvent(event)
    }
}
