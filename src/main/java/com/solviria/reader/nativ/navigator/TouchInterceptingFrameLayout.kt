/*
 * Wraps child views and, when shouldInterceptProvider approves a gesture at ACTION_DOWN, watches
 * that gesture while still passing events to the children. The first move past the touch slop
 * calls onIntercepted once. A short tap is either handed to the children, if
 * shouldPassThroughTapProvider agrees for the down point, or swallowed: the children get a cancel,
 * and onIntercepted is called. onTouchStateChanged reports true on down and false on up or cancel.
 * All per-gesture flags are set at down and cleared by resetTrackingState.
 */
package com.solviria.reader.nativ.navigator

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class TouchInterceptingFrameLayout(context: Context) : FrameLayout(context) {
    var shouldInterceptProvider: (() -> Boolean)? = null
    var shouldPassThroughTapProvider: ((Float, Float) -> Boolean)? = null
    var onIntercepted: (() -> Unit)? = null
    var onTouchStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Scaled for screen density; a move larger than this along either axis stops the gesture from
     * counting as a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    // Use the system default long-press timeout; presses lasting longer are not treated as taps.
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()

    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var trackingDown = false
    private var menuDismissedForGesture = false
    private var interceptGesture = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                onTouchStateChanged?.invoke(true)
                // Decided once per gesture. Unless it is true, the move and up branches skip all
                // tracking.
                interceptGesture = shouldInterceptProvider?.invoke() == true
                if (!interceptGesture) {
                    // Clears flags left by an earlier gesture before the events are forwarded
                    // unchanged.
                    resetTrackingState()
                    return super.dispatchTouchEvent(ev)
                }
                trackingDown = true
                menuDismissedForGesture = false
                downX = ev.x
                downY = ev.y
                downTime = ev.eventTime
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!interceptGesture) {
                    return super.dispatchTouchEvent(ev)
                }
                // For example, with a slop of 8 px, a move of 9 px along x alone ends tap
                // tracking, even if y has not changed.
                if (trackingDown && (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop)) {
                    trackingDown = false
                    // Moves report onIntercepted at most once per gesture.
                    if (!menuDismissedForGesture) {
                        menuDismissedForGesture = true
                        onIntercepted?.invoke()
                    }
                }
                return super.dispatchTouchEvent(ev)
            }
            MotionEvent.ACTION_UP -> {
                onTouchStateChanged?.invoke(false)
                if (!interceptGesture) {
                    return super.dispatchTouchEvent(ev)
                }
                // A tap needs no move beyond the slop and must last less than the long-press
                // timeout; with a 500 ms timeout, an up 300 ms after the down counts.
                val wasTap = trackingDown && ev.eventTime - downTime < longPressTimeout
                trackingDown = false
                // The pass-through check uses the down coordinates, not the up ones, and leaves
                // interceptGesture set until the next down.
                if (wasTap && shouldPassThroughTapProvider?.invoke(downX, downY) == true) {
                    menuDismissedForGesture = false
                    return super.dispatchTouchEvent(ev)
                }
                if (wasTap) {
                    // The children already received the down, so they get a cancel in place of
                    // this up and never see a completed click.
                    dispatchCancelToChild(ev)
                    onIntercepted?.invoke()
                    resetTrackingState()
                    // Reports the up as consumed even though the children never received it.
                    return true
                }
                val consumed = super.dispatchTouchEvent(ev)
                resetTrackingState()
                return consumed
            }
            MotionEvent.ACTION_CANCEL -> {
                onTouchStateChanged?.invoke(false)
                val consumed = super.dispatchTouchEvent(ev)
                resetTrackingState()
                return consumed
            }
            else -> return super.dispatchTouchEvent(ev)
        }
    }

    private fun dispatchCancelToChild(source: MotionEvent) {
        // The copy keeps the source's coordinates and time. It is recycled in the finally block
        // even if dispatch throws.
        val cancel = MotionEvent.obtain(source)
        cancel.action = MotionEvent.ACTION_CANCEL
        try {
            super.dispatchTouchEvent(cancel)
        } finally {
            cancel.recycle()
        }
    }

    private fun resetTrackingState() {
        trackingDown = false
        menuDismissedForGesture = false
        interceptGesture = false
    }
}
