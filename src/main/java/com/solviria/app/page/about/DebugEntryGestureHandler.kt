package com.solviria.app.page.about

import android.os.SystemClock
import android.view.View

/**
 * The hidden debug entry of the About page: [TAP_COUNT] taps on the target view, each within
 * [TAP_INTERVAL_MS] of the one before, call [onTriggered]. A slower tap starts counting again, and
 * [reset] drops a half-finished sequence (the page calls it when it pauses).
 */
class DebugEntryGestureHandler(target: View, private val onTriggered: () -> Unit) {

    private var tapCount = 0
    private var lastTapAt = 0L

    init {
        target.setOnClickListener { onTap(SystemClock.uptimeMillis()) }
    }

    /** One tap at [now] (uptime millis). */
    fun onTap(now: Long) {
        tapCount = if (tapCount > 0 && now - lastTapAt <= TAP_INTERVAL_MS) tapCount + 1 else 1
        lastTapAt = now
        if (tapCount >= TAP_COUNT) {
            reset()
            onTriggered()
        }
    }

    fun reset() {
        tapCount = 0
        lastTapAt = 0L
    }

    companion object {
        const val TAP_COUNT = 7
        const val TAP_INTERVAL_MS = 500L
    }
}
