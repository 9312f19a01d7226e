/*
 * Tracks one loop range by checking each locator change against the bounds. Once playback leaves
 * them, it reports the start locator to jump back to, then stays looping until that start locator
 * is seen. Setting the bounds, or clearing them with null, resets the looping flag.
 */
package com.solviria.app.reader.tts.chunk

import com.solviria.app.reader.tts.TtsLoopPlaybackBounds
import com.solviria.app.reader.tts.isSameLocator
import org.readium.r2.shared.publication.Locator

/**
 * 环播状态机：管理区间循环的边界检测和重置逻辑。
 */
class LoopPlaybackController {
    @Volatile private var bounds: TtsLoopPlaybackBounds? = null
    @Volatile private var looping: Boolean = false

    val currentLocator: Locator? get() = bounds?.startLocator

    fun onLocatorChanged(locator: Locator): LoopBoundaryState {
        val currentBounds = bounds ?: return LoopBoundaryState.None

        // While looping, reaching the start ends the loop; any other locator means the jump back
        // is still pending.
        if (looping) {
            if (isSameLocator(locator, currentBounds.startLocator)) {
                looping = false
                return LoopBoundaryState.None
            }
            return LoopBoundaryState.Continue
        }

        if (!currentBounds.isOutOfBounds(locator)) {
            return LoopBoundaryState.None
        }

        looping = true
        return LoopBoundaryState.Reached(currentBounds.startLocator)
    }

    fun isOutsideLoopBounds(locator: Locator): Boolean {
        val currentBounds = bounds ?: return false
        return looping && !isSameLocator(locator, currentBounds.startLocator)
    }

    fun setBounds(bounds: TtsLoopPlaybackBounds?) {
        this.bounds = bounds
        looping = false
    }
}
