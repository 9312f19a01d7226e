/*
 * Picks where TTS playback starts, preferring a given preview resume locator, logs that choice
 * with its source label, then applies it as playing.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator

private suspend fun TtsViewModel.requestPlaybackBlock(
    previewResumeLocator: Locator?,
    request: TtsViewModel.PlaybackStart
) {
    val destination = if (previewResumeLocator != null) {
        previewResumeLocator to "previewResumeLocator"
    } else {
        // Without a preview locator, the start point and its source label come from resolving the
        // ResumeOrStart request's fallback locator.
        resolveStartLocator((request as TtsViewModel.PlaybackStart.ResumeOrStart).fallbackLocator)
    }
    val startLocator = destination.first
    ReaderLogger.debug(
        "TtsViewModel",
        "PLAY_REBUILD type=ResumeOrStart session=false source=${destination.second} locator=${startLocator.toJSON()}"
    )
    applyLocator(locator = startLocator, isPlaying = true)
}
