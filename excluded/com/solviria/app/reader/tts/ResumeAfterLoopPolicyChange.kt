/*
 * Resumes TTS reading after the loop policy changes. It waits for any pending bounds update, then
 * resolves a resume locator from the last played position, using the end of the sentence-mode
 * bounds as the next-locator lookup. If that lookup fails or gives nothing, it falls back to the
 * old boundary. After that, one of four things happens: it jumps to another chapter, it leaves
 * playback as is when the resume point stays inside the loop bounds and the voice is supported, it
 * defers to a pending sync, or it applies the locator as playing.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.tts.chunk.ChunkNavigationUtils
import kotlinx.coroutines.Job
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator

private suspend fun TtsViewModel.resumeAfterLoopPolicyChange(
    pendingBoundsUpdate: Job?,
    oldBoundaryLocator: Locator,
    lastPlayedLocator: Locator?,
    reason: String
) {
    // Joined first so the resume locator is resolved only after the pending bounds update has
    // finished.
    pendingBoundsUpdate?.join()
    // Falls back to the old boundary when no resume locator could be resolved.
    val nextEffectiveLocator = runCatching {
        resolveLoopPolicyResumeLocator(
            lastPlayedLocator = lastPlayedLocator,
            oldBoundaryLocator = oldBoundaryLocator,
            followingLocatorResolver = { locator ->
                loopPlaybackBoundsResolver.resolve(
                    mode = TtsLoopPlaybackMode.SENTENCE,
                    anchor = locator
                )?.endExclusiveLocator
            }
        )
    }.onFailure { throwable ->
        ReaderLogger.error(
            "TtsViewModel",
            "resolve loop policy resume locator failed",
            throwable
        )
    }.getOrNull() ?: oldBoundaryLocator
    // Only set while playing, so a chapter change is handled here only during active playback.
    val currentChapterRead = currentChapterTarget.takeIf { playingState.value }
    if (currentChapterRead != null &&
        ChunkNavigationUtils.chapterTargetOf(nextEffectiveLocator) != currentChapterRead
    ) {
        resumeAt(locator = nextEffectiveLocator)
        mediaService.refresh()
        return
    }
    ReaderLogger.debug(
        "TtsViewModel",
        "loop policy resume locator resolved, lastPlayed=${lastPlayedLocator?.toJSON()}, " +
            "oldBoundary=${oldBoundaryLocator.toJSON()}, resume=${nextEffectiveLocator.toJSON()}"
    )
    if (isResumeWithinLoopBounds(
            oldLoopModeState = loopModeState.value,
            boundsNavigator = playbackNavigator,
            nextEffectiveLocator = nextEffectiveLocator
        ) &&
        isVoiceSupported(reason = "policy_changed_$reason")
    ) {
        return
    }
    // A pending sync takes over the locator, which skips the direct apply.
    if (handledByPendingSync(locator = nextEffectiveLocator)) return
    applyLocator(
        locator = nextEffectiveLocator,
        isPlaying = true
    )
}
