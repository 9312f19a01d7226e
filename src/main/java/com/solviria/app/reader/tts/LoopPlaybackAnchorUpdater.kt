package com.solviria.app.reader.tts

import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator

/**
 * Resolves loop bounds for mode and applies them only if generation and mode are still current.
 */
internal suspend fun TtsViewModel.updateLoopPlaybackAnchor(
    generation: Long,
    mode: TtsLoopPlaybackMode,
    reason: String,
    locator: Locator,
) {
    // A resolver failure is logged and treated as null bounds, which clears the loop.
    val result = runCatching { loopPlaybackBoundsResolver.resolve(mode, locator) }
    result.exceptionOrNull()?.let { error ->
        ReaderLogger.error("TtsViewModel", "resolve loop bounds failed reason=$reason", error)
    }
    val bounds = result.getOrNull()

    // Drop the result if a newer update or a mode change happened while the resolver ran.
    if (generation != loopAnchorGeneration || mode != loopModeState.value) return
    loopPlaybackBounds = bounds
    chunkControllerValue.applyLoopBounds(bounds)
    suppressLoopBoundaryAutoStop = false

    // Hand playback over to the loop boundary when the current position is not accepted by the new bounds.
    val latestLocator = lastLocator
    // Checks only when bounds exist and a position was recorded.
    if (bounds != null && latestLocator != null && !bounds.isOutOfBounds(latestLocator)) {
        val accepted = chunkControllerValue.continueLoopFromBoundary(latestLocator)
        // lastLocator may have changed during the suspending call; it is cleared only if unchanged
        // and still current.
        if (
            accepted &&
            generation == loopAnchorGeneration &&
            lastLocator == latestLocator
        ) {
            lastLocator = null
        }
    }

    ReaderLogger.debug(
        "TtsViewModel",
        "loop bounds updated reason=$reason mode=$mode, start=${bounds?.startLocator?.toJSON()}, end=${bounds?.endExclusiveLocator?.toJSON()}",
    )
}
