package com.solviria.app.reader.tts.chunk

import org.readium.r2.shared.publication.Locator

/**
 * What LoopPlaybackController.onLocatorChanged decides for a played locator: [None] plays on,
 * [Continue] means a jump back to the loop start is already under way, [Reached] means the loop
 * end was passed and playback must restart at [startLocator].
 */
sealed class LoopBoundaryState {
    data object None : LoopBoundaryState()
    data object Continue : LoopBoundaryState()
    data class Reached(val startLocator: Locator) : LoopBoundaryState()
}
