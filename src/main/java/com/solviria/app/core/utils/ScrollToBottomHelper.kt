/*
 * Scrolls a RecyclerView to its last item, either at once or smoothly with throttling.
 * requestScroll goes through scheduleScroll, which waits throttleInterval and then queues
 * scrollToEnd on the view. The scheduled and rescheduleRequested flags are shared by these calls
 * and read without locking; the delayed block runs on the main looper.
 */
package com.solviria.app.core.utils

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class ScrollToBottomHelper(
    private val recyclerView: RecyclerView,
    private val scrollDuration: Int = 250,
    private val throttleInterval: Long = 200L,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var scheduled = false
    private var rescheduleRequested = false

    private fun getLinearLayoutManager(): LinearLayoutManager? {
        return recyclerView.layoutManager as? LinearLayoutManager
    }

    private fun postScrollToEnd() {
        recyclerView.post {
            scrollToEnd()
        }
    }

    private fun scrollToEnd() {
        val adapter = recyclerView.adapter ?: return
        if (adapter.itemCount == 0) return
        val targetPosition = adapter.itemCount - 1
        val lm = getLinearLayoutManager()
        if (lm == null) {
            recyclerView.scrollToPosition(targetPosition)
            return
        }

        // Aligns the last item's bottom with the list's bottom. Every timed step takes
        // scrollDuration ms, whatever its distance.
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_END

            override fun calculateTimeForScrolling(dx: Int): Int = scrollDuration
        }

        smoothScroller.targetPosition = targetPosition
        lm.startSmoothScroll(smoothScroller)
    }

    private fun scheduleScroll() {
        // Requests made while a scroll is pending collapse into one follow-up. With a 200 ms
        // throttle, calls at 0, 50 and 150 ms scroll at 200 ms and again at 400 ms.
        if (scheduled) {
            rescheduleRequested = true
            return
        }
        scheduled = true
        handler.postDelayed({
            postScrollToEnd()
            scheduled = false
            if (rescheduleRequested) {
                rescheduleRequested = false
                scheduleScroll()
            }
        }, throttleInterval)
    }

    fun requestScroll() {
        scheduleScroll()
    }

    /**
     * Jumps without animation or throttling. With no adapter it goes to position 0.
     */
    fun scrollToBottom() {
        val adapter = recyclerView.adapter
        recyclerView.scrollToPosition(adapter?.let { it.itemCount - 1 } ?: 0)
    }
}
