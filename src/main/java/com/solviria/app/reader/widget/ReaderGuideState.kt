/*
 * Counts taps spaced at least 400 ms apart and, on the third accepted tap, marks the guide as
 * triggered and itself as disabled.
 */
package com.solviria.app.reader.widget

class ReaderGuideState {
    var tapCount = 0
        private set
    private var lastTapTime: Long? = null
    private var disabled = false
    private var triggered = false

    val isTriggered: Boolean
        get() = triggered

    val isDisabled: Boolean
        get() = disabled

    fun registerTap(now: Long): Boolean {
        if (disabled) return false
        // A rejected tap leaves lastTapTime alone: taps at 0, 300, 500 and 1000 accept 0, 500 and
        // 1000, and the tap at 1000 triggers.
        if (lastTapTime?.let { now - it < GUIDE_INTERVAL } == true) return false
        lastTapTime = now
        if (tapCount == GUIDE_REQUIRED_TAPS) {
            triggered = true
            disabled = true
        } else {
            tapCount += 1
        }
        return true
    }

    fun disable() {
        disabled = true
    }

    companion object {
        private const val GUIDE_REQUIRED_TAPS = 2
        private const val GUIDE_INTERVAL = 400L
    }
}
