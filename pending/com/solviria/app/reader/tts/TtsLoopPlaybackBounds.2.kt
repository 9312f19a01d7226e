package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import org.readium.r2.shared.publication.Locator

/**
 * Boundary for loop playback; endExclusiveLocator is only used by sentence and paragraph modes.
 */
data class TtsLoopPlaybackBounds(
    val mode: TtsLoopPlaybackMode,
    val startLocator: Locator,
    val endExclusiveLocator: Locator?,
) {
    fun isOutOfBounds(locator: Locator): Boolean {
        return when (mode) {
            TtsLoopPlaybackMode.CHAPTER -> {
                // Chapter mode compares chapter targets only, ignoring endExclusiveLocator.
                ChunkNavigationUtils.chapterTargetOf(locator) != ChunkNavigationUtils.chapterTargetOf(startLocator)
            }

            TtsLoopPlaybackMode.SENTENCE, TtsLoopPlaybackMode.PARAGRAPH -> {
                // Without an end locator, sentence and paragraph loops never report out of bounds.
                endExclusiveLocator?.let { hasReachedBoundary(locator, it) } ?: false
            }

            TtsLoopPlaybackMode.OFF -> false
        }
    }
}
