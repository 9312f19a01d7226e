/*
 * Wraps the PDF view so that every touch is observed on its way in without being consumed. Each
 * event first goes to a GestureDetector, which reports long presses, and then to a drag tracker.
 * When the finger has moved more than touchSlop from its down point, the tracker sends
 * DragListener a synthetic down event at that point. After that it forwards every move and the
 * final up or cancel. The first drag or second finger in a gesture also fires
 * ViewportGestureListener once, and the event then goes on to PDFView.
 */
package org.readium.adapter.pdfium.navigator

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.github.barteksc.pdfviewer.PDFView
import kotlin.math.sqrt
import logging.AppLog

/**
 * Specialized PDFView that handles the event of dragging and long-pressing on the view
 */
internal class DragEventPdfView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PDFView(context, attrs) {

    /**
     * The listener first gets a synthetic ACTION_DOWN at the original touch point, then the real
     * moves and the closing up or cancel, each paired with a fresh copy of the first down point.
     */
    interface DragListener {
        fun onDrag(event: MotionEvent, firstDownPoint: PointF)
    }

    private var touchListener: DragListener? = null
    private var longPressListener: LongPressListener? = null

    /**
     * True from the move that crosses touchSlop until up or cancel, and only while true are events
     * forwarded to the drag listener.
     */
    private var dragging: Boolean = false

    /**
     * Reused for every gesture and overwritten on each ACTION_DOWN, which is why listeners receive
     * new PointF copies instead of this object.
     */
    private var downPoint: PointF = PointF()

    /**
     * Raw pixels, not scaled by screen density, compared against the straight-line distance from
     * the down point.
     */
    private val touchSlop = 50f
    /**
     * Limits onGestureStart to one call per gesture and is cleared only by the next ACTION_DOWN,
     * not by up or cancel.
     */
    private var viewportGestureActive: Boolean = false

    interface ViewportGestureListener {
        fun onGestureStart()
    }

    private var viewportGestureListener: ViewportGestureListener? = null

    fun setViewportGestureListener(listener: ViewportGestureListener) {
        viewportGestureListener = listener
    }

    interface LongPressListener {
        fun onLongPress(e: MotionEvent)
    }

    fun setCustomTouchListener(listener: DragListener) {
        touchListener = listener
    }

    fun setCustomLongPressListener(listener: LongPressListener) {
        longPressListener = listener
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            AppLog.log("DragEventPdfView: onLongPress x=${e.x}, y=${e.y}, hasListener=${longPressListener != null}")
            longPressListener?.onLongPress(e)
        }

        // Returning true keeps the detector tracking the touch sequence, which it needs before it
        // can report a long press.
        override fun onDown(e: MotionEvent): Boolean {
            AppLog.log("DragEventPdfView: onDown x=${e.x}, y=${e.y}")
            return true
        }
    })

    /**
     * Whichever happens first in a gesture, a drag or a second pointer, makes the single call, and
     * the trigger only appears in the log.
     */
    private fun markGestureStarted(trigger: String) {
        if (viewportGestureActive) return
        viewportGestureActive = true
        AppLog.log("DragEventPdfView: viewport gesture started type=$trigger")
        viewportGestureListener?.onGestureStart()
    }

    private fun handleTouch(event: MotionEvent?) {
        if (event == null) return

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downPoint.set(event.x, event.y)
                dragging = false
                viewportGestureActive = false
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downPoint.x
                val dy = event.y - downPoint.y
                // Example: down at (100,100) and move to (130,140) gives dx 30 and dy 40, so the
                // distance is 50, which is not above 50 and does not start a drag yet.
                val distance = sqrt(dx * dx + dy * dy)

                if (!dragging && distance > touchSlop) {
                    dragging = true
                    markGestureStarted(trigger = "move")
                    AppLog.log("DragEventPdfView: drag started distance=$distance")
                    // The copy keeps the real move event, which still goes to super, unchanged,
                    // and it is recycled as soon as the listener returns, so listeners must not
                    // keep it.
                    val syntheticDownEvent = MotionEvent.obtain(event)
                    syntheticDownEvent.action = MotionEvent.ACTION_DOWN
                    syntheticDownEvent.setLocation(downPoint.x, downPoint.y)
                    touchListener?.onDrag(syntheticDownEvent, PointF(downPoint.x, downPoint.y))
                    syntheticDownEvent.recycle()
                }

                // Also runs on the move that crossed the threshold, so the listener sees the
                // synthetic down and then that same move.
                if (dragging) {
                    touchListener?.onDrag(
                        event,
                        PointF(downPoint.x, downPoint.y)
                    )
                }
            }

            MotionEvent.ACTION_POINTER_DOWN -> {
                // Scale/pinch started.
                markGestureStarted(trigger = "scale")
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    touchListener?.onDrag(
                        event,
                        PointF(downPoint.x, downPoint.y)
                    )
                }
                dragging = false
            }
        }
    }

    /**
     * The result always comes from super, so PDFView's own scrolling and zooming keep working
     * alongside the drag and long-press listeners.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)) {
            AppLog.log("DragEventPdfView: dispatchTouchEvent action=${ev.actionMasked}, x=${ev.x}, y=${ev.y}")
        }
        if (ev != null) {
            gestureDetector.onTouchEvent(ev)
        }
        handleTouch(ev)
        return super.dispatchTouchEvent(ev)
    }
}
