/*
 * Implements swipe-down-to-dismiss for a dialog. The host passes touch events to onTouchEvent. It
 * records the down point and drops gestures that start mostly sideways. It starts dragging only
 * when the finger moves down past the touch slop and any scrollable view under it is already at
 * its top. While dragging it shifts gestureRootView down. On release it either dismisses the
 * dialog or animates the view back. Gesture state resets on each down.
 */
package dragdismiss

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.fragment.app.DialogFragment
import kotlin.math.abs

class DragToDismissHelper(
    private val dialogFragment: DialogFragment,
    private val gestureRootView: View,
    private var scrollableViews: List<View>,
    private val dismissThreshold: Float = 250f,
    private val logger: ((String) -> Unit) = { message ->
        Log.d("DragToDismiss", message)
    },
    private val onCallbackBeforeDismiss: (() -> Unit)? = null
) {
    fun setScrollableViews(scrollableViews: List<View>) {
        this.scrollableViews = scrollableViews
    }

    private var downY = 0f
    private var downX = 0f
    private var dragging = false
    private var ignoreGesture = false
    private val touchSlop = ViewConfiguration.get(gestureRootView.context).scaledTouchSlop

    // Returns the first view, in list order, whose on-screen bounds contain the raw point; edges
    // count as inside.
    private fun findScrollableViewAt(x: Float, y: Float): View? {
        for (view in scrollableViews) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + view.width
            val bottom = top + view.height

            if (x >= left && x <= right && y >= top && y <= bottom) {
                return view
            }
        }
        return null
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        val rawX = event.rawX
        val rawY = event.rawY
        // This is computed before the when, so on ACTION_DOWN it still measures from the previous
        // gesture's origin and goes unused.
        val dy = rawY - downY

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = rawX
                downY = rawY
                dragging = false
                ignoreGesture = false
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = rawX - downX
                if (!dragging && ignoreGesture) return false
                if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                    ignoreGesture = true
                    return false
                }

                if (!dragging) {
                    val scrollable = findScrollableViewAt(rawX, rawY)
                    // A finger over no listed scrollable view counts as top, so a plain downward
                    // swipe there starts the drag.
                    val isTop = scrollable == null || !scrollable.canScrollVertically(-1)
                    val isSwipeDown = dy > touchSlop && dy > abs(dx)
                    if (!isTop && isSwipeDown) {
                        downX = rawX // reset and resume tracking
                        downY = rawY
                    }
                    if (!(isTop && isSwipeDown)) return false
                }

                dragging = true
                // Moving above the origin clamps to 0 rather than lifting the view.
                gestureRootView.translationY = maxOf(dy, 0f)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    onCallbackBeforeDismiss?.invoke()
                    // With the default 250, releasing at dy 300 dismisses and at dy 200 springs
                    // back; ACTION_CANCEL takes the same path.
                    if (dy > dismissThreshold) {
                        dialogFragment.dismiss()
                    } else {
                        gestureRootView.animate().translationY(0f).start()
                    }
                    dragging = false
                    ignoreGesture = false
                    return true
                } else {
                    ignoreGesture = false
                }
            }
        }
        return false
    }


}
