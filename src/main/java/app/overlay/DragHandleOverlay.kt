/*
 * Adds a round "T" view 48 dp across to the window manager and moves it with the finger by
 * rewriting its layout params. A release counts as a tap, and runs the stored callback, only if
 * the finger never went more than the slop from where it touched down. show and dismiss manage the
 * single view, and they share the lazily built params with the drag listener.
 */
package app.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.window.WindowParamsFactory
import kotlin.math.abs

/**
 * The small floating ball shown while the debug panel is minimized: it can be dragged around, and
 * a tap (a touch that did not move) runs the callback (which expands the panel again).
 */
class DragHandleOverlay(private val context: Context) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var callback: (() -> Unit)? = null
    private var ballView: View? = null
    /**
     * Built on first use and then reused, so a ball that is dismissed and shown again comes back
     * where it was last dragged. At density 2.0 the side is 96 px.
     */
    private val params by lazy {
        val size = (48 * context.resources.displayMetrics.density).toInt()
        WindowParamsFactory.createLayoutParams(size, size, Gravity.TOP or Gravity.START)
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    fun show() {
        // The early return keeps a second view from being added while one is already showing.
        if (ballView != null) return
        val view = TextView(context).apply {
            text = "T"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(0xCC, 0x33, 0x33, 0x33))
            }
            setOnTouchListener(DragListener())
        }
        windowManager.addView(view, params)
        ballView = view
    }

    fun dismiss() {
        // The null check lets dismiss run when nothing is shown, and clearing the field lets show
        // add a view again.
        ballView?.let { windowManager.removeView(it) }
        ballView = null
    }

    private inner class DragListener : View.OnTouchListener {
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0
        private var moved = false

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY
                    // Positions are captured at the down event, so each move sets the ball to its
                    // start position plus the finger's raw offset rather than adding up deltas.
                    startX = params.x; startY = params.y
                    moved = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    // moved stays true once either axis passes 10 px. Smaller offsets still move
                    // the ball, so a 6 px wobble followed by a release still counts as a tap.
                    if (abs(dx) > TOUCH_SLOP || abs(dy) > TOUCH_SLOP) moved = true
                    params.x = startX + dx.toInt()
                    params.y = startY + dy.toInt()
                    windowManager.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> if (!moved) callback?.invoke()
            }
            // Returning true for every event keeps the move and up events of the gesture coming to
            // this listener.
            return true
        }
    }

    private companion object {
        const val TOUCH_SLOP = 10f
    }
}
