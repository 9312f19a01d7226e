/*
 * Continues the chapter feed from a loop boundary only while the feed generation, playing state
 * and current locator still match the request.
 */
package com.solviria.app.reader.tts

import java.util.concurrent.CancellationException
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator

private suspend fun TtsViewModel.resumeChapterFeedAfterLoop(
    generation: Long,
    pendingFeedLocator: Locator
) {
    if (generation != feedGeneration) return
    if (!playingState.value) return
    if (pendingFeedLocator != lastLocator) return

    val resumed = try {
        chunkController.continueLoopFromBoundary(pendingFeedLocator)
    } catch (e: Exception) {
        // Rethrown so cancellation still propagates; other failures count as not resumed.
        if (e is CancellationException) throw e
        ReaderLogger.error(
            "TtsViewModel",
            "resume chapter feed after loop failed",
            e
        )
        false
    }
    // Checked again because the generation and locator may change during the suspend.
    if (resumed && generation == feedGeneration && lastLocator == pendingFeedLocator) {
        setCurrentLocator(null)
    }
}
