/*
 * Touch listener that lets the user pull a dialog down to dismiss it once its scrollable content
 * is at the top. ACTION_DOWN records the start point. ACTION_MOVE claims the gesture only when the
 * list cannot scroll up and the finger has moved down. On ACTION_UP or ACTION_CANCEL, it dismisses
 * past 250 pixels or animates the root view back. onConsumedScroll gets true whenever the
 * scrollable view should keep the event, and false while the drag is claimed.
 */
package app.gesture

import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment

/**
 * 手势下拉关闭弹窗的监听器
 * @param dialogFragment  要关闭的Fragment
 * @param scrollableView  支持上下滚动的视图，通常是RecyclerView
 * @param gestureRootView 根据手势动画移动的对象，通常是根布局
 */

class SwipeDismissTouchListener(
    private val dialogFragment: DialogFragment,
    private val scrollableView: View,
    private val gestureRootView: View,
    private val onConsumedScroll: (Boolean, MotionEvent) -> Unit
) : View.OnTouchListener {

    private var startY = 0f
    private var isDragging = false
    private val dismissThreshold = 250f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // rawY is in screen coordinates, so the distance stays right even if the root view
                // has been translated.
                startY = event.rawY
                isDragging = false
                onConsumedScroll(true, event)
            }

            MotionEvent.ACTION_MOVE -> {
                val dy = event.rawY - startY

                if (!scrollableView.canScrollVertically(-1) && dy > 0) {
                    // 当返回false时，表示列表到达了顶部
                    isDragging = true
                    onConsumedScroll(false, event)
                    return true
                } else {
                    // 滚动没到顶，不拖动
                    onConsumedScroll(true, event)
                    return false
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Touches that never reached the drag branch, such as taps or list scrolls, fall
                // through to return false.
                if (isDragging) {
                    val dy = event.rawY - startY
                    // Example: start at rawY 400 and release at 700 gives dy 300 > 250, so it
                    // dismisses; a release at 600 gives 200 and snaps back.
                    if (dy > dismissThreshold) {
                        dialogFragment.dismiss()
                    } else {
                        gestureRootView.animate().translationY(0f).start()
                    }
                    isDragging = false
                    onConsumedScroll(true, event)
                    return true
                }
            }
        }
        return false
    }
}
