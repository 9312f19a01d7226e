/*
 * Touch listener that moves a dialog's root view, or the touched view, down with the finger. On
 * release, it dismisses the dialog if the view is more than 250 pixels below the press point, and
 * otherwise animates it back over 200 ms. When performClickOnTap is set, a press that stays within
 * the system touch slop triggers performClick on release. dispatchTouch lets another handler
 * forward events mid-gesture, taking the start point from the first event it receives. reset
 * clears that point so the next forwarded event becomes the new origin.
 */
package app.gesture

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.fragment.app.DialogFragment
import kotlin.math.abs

/**
 * 处理点击关闭弹窗 + 下拉关闭弹窗的过度动画事件
 * @param dialogFragment  要关闭的Fragment
 * @param gestureRootView 根据手势动画移动的对象，移动该Root , 移除全部。
 */
class TapOrDragDismissListener(
    private val dialogFragment: DialogFragment,
    private val gestureRootView: View? = null,
    private val performClickOnTap: Boolean = false,
) : View.OnTouchListener {

    companion object

    private var downRawY = 0f
    private var downRawX = 0f
    private var dragOffset = 0f
    private var isMoved = false
    private val dismissThreshold = 250f

    /**
     * 重置起始触点，下次分发时重新记录
     */
    fun reset() {
        downRawY = 0f
    }

    /**
     * 允许外部将 MotionEvent 分发给此监听器
     */
    fun dispatchTouch(v: View, event: MotionEvent) {
        // 0f marks that no start point is recorded; after reset, the first forwarded event becomes
        // the origin.
        if (downRawY == 0f) {
            downRawY = event.rawY
        }
        onTouch(v, event)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawY = event.rawY
                downRawX = event.rawX
                dragOffset = 0f
                isMoved = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                dragOffset = event.rawY - downRawY
                val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                // isMoved is sticky: once either axis passes the slop, the gesture stops counting
                // as a tap even if the finger comes back.
                isMoved =
                    isMoved || (abs(event.rawY - downRawY) > touchSlop || abs(event.rawX - downRawX) > touchSlop)
                // Upward offsets are not applied, so the view never rises above its resting place
                // and keeps its last downward translation.
                if (dragOffset > 0f) {
                    val targetView = gestureRootView ?: v
                    targetView.translationY = dragOffset
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Example: press at rawY 300 and release at 560 gives dragOffset 260 > 250, which
                // dismisses; a release at 500 gives 200, which animates back.
                if (dragOffset > dismissThreshold) {
                    dialogFragment.dismiss()
                } else {
                    val targetView = gestureRootView ?: v
                    targetView.animate().translationY(0f).setDuration(200).start()

                    // A cancelled gesture never counts as a tap.
                    if (event.action == MotionEvent.ACTION_UP) {
                        if (performClickOnTap && !isMoved) {
                            @Suppress("ClickableViewAccessibility")
                            v.performClick()
                        }
                    }
                }

                // Only dragOffset is cleared; downRawY keeps its value until the next ACTION_DOWN
                // or reset.
                dragOffset = 0f
                return true
            }
        }
        return false
    }
}
