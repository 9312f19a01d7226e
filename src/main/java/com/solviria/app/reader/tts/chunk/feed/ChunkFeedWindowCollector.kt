/*
 * Gathers utterances from a content session into one batch of chunk inputs until
 * AuditLogger.isBatchFull reports the batch full or the session returns no further utterance.
 * Counting starts from a seed text that is measured but never added as a unit. The shared feed
 * state is flagged when the session runs out.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkInput
import com.solviria.app.reader.tts.chunk.ChunkContentSession
import org.readium.navigator.media.tts.ExtractedUtterance

internal suspend fun collectWindow(
    contentSession: ChunkContentSession,
    feedState: ChunkFeedState,
    feedBatchChars: Int,
    feedBatchWords: Int,
    initialUtterance: ExtractedUtterance?,
    initialText: String
): FeedWindow {
    val units = mutableListOf<ChunkInput>()
    var chars = initialText.length
    var words = AuditLogger.countWords(initialText)
    // The boundary flag is sticky: once any measured text ends at a boundary, it stays true for
    // the rest of the window.
    var containsBoundary = AuditLogger.endsAtBoundary(initialText)
    // If the seed alone fills the batch, no utterance is fetched and the window has zero units.
    if (AuditLogger.isBatchFull(containsBoundary, chars, words, feedBatchChars, feedBatchWords)) {
        return FeedWindow(units, chars, words)
    }

    // A supplied initial utterance is used first instead of fetching one.
    var nextUtterance = initialUtterance ?: contentSession.getFollowingUtterances(1).firstOrNull()
    if (nextUtterance == null) {
        feedState.reachedEnd = true
    }
    while (nextUtterance != null) {
        if (AuditLogger.isBatchFull(containsBoundary, chars, words, feedBatchChars, feedBatchWords)) {
            break
        }
        val chunk = contentSession.toChunk(nextUtterance)
        units.add(chunk)
        // For example, a 120-character seed followed by chunks whose language lengths are 200 and
        // 250 gives chars 570.
        chars += chunk.language.length
        words += AuditLogger.countWords(chunk.language)
        containsBoundary = containsBoundary || AuditLogger.endsAtBoundary(chunk.language)
        if (AuditLogger.isBatchFull(containsBoundary, chars, words, feedBatchChars, feedBatchWords)) {
            break
        }
        nextUtterance = contentSession.getFollowingUtterances(1).firstOrNull()
        // reachedEnd is set only after a fetch returns null and is never cleared in this function.
        if (nextUtterance == null) {
            feedState.reachedEnd = true
        }
    }
    return FeedWindow(units, chars, words)
}
